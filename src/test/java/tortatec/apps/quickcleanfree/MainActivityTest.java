/*
 * Drives MainActivity through Robolectric: each test writes real junk files under external
 * storage, launches the activity, and checks the screen, files, preferences, started intents,
 * notifications and billing results. launch builds and sets up a fresh activity, then settle
 * drains the main looper and the paused AsyncTask executor in turn until no task remains, so scans
 * and cleans finish before the assertions. Helpers read the actions page through summaryFragment,
 * click dialog buttons, and run menu items followed by settle. BillingClient keeps its purchases
 * list and last flow in static fields shared across tests, so tearDown resets them.
 */
package tortatec.apps.quickcleanfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each job of the app, through MainActivity as the host starts it, with real files under the
 * emulated external storage. AsyncTasks wait in a paused executor that settle() runs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application whose preferences, permissions, package manager and tracker the tests read
     * and change.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds AsyncTask work until runAll is called, so a test can look at the screen while a scan
     * or clean is still pending.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Set before any activity starts, so every AsyncTask it creates is queued here.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        // These static fields outlive a test; a purchase left in the list would hide ads in the
        // next test.
        BillingClient.purchases.clear();
        BillingClient.lastFlow = null;
    }

    /**
     * Writes a zero-filled file of the given size, making parent folders first; the path decides
     * whether the scan counts it and as which kind of cache.
     */
    private File junk(String path, int bytes) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    private File sysFile() throws IOException {
        // 2048 bytes in an app's cache folder under Android/data, counted as system cache.
        return junk("Android/data/com.example/cache/a.tmp", 2048);
    }

    private File mediaFile() throws IOException {
        // 1024 bytes under DCIM/.thumbnails, counted as media cache.
        return junk("DCIM/.thumbnails/t.jpg", 1024);
    }

    private void launch(boolean granted) {
        if (granted)
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup runs create, start, post-create, resume and visible; a second launch makes a new
        // activity over the same preferences and files.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The first scan is queued during setup, so settling here lets tests start after it has
        // finished.
        settle();
    }

    // Runs the main looper and the queued background tasks until nothing is left.
    private void settle() {
        // Idle first so work posted on the main thread reaches the executor; each runAll can post
        // results that queue more tasks, hence the loop until a pass runs none.
        shadowOf(Looper.getMainLooper()).idle();
        while (executor.runAll() > 0)
            shadowOf(Looper.getMainLooper()).idle();
    }

    // Read from the pager's actions page, which a recreated activity makes anew.
    private String text(int id) {
        return ((TextView) activity.summaryFragment.getView().findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        // Calls the handler directly, without inflating a real menu.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    private AlertDialog dialog() {
        // The latest dialog shown in this test, so after a clean it is the result dialog rather
        // than the confirm dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    // Dialog buttons call their listeners through the main looper.
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Clicks a clean button and then the confirm dialog's OK: the clean starts.
    private void confirm(int buttonId) {
        activity.findViewById(buttonId).performClick();
        // No settle here: the clean is queued but has not run, so callers can check the
        // in-progress state or recreate before it ends.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private void clean(int buttonId) {
        confirm(buttonId);
        settle();
    }

    private SharedPreferences prefs() {
        // Settings file of the app; keys checked below include cleandate, already_rated, autoclean
        // and the alarm flag.
        return app.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    private Intent nextStarted() {
        // Pops the next recorded activity start, so each call returns a different intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchShowsStorageLineAndTabsThatSwitchPages() {
        launch(true);
        assertTrue(activity.getSupportActionBar().getSubtitle().toString().endsWith("(free/total)"));
        // Child 0 of the tab layout is its strip of tab views.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("ACTIONS", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("JUNK FILES", ((TextView) tabs.getChildAt(1)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof CacheCleanFragment);
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof JunkListFragment);
        assertTrue(tabs.getChildAt(1).isSelected());
    }

    @Test
    public void withoutPermissionItAsksAndScansOnlyOnceGranted() throws IOException {
        sysFile();
        launch(false);
        // The shadow records the request; write storage is expected first.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Denied first: no scan runs, so the count stays empty and the clean button opens no
        // dialog.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals("", text(R.id.junkCount));
        activity.findViewById(R.id.cleanButton).performClick();
        assertNull(dialog());
        // A grant through the same callback starts the scan that finds the one system file.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("1", text(R.id.junkCount));
    }

    @Test
    public void scanSortsSystemAndMediaCacheAndSetsTheButtons() throws IOException {
        sysFile();
        mediaFile();
        junk("WhatsApp/Media/WhatsApp Profile Photos/p.jpg", 512);
        junk("DCIM/.thumbnails/sub/deep.jpg", 100);
        junk("Music/song.mp3", 100);
        launch(true);
        // Counted: a.tmp 2048, t.jpg 1024 and p.jpg 512; deep.jpg in a subfolder of .thumbnails
        // and song.mp3 are left out. The total, 3584 bytes, is 3.5KB and rounds to 4KB.
        assertEquals("3", text(R.id.junkCount));
        assertEquals("4KB", text(R.id.junkSize));
        assertEquals("Clean system cache (2KB)", text(R.id.cleanButton));
        // Media cache is 1024 + 512 = 1536 bytes, 1.5KB, which rounds to 2KB.
        assertEquals("Clean media cache (2KB)", text(R.id.cleanThumbnailsButton));
        assertTrue(activity.findViewById(R.id.cleanThumbnailsButton).isEnabled());
        // No clean has been saved yet, so the last-cleaned date is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.date).getVisibility());
        // Rotated while the new screen's scan runs: its dialog closes and the next screen scans.
        controller.recreate();
        // The recreated screen's scan is queued but not run, so its progress dialog is still up.
        Dialog scanning = ShadowDialog.getLatestDialog();
        assertTrue(scanning.isShowing());
        controller.recreate();
        assertFalse(scanning.isShowing());
        activity = controller.get();
        settle();
        assertEquals("3", text(R.id.junkCount));
    }

    @Test
    public void junkListShowsEachFileAndToastsItsPath() throws IOException {
        File file = sysFile();
        launch(true);
        ListView list = activity.findViewById(R.id.junkFilesList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("a.tmp", ((TextView) row.findViewById(android.R.id.text1)).getText());
        // Second line of the row is the formatted size, 2048 bytes as 2KB.
        assertEquals("2KB", ((TextView) row.findViewById(android.R.id.text2)).getText());
        list.performItemClick(row, 0, 0);
        assertEquals(file.getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cleaningSystemCacheDeletesItsFilesRescansAndReports() throws IOException {
        File sys = sysFile();
        File media = mediaFile();
        launch(true);
        activity.findViewById(R.id.cleanButton).performClick();
        // The confirm dialog names only the system cache size; the media file's 1KB is not
        // included.
        assertEquals("2KB will be freed.", shadowOf(dialog()).getMessage().toString());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        ViewGroup container = activity.findViewById(R.id.actionsContainer);
        // Read before settle: with the clean queued, the progress bar shows and the refresh item
        // is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.refresh).isVisible());
        // Counted before settle; finishing the clean removes exactly one child from the container.
        int views = container.getChildCount();
        settle();
        assertEquals(views - 1, container.getChildCount());
        assertFalse(sys.exists());
        assertTrue(media.exists());
        // The rescan after the clean finds only the media file.
        assertEquals("1", text(R.id.junkCount));
        assertEquals("No system cache", text(R.id.cleanButton));
        assertFalse(activity.findViewById(R.id.cleanButton).isEnabled());
        assertTrue(prefs().contains("cleandate"));
        assertEquals("Last cleaned: " + prefs().getString("cleandate", ""), text(R.id.date));
        // The result dialog reports the bytes freed.
        assertEquals("2KB", ((TextView) dialog().findViewById(R.id.mbtext)).getText().toString());
    }

    @Test
    public void cleaningMediaCacheDeletesOnlyMediaFiles() throws IOException {
        File sys = sysFile();
        File media = mediaFile();
        launch(true);
        clean(R.id.cleanThumbnailsButton);
        assertFalse(media.exists());
        assertTrue(sys.exists());
        assertEquals("No media cache", text(R.id.cleanThumbnailsButton));
        // The media clean freed 1024 bytes, shown as 1KB.
        assertEquals("1KB", ((TextView) dialog().findViewById(R.id.mbtext)).getText().toString());
        // Rotated while a clean runs: the files still go, the date is saved, the next screen scans.
        prefs().edit().remove("cleandate").apply();
        confirm(R.id.cleanButton);
        controller.recreate();
        activity = controller.get();
        settle();
        assertFalse(sys.exists());
        assertTrue(prefs().contains("cleandate"));
        // Both files are gone, so the new screen's scan counts none.
        assertEquals("0", text(R.id.junkCount));
    }

    @Test
    public void cancelInTheConfirmDialogCleansNothing() throws IOException {
        File sys = sysFile();
        launch(true);
        activity.findViewById(R.id.cleanButton).performClick();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Settled before the checks, so any queued clean would have finished by then.
        settle();
        assertTrue(sys.exists());
        assertFalse(prefs().contains("cleandate"));
    }

    @Test
    public void cleaningBrowserDataToastsWhenDone() {
        launch(true);
        // Runs with no junk files; the browser clean still completes and reports by toast.
        clean(R.id.cleanBrowserButton);
        assertEquals("Browser data cleaned", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshRebuildsTheListsFromTheFilesNowPresent() throws IOException {
        launch(true);
        // No junk at launch, so the list's empty view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        File media = mediaFile();
        menu(R.id.refresh);
        assertEquals("1", text(R.id.junkCount));
        assertEquals(1, activity.getJunkList().size());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        // While the scan runs off the main thread, the list view and its adapter agree.
        File sys = sysFile();
        // Not settled: runAll lets the scan's background part finish while its main-thread result
        // is still queued.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        executor.runAll();
        ListView list = activity.findViewById(R.id.junkFilesList);
        // ListView keeps its own item count, updated on notify; here it must still match the
        // adapter while the scan is midway.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        settle();
        assertEquals(2, list.getCount());
        media.delete();
        sys.delete();
        menu(R.id.refresh);
        assertEquals("0", text(R.id.junkCount));
        // With both files gone, the media list empties and the media button is disabled.
        assertTrue(activity.getMediaCacheFiles().isEmpty());
        assertFalse(activity.findViewById(R.id.cleanThumbnailsButton).isEnabled());
    }

    @Test
    public void rateMenuOpensStorePageAndStopsTheDialogOfferingRateNow() throws IOException {
        sysFile();
        launch(true);
        menu(R.id.rate);
        // The app's own package id goes into the market link.
        assertEquals(Uri.parse("market://details?id=tortatec.apps.quickcleanfree"), nextStarted().getData());
        clean(R.id.cleanButton);
        // Once rated through the menu, the result dialog hides the rate text, labels its positive
        // button Close and hides the negative one.
        assertEquals(View.GONE, dialog().findViewById(R.id.rateText).getVisibility());
        assertEquals("Close", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void calibratorOpensMarketLinkOrElseTheWebLink() {
        launch(true);
        menu(R.id.dispcalib);
        // With no activity check, the first start is recorded with the market link as is.
        assertEquals("market", nextStarted().getData().getScheme());
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.example.calibrator"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web link resolves; with checkActivities on, starting the market link throws
        // ActivityNotFoundException and the code falls back to the web link.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        menu(R.id.dispcalib);
        assertEquals(web.getData(), nextStarted().getData());
    }

    @Test
    public void removeAdsStartsTheFlowAndOnlyARecordedPurchaseHidesAds() {
        launch(true);
        menu(R.id.noads);
        // Product id of the flow, as recorded by BillingClient.
        assertEquals("quickclean.remove_ads", BillingClient.lastFlow.sku);
        // The flow answers cancelled, so isBusy stays false.
        assertFalse(activity.isBusy());
        BillingClient.purchases.add(new Purchase("quickclean.remove_ads"));
        // After pause and resume isBusy turns true, so resuming reads the purchase just added to
        // the list.
        controller.pause().resume();
        assertTrue(activity.isBusy());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.noads).isVisible());
    }

    @Test
    public void purchaseFoundOnceBillingIsSetUpRemovesAdsFromTheClean() throws IOException {
        // Added before launch, so it is found when the billing set-up answers OK during the first
        // settle.
        BillingClient.purchases.add(new Purchase("quickclean.remove_ads"));
        sysFile();
        launch(true);
        assertTrue(activity.isBusy());
        clean(R.id.cleanButton);
        // Read by reflection from the actions fragment's private field.
        InterstitialAd interstitial = ReflectionHelpers.getField(activity.summaryFragment, "interstitialAd");
        assertEquals(0, interstitial.shows);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void successDialogRateNowOpensStorePageAndRecordsIt() throws IOException {
        sysFile();
        launch(true);
        clean(R.id.cleanButton);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.rateText).getVisibility());
        assertEquals("Rate Now", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=tortatec.apps.quickcleanfree"), nextStarted().getData());
        assertTrue(prefs().getBoolean("already_rated", false));
    }

    @Test
    public void alarmIsSetOnFirstLaunchOnlyAndPostsAReminder() {
        launch(true);
        launch(true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(prefs().getBoolean("tortatec.apps.alarmset", false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // INTERVAL_DAY is 86,400,000 ms.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        alarms.fireAlarm(alarm);
        // The broadcast is delivered through the main looper, so idle before reading
        // notifications.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void autoCleanSwitchSavesAndShowsTheSetting() {
        launch(true);
        CompoundButton autoClean = activity.findViewById(R.id.autoCleanSwitch);
        assertFalse(autoClean.isChecked());
        // performClick toggles the switch, and its listener saves autoclean right away.
        autoClean.performClick();
        assertTrue(prefs().getBoolean("autoclean", false));
        // A new launch reads the saved value back into the switch.
        launch(true);
        assertTrue(((CompoundButton) activity.findViewById(R.id.autoCleanSwitch)).isChecked());
    }

    @Test
    public void menuAndButtonEventsReachTheTracker() throws IOException {
        sysFile();
        launch(true);
        menu(R.id.refresh);
        activity.findViewById(R.id.cleanButton).performClick();
        List<String> actions = new ArrayList<>();
        // Each hit's action field, in send order.
        for (Map<String, String> hit : ((AnalyticsApplication) app).getTracker().hits)
            actions.add(hit.get("action"));
        // Exactly these two: launch sends no event, and the clean button is tracked on its click,
        // before any confirmation.
        assertEquals(List.of("refresh menu item", "system cache button"), actions);
    }

    @Test
    public void bannerShowsWhileCleaningAndInterstitialShowsAfterAndReloads() throws IOException {
        sysFile();
        launch(true);
        AdView banner = activity.findViewById(R.id.adView);
        // A banner ad request was made at launch.
        assertNotNull(banner.request);
        confirm(R.id.cleanButton);
        // Still visible while the clean is queued.
        assertEquals(View.VISIBLE, banner.getVisibility());
        settle();
        assertEquals(View.GONE, banner.getVisibility());
        InterstitialAd interstitial = ReflectionHelpers.getField(activity.summaryFragment, "interstitialAd");
        assertEquals(1, interstitial.shows);
        // Loaded again after being shown, ready for the next clean.
        assertTrue(interstitial.isLoaded());
    }

    @Test
    public void formatSizeStepsUnitsBy1024AndRounds() {
        launch(true);
        assertEquals("1023B", activity.formatSize(1023, 0));
        assertEquals("1KB", activity.formatSize(1024, 0));
        // Each unit step divides by 1024 and rounds half up: 1535/1024 is about 1.499, giving 1KB.
        assertEquals("1KB", activity.formatSize(1535, 0));
        // 1536/1024 is exactly 1.5, which rounds up to 2KB.
        assertEquals("2KB", activity.formatSize(1536, 0));
        assertEquals("1MB", activity.formatSize(1L << 20, 0));
        assertEquals("1GB", activity.formatSize(1L << 30, 0));
        assertEquals("1TB", activity.formatSize(1L << 40, 0));
        assertEquals("1", activity.formatSize(1L << 50, 0));
    }
}

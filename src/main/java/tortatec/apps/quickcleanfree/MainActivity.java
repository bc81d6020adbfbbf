/*
 * MainActivity scans external storage for junk files, shows the totals in two pager fragments, and
 * handles ads removal through in-app billing. A scan begins in showDialog, which resets the
 * counters and starts a ScanTask. Its onPreExecute clears the lists, its doInBackground walks
 * Android/data and then the whole storage root, and its onPostExecute builds a new adapter and
 * asks both fragments to refresh. The fragments read the scan results through the CacheActions
 * getters, which return the shared public lists and counters. The first scan waits for the storage
 * permission, and a purchase whose SKU contains the remove-ads id hides the matching menu item.
 */
package tortatec.apps.quickcleanfree;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.analytics.Tracker;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tortatec.apps.utils.AlarmReceiver;
import tortatec.apps.utils.AnalyticsUtils;
import tortatec.apps.utils.BillingHelper;
import tortatec.apps.utils.CacheStats;
import tortatec.apps.utils.FileItem;
import tortatec.apps.utils.MainPagerAdapter;
import tortatec.apps.utils.SlidingTabLayout;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        CacheCleanFragment.CacheActions, BillingHelper.BillingListener {
    /**
     * ScanTask.onPostExecute replaces this after every scan with one built over the new allItems
     * list, so callers should fetch it through getAdapter each time rather than keep a reference.
     */
    CacheStats fileAdapter;
    /**
     * Counts app-data and media files together. showDialog resets it to zero, and the background
     * thread increments it during the walk.
     */
    public int fileCount = 0;
    public long totalSize = 0, mediaSize = 0;
    /**
     * appDataItems holds Android/data files tagged 0, mediaItems holds media-folder files tagged
     * 1, and allItems holds both in scan order, with app data first.
     */
    public ArrayList<FileItem> appDataItems;
    public ArrayList<FileItem> mediaItems, allItems;
    MainPagerAdapter pagerAdapter;
    AlarmReceiver alarmReceiver = null;
    CacheCleanFragment summaryFragment;
    JunkListFragment junkFragment;
    SlidingTabLayout tabLayout;
    ViewPager viewPager;
    private String dialogTitle, dialogMessage;
    private SharedPreferences prefs;
    private BillingHelper billingHelper;
    /**
     * Set only by onPurchasesUpdated and never reset to false in this class.
     */
    private boolean adsRemoved = false;
    private Tracker tracker;
    /**
     * Holds the most recently started scan, so onDestroy can cancel it and dismiss its dialog.
     */
    private ScanTask scanTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        tracker = application.getTracker();
        // Get preferences object
        prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        billingHelper = new BillingHelper(this, this);
        appDataItems = new ArrayList<>();
        mediaItems = new ArrayList<>();
        allItems = new ArrayList<>();
        // Only the presence of the key is checked, not its value, so the alarm is scheduled once
        // and then remembered across launches.
        if (!prefs.contains("tortatec.apps.alarmset")) {
            // Add alarm
            alarmReceiver = new AlarmReceiver();
            alarmReceiver.setAlarm(this);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putBoolean("tortatec.apps.alarmset", true);
            prefEditor.apply();
        }
        // Built over allItems before any scan, so it is empty until a scan finishes and
        // onPostExecute replaces it.
        fileAdapter = new CacheStats(this, allItems);
        summaryFragment = new CacheCleanFragment();
        junkFragment = new JunkListFragment();
        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        tabLayout.setDistributeEvenly(true);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // With only two pages, a limit of 3 keeps both fragments retained when they are off
        // screen.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(),
                summaryFragment, junkFragment);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        junkFragment.mainActivity = this;
        // When permission is missing, the scan is deferred to onRequestPermissionsResult and
        // starts only if the user grants it.
        if (checkStoragePermission())
            startScan();
    }

    /**
     * showDialog starts the asynchronous scan right away. The storage subtitle is set only on API
     * 18 and above, because StatFs.getAvailableBytes and getTotalBytes first appear in that level.
     */
    private void startScan() {
        showDialog(getString(R.string.scanning), getString(R.string.please_wait));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            showStorageInfo();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        if (adsRemoved)
            menu.findItem(R.id.noads).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            AnalyticsUtils.trackEvent("refresh menu item", tracker);
            // Clears the current list first so the adapter shows it empty. ScanTask then replaces
            // the list with a fresh one.
            allItems.clear();
            showDialog(getString(R.string.scanning), getString(R
                    .string.please_wait));
        } else if (id == R.id.rate) {
            AnalyticsUtils.trackEvent("Rate menu", tracker);
            AnalyticsUtils.rateApp(this);
            // Records the flag as soon as the rate action is chosen, whatever the user then does
            // in the store.
            prefs.edit().putBoolean("already_rated", true).apply();
        } else if (id == R.id.dispcalib) {
            AnalyticsUtils.trackEvent("display calib menu item", tracker);
            Uri uri = Uri.parse("market://details?id=com.example.calibrator");

            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

            // Tries the store app scheme first; if no activity can handle it, the catch opens the
            // web listing instead.
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.calibrator")));
            }
        } else if (id == R.id.noads) {
            AnalyticsUtils.trackEvent("pro menu item", tracker);
            // Start the purchase flow
            billingHelper.initiatePurchaseFlow("quickclean.remove_ads", "inapp");
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Crouton.cancelAllCroutons();
        if (billingHelper != null) billingHelper.destroy();
        // A scan still running is dropped with its dialog; the next activity scans again.
        if (scanTask != null) {
            scanTask.cancel(false);
            scanTask.progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Response code 0 is the billing library's OK code, so purchases are queried on resume
        // only after the client reports a successful connection.
        if (billingHelper != null && billingHelper.getBillingClientResponseCode() == 0)
            billingHelper.queryPurchases();
    }

    @Override
    public int getJunkCount() {
        return fileCount;
    }

    @Override
    public long getSysCacheSize() {
        return totalSize;
    }

    @Override
    public long getMediaCacheSize() {
        return mediaSize;
    }

    @Override
    public ArrayList<FileItem> getJunkList() {
        return allItems;
    }

    @Override
    public CacheStats getAdapter() {
        return fileAdapter;
    }

    @Override
    public ArrayList<FileItem> getSysCacheFiles() {
        return appDataItems;
    }

    @Override
    public ArrayList<FileItem> getMediaCacheFiles() {
        return mediaItems;
    }

    @Override
    public boolean isBusy() {
        // Returns the ads-removed flag that onPurchasesUpdated sets.
        return adsRemoved;
    }

    @Override
    public void refreshPurchases() {
        billingHelper.queryPurchases();
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        //check for removeads product purchase
        for (Purchase purchase : purchases) {
            // Uses a substring match, so any SKU containing the id counts; the first match ends
            // the loop. An empty list leaves the flag unchanged.
            if (purchase.getSku().contains("quickclean.remove_ads")) {
                adsRemoved = true;
                // Recreates the options menu so that onCreateOptionsMenu can hide the no-ads item.
                invalidateOptionsMenu();
                break;
            }
        }
    }

    /**
     * Returns true only when write permission is already granted. Otherwise it issues a request
     * with code 1 and returns false, so the caller must not scan yet.
     */
    public boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; the result of the request arrives in onRequestPermissionsResult
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 1 matches the request made in checkStoragePermission. A denial or a cancelled
        // request starts no scan.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScan();
                }
            }
        }
    }


    public void showStorageInfo() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long free = stat.getAvailableBytes();
            long total = stat.getTotalBytes();
            // Shows free and total space, each formatted by formatSize from bytes.
            getSupportActionBar().setSubtitle(formatSize(free, 0) + " / "
                    + formatSize(total, 0) + "(" + getString(R.string.free)
                    + "/" + getString(R.string.total) + ")");
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Walks the tree depth-first and records every regular file. listFiles returns null for
     * unreadable folders, and those are skipped. This runs on the ScanTask background thread and
     * changes the shared lists and counters.
     */
    public void collectAppData(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory())
                    collectAppData(children[i]);
                else {
                    totalSize += children[i].length();
                    ++fileCount;
                    appDataItems.add(new FileItem(children[i].getName(),
                            formatSize(children[i].length(), 0),
                            children[i].getPath(), 0));
                    allItems.add(new FileItem(children[i].getName(),
                            formatSize(children[i].length(), 0),
                            children[i].getPath(), 0));
                }
            }
        }
    }

    /**
     * Collects files only when their direct parent folder is one of the two named folders, because
     * every other subfolder is entered with false. For example, .thumbnails/a.jpg is collected,
     * but .thumbnails/sub/b.jpg is not.
     */
    public void collectFiles(File file, boolean inMediaFolder) {
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    // Only files inside thumbnail and WhatsApp profile photo folders are collected.
                    if (children[i].getName().equalsIgnoreCase(".thumbnails")
                            || children[i].getName().equalsIgnoreCase("WhatsApp Profile Photos")) {
                        collectFiles(children[i], true);
                    } else {
                        collectFiles(children[i], false);
                    }
                } else if (inMediaFolder) {
                    mediaSize += children[i].length();
                    ++fileCount;
                    mediaItems.add(new FileItem(children[i].getName(),
                            formatSize(children[i].length(), 0),
                            children[i].getPath(), 1));
                    allItems.add(new FileItem(children[i].getName(),
                            formatSize(children[i].length(), 0),
                            children[i].getPath(), 1));
                }
            }
        }
    }

    /**
     * App data is walked first, then the whole storage root. The root walk enters Android/data
     * again, so a file there inside one of the named folders is added by both walks.
     */
    public void scanStorage() {

        collectAppData(new File(Environment.getExternalStorageDirectory()
                .getPath() + "/Android/data"));
        collectFiles(new File(Environment.getExternalStorageDirectory()
                .getPath()), false);
    }

    /**
     * Title and message are stored for onPreExecute. The counters are zeroed here, before the new
     * task starts adding to them.
     */
    @Override
    public void showDialog(String dTitle, String dMessage) {
        dialogTitle = dTitle;
        dialogMessage = dMessage;
        fileCount = 0;
        totalSize = 0;
        mediaSize = 0;
        scanTask = new ScanTask();
        scanTask.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide the first menu item while cleaning is in progress
        boolean cleaning = summaryFragment.cleaningInProgress;
        // Index 0 is the first item inflated from R.menu.main. It is hidden while the summary
        // fragment reports that cleaning is in progress.
        menu.getItem(0).setVisible(!cleaning);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The framework runs onPreExecute and onPostExecute on the main thread and doInBackground on a
     * worker thread, so the lists are reset and handed to the UI only outside the walk.
     */
    private class ScanTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            // A dialog that cannot be cancelled keeps the user from dismissing it while the
            // background walk is still filling the lists.
            progressDialog.setCancelable(false);
            progressDialog.setTitle(dialogTitle);
            progressDialog.setMessage(dialogMessage);
            appDataItems.clear();
            mediaItems.clear();
            // The scan fills a new junk list; the list view keeps the current adapter, told of the
            // refresh menu's clear, until onPostExecute hands it one over the new list.
            fileAdapter.notifyDataSetChanged();
            // A new list is created rather than the old one cleared, so the adapter still holds
            // the previous list while the scan fills this one.
            allItems = new ArrayList<>();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            scanStorage();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.cancel();
            // Rebuilt before the fragments refresh, so getAdapter returns an adapter over the
            // filled list by the time refreshList and updateCounts read it.
            fileAdapter = new CacheStats(MainActivity.this, allItems);
            junkFragment.refreshList();
            summaryFragment.updateCounts();
        }
    }

    @Override
    public String formatSize(long size, int unit) {
        // 0 - bytes, 1- KB, 2-MB, 3-GB, 4-TB
        if (size < 1024)
            return unit == 0 ? size + "B" : unit == 1 ? size + "KB" : unit == 2 ?
                    size + "MB" : unit == 3 ? size + "GB" : unit == 4 ? size + "TB" : size + "";
        // Each step divides by 1024, rounds and moves up one unit. For example, 1536 bytes rounds
        // to 2 at unit 1, giving "2KB". Past unit 4 the bare number is returned with no unit.
        return formatSize(Math.round(size / 1024d), ++unit);
    }
}

/*
 * Shows the cache-clean screen: junk counts and sizes come from the host activity through
 * CacheActions, and each clean button opens a confirmation dialog whose OK listener starts a
 * background task. CleanCacheTask deletes the files of the chosen list one by one and publishes
 * the file name and percent done. When it finishes, it stores the time under "cleandate", clears
 * the junk list and asks the host to rescan. While the fragment is still attached, it then offers
 * an interstitial and a success or rating dialog. The host must implement CacheActions, which
 * onAttach checks before any view code runs.
 */
package tortatec.apps.quickcleanfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import tortatec.apps.utils.AnalyticsUtils;
import tortatec.apps.utils.CacheStats;
import tortatec.apps.utils.FileItem;

/**
 * Main fragment for cache cleaning operations
 * Contains the system cache, media cache and browser data clean buttons
 */

public class CacheCleanFragment extends Fragment implements View.OnClickListener,
    CompoundButton.OnCheckedChangeListener
{
    /**
     * Public flag, true only between CleanCacheTask's onPreExecute and its finishClean.
     */
    public boolean cleaningInProgress = false;
    private NumberProgressBar progressBar;
    private TextView junkCountTitleView, junkSizeTitleView, junkCountView, junkSizeView, dateView,
        deletingTitleView, deletingValView;
    /**
     * Both are opened on the same "MyPref" file, so "already_rated", "autoclean" and "cleandate"
     * live in one store.
     */
    private SharedPreferences settingsPrefs, ratingPrefs;
    private Button cleanButton, cleanBrowserButton, cleanThumbnailsButton;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Formatted size of the cache being cleaned. doInBackground writes it before any file is
     * deleted, and showRateDialog shows it afterwards.
     */
    private String freedSizeText;
    private Tracker tracker;
    private LinearLayout infoContainer;
    /**
     * Host activity, cast in onAttach; every count, size, file list and the adapter used here come
     * from it.
     */
    CacheActions cacheActions;

    /**
     * Contract the host activity must implement; every formatSize call in this fragment passes 0
     * as the unit argument.
     */
    public interface CacheActions
    {
        void showDialog(String title, String message);
        boolean isBusy();
        String formatSize(long fileSize, int unit);
        CacheStats getAdapter();
        ArrayList<FileItem> getSysCacheFiles();
        ArrayList<FileItem> getMediaCacheFiles();
        ArrayList<FileItem> getJunkList();
        long getMediaCacheSize();
        long getSysCacheSize();
        int getJunkCount();
    }

    /**
     * On click listeners
     */

    //Clean media cache
    private DialogInterface.OnClickListener mediaCacheListener =
        new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                dateView.setVisibility(View.VISIBLE);
                dateView.setText("");
                // 1 makes CleanCacheTask.doInBackground take the media cache list. The date text
                // is blanked here and refilled by finishClean with the new clean time.
                new CleanCacheTask().execute(1);
            }
        };

    //Clean system Cache
    private DialogInterface.OnClickListener systemCacheListener =
        new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                dateView.setVisibility(View.VISIBLE);
                dateView.setText("");
                // 0 makes CleanCacheTask.doInBackground take the system cache list.
                new CleanCacheTask().execute(0);
            }
        };

    //Clean browser cache
    private DialogInterface.OnClickListener browserListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.cancel();
            new CleanBrowserTask().execute();
        }
    };

    //Show confirmation dialogs
    private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener ok)
    {
        // The positive button runs the caller's listener, which for every caller here starts a
        // cleaning task; the negative button only closes the dialog.
        AlertDialog mDialog =
            new AlertDialog.Builder(getActivity()).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                }).setPositiveButton(R.string.Ok, ok).create();
        mDialog.setTitle(title);
        mDialog.setMessage(message);
        mDialog.show();
    }

    //Show rate dialog
    private void showRateDialog()
    {
        // The flag lives in the "MyPref" settings file and is set by "Rate Now" or the rate menu
        // item.
        final boolean alreadyRated = ratingPrefs.getBoolean("already_rated", false);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the view is handed to the dialog through setView.
        View dialogLayout = inflater.inflate(R.layout.success_layout, null);
        TextView messageView = (TextView) dialogLayout.findViewById(R.id.mbtext);
        if (alreadyRated)
        {
            //hide the rating text if the user has rated the app before
            View rateText = dialogLayout.findViewById(R.id.rateText);
            rateText.setVisibility(View.GONE);
        }

        // When no size was recorded, the message view keeps the text from the layout instead of
        // being set to an empty string.
        if (TextUtils.isEmpty(freedSizeText))
            freedSizeText = "";
        if (!TextUtils.isEmpty(freedSizeText))
            messageView.setText(freedSizeText);

        // Users who have already rated get only a Close button. Others get Rate Now, which opens
        // the rating page and sets "already_rated", so the next success dialog hides the rate text
        // and that button.
        AlertDialog.Builder dialogBuilder =
            alreadyRated ? new AlertDialog.Builder(getActivity()).setTitle("Success")
                .setView(dialogLayout).setPositiveButton("Close", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            }) : new AlertDialog.Builder(getActivity()).setTitle("Success").setPositiveButton("Rate Now",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AnalyticsUtils.openRatingPage(getActivity());
                        ratingPrefs.edit().putBoolean("already_rated", true).apply();
                        AnalyticsUtils.trackEvent("Rate dialog", tracker);
                    }
                }).setNegativeButton("Close", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            }).setView(dialogLayout);

        dialogBuilder.create().show();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public CacheCleanFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        /**
         * Inflate the layout
         */

        View view = inflater.inflate(R.layout.actions_layout, container, false);


        /**
         * Admob
         */

        //Adview
        adView = (AdView) view.findViewById(R.id.adView);

        // Banner request made once per view creation; CleanCacheTask shows the banner while
        // cleaning and hides it afterwards.
        AdRequest request =
            new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        adView.loadAd(request);

        //google analytics
        tracker = ((AnalyticsApplication) getActivity().getApplication()).getTracker();

        //initialise rating prefs
        ratingPrefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        //Interstitial ad
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        // After each interstitial is closed, a new one is requested so a later showInterstitial
        // call can find a loaded ad.
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                super.onAdClosed();
                //request a new ad
                AdRequest request =
                    new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
                interstitialAd.loadAd(request);
            }
        });
        AdRequest adRequest =
            new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        interstitialAd.loadAd(adRequest);

        /**
         * Typeface
         */

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/quattr.ttf");

        /**
         * Initialise views
         */

        junkCountView = (TextView) view.findViewById(R.id.junkCount);
        junkCountTitleView = (TextView) view.findViewById(R.id.junkCountTitle);
        junkSizeView = (TextView) view.findViewById(R.id.junkSize);
        junkSizeTitleView = (TextView) view.findViewById(R.id.junkSizeTitle);
        deletingValView = (TextView) view.findViewById(R.id.deletingVal);
        deletingTitleView = (TextView) view.findViewById(R.id.deletingTitle);
        progressBar = (NumberProgressBar) view.findViewById(R.id.progress_bar);
        dateView = (TextView) view.findViewById(R.id.date);
        infoContainer = (LinearLayout) view.findViewById(R.id.infoContainer);


        cleanButton = (Button) view.findViewById(R.id.cleanButton);
        cleanBrowserButton = (Button) view.findViewById(R.id.cleanBrowserButton);
        cleanThumbnailsButton = (Button) view.findViewById(R.id.cleanThumbnailsButton);


        //Set the fonts
        junkCountView.setTypeface(font);
        junkCountTitleView.setTypeface(font);
        junkSizeView.setTypeface(font);
        junkSizeTitleView.setTypeface(font);
        cleanButton.setTypeface(font);
        cleanThumbnailsButton.setTypeface(font);
        cleanBrowserButton.setTypeface(font);
        deletingValView.setTypeface(font);
        deletingTitleView.setTypeface(font);
        dateView.setTypeface(font);

        //shared preferences
        settingsPrefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        //auto clean switch shows the saved setting, and saves it when changed
        CompoundButton autoCleanSwitch = (CompoundButton) view.findViewById(R.id.autoCleanSwitch);
        // Checked state is restored before the listener is attached, so loading the saved value
        // does not fire onCheckedChanged and write it back.
        autoCleanSwitch.setChecked(settingsPrefs.getBoolean("autoclean", false));
        autoCleanSwitch.setOnCheckedChangeListener(this);

        /**
         * On click listeners
         */

        cleanButton.setOnClickListener(this);
        cleanThumbnailsButton.setOnClickListener(this);
        cleanBrowserButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        //hook the cache actions to the parent activity
        try
        {
            // A host that does not implement CacheActions fails here at attach time, with a
            // message naming the activity, instead of at first use.
            cacheActions = (CacheActions) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement CacheActions");
        }
    }

    public void showInterstitial()
    {
        // Does nothing while the host is busy. If no ad is ready, it only requests one, so this
        // call shows nothing and a later call may show it.
        if (!cacheActions.isBusy())
        {
            if (interstitialAd.isLoaded())
                interstitialAd.show();
            else
            {
                AdRequest request =
                    new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
                interstitialAd.loadAd(request);
            }
        }
    }

    /**
     * Update the different views on the layout
     */
    public void updateCounts()
    {
        // Junk size is the sum of both caches; for example, 3 MB of system cache plus 2 MB of
        // media cache shows the formatted 5 MB total.
        junkCountView.setText("" + cacheActions.getJunkCount());
        junkSizeView.setText(cacheActions.formatSize(cacheActions.getSysCacheSize() +
                                     cacheActions.getMediaCacheSize(), 0));

        // A zero size disables the button and shows the "no cache" label, so no empty clean can be
        // confirmed. Otherwise the label gets the size appended in parentheses.
        if (cacheActions.getSysCacheSize() == 0)
        {
            cleanButton.setText(getString(R.string.no_sys_cache));
            cleanButton.setEnabled(false);
        }
        else
        {
            cleanButton.setEnabled(true);
            cleanButton.setText(getString(R.string.del_sys_cache) + " " + "(" +
                                    cacheActions.formatSize(cacheActions.getSysCacheSize(), 0) +
                                    ")");
        }

        if (cacheActions.getMediaCacheSize() == 0)
        {
            cleanThumbnailsButton.setText(getString(R.string.no_media_cache));
            cleanThumbnailsButton.setEnabled(false);
        }
        else
        {
            cleanThumbnailsButton.setEnabled(true);
            cleanThumbnailsButton.setText(getString(R.string.del_media_cache) + " " + "(" +
                                              cacheActions.formatSize(cacheActions.getMediaCacheSize(), 0) +
                                              ")"
                                         );
        }

        //Initialise the clean date and hide or show depending on availability of data
        if (settingsPrefs.contains("cleandate"))
        {
            dateView.setText(getString(R.string.last_cleaned) + " " + settingsPrefs.getString("cleandate", ""));
            dateView.setVisibility(View.VISIBLE);
        }
        else
            dateView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        //Save the auto clean setting
        SharedPreferences.Editor prefsEditor = settingsPrefs.edit();
        // Same key that onCreateView reads to restore the switch.
        prefsEditor.putBoolean("autoclean", isChecked);
        prefsEditor.apply();
    }

    @Override
    public void onClick(View v)
    {
        //Don't work if the storage permission has not been granted
        if(!((MainActivity)getActivity()).checkStoragePermission())
            return;

        String title, message;
        DialogInterface.OnClickListener listener;
        // Each button picks a title, a message and the listener that starts its task. For both
        // caches, the message shows the size about to be freed.
        if (v.getId() == R.id.cleanButton)
        {
            AnalyticsUtils.trackEvent("system cache button", tracker);
            title = getString(R.string.sysytem_cache);
            message =
                cacheActions.formatSize(cacheActions.getSysCacheSize(), 0) + " " + getString(R
                                                                      .string.will_be_freed);
            listener = systemCacheListener;

        }
        else if (v.getId() == R.id.cleanThumbnailsButton)
        {
            AnalyticsUtils.trackEvent("media cache button", tracker);
            title = getString(R.string.media_cache);
            message =
                cacheActions.formatSize(cacheActions.getMediaCacheSize(), 0) + " " + getString(R
                                                                      .string.will_be_freed);
            listener = mediaCacheListener;
        }
        else
        {
            // Clicks from any other view return without a dialog.
            if (!(v.getId() == R.id.cleanBrowserButton))
                return;

            AnalyticsUtils.trackEvent("browser cache button", tracker);
            title = getString(R.string.browser_data);
            message = getString(R.string.browser_data_content);
            listener = browserListener;
        }
        showConfirmDialog(title, message, listener);
    }


    /**
     * The Integer parameter selects the list, 0 for system cache and 1 for media cache. Progress
     * is published as two strings: the file name and the percent done.
     */
    private class CleanCacheTask extends AsyncTask<Integer, String, Void>

    {
        String statusMessage;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The alert has infinite duration and stays up until finishClean cancels all croutons.
            Crouton.makeText(getActivity(), getActivity().getString(R.string.donot_close_app), Style.ALERT, R.id.actionsContainer)
                .setConfiguration(new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build())
                .show();

            deletingTitleView.setVisibility(View.VISIBLE);
            deletingValView.setVisibility(View.VISIBLE);
            // All three buttons are disabled here. finishClean re-enables only the browser button;
            // the two cache buttons wait for updateCounts to re-enable them.
            cleaningInProgress = true;
            cleanButton.setEnabled(false);
            cleanBrowserButton.setEnabled(false);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            cleanThumbnailsButton.setEnabled(false);
            try
            {
                // Rebuilds the options menu on API 11 and above, or through the support call below
                // that; any exception is swallowed so the rest of the setup still runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    getActivity().invalidateOptionsMenu();
                else
                    getActivity().supportInvalidateOptionsMenu();
            }
            catch(Exception e){}

            //hide the info container
            infoContainer.setVisibility(View.GONE);

            //Show an ad
            if(!cacheActions.isBusy())
                adView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Integer... params)
        {
            ArrayList<FileItem> allFiles = null;
            //check the type of files to be deleted
            if (params[0] == 0)
            {
                //system cache
                allFiles = cacheActions.getSysCacheFiles();
                statusMessage = "System cache deleted " + "successfully";
                // Captured before deletion, so the text reports the size the cache had when
                // cleaning started.
                freedSizeText =
                    cacheActions.formatSize(cacheActions.getSysCacheSize(), 0);
            }
            else if (params[0] == 1)
            {
                //Thumbnail cache
                allFiles = cacheActions.getMediaCacheFiles();
                statusMessage = "Media cache deleted " + "successfully";
                freedSizeText =
                    cacheActions.formatSize(cacheActions.getMediaCacheSize(), 0);
            }
            //Access all the files and try to delete them
            int size = allFiles.size();

            for (int i = 0; i < size; i++)
            {
                FileItem file = allFiles.get(i);
                // The percent is computed before the current file is deleted, using integer
                // division. With 4 files it goes 0, 25, 50, 75; 100 is never published, and
                // finishClean hides the bar anyway.
                publishProgress((file.name), ((i * 100) / size) + "");

                //actual file deletion
                new File(file.path).delete();

                try
                {
                    // A 20 ms pause per file keeps the progress visible; 500 files add about 10
                    // seconds.
                    Thread.sleep(20);
                } catch (Exception e) {
                }
            }
            return null;
        }

        /**
         * Runs on the main thread through onProgressUpdate. values[1] is the percent string built
         * in doInBackground, parsed back to an int.
         */
        protected void updateProgress(String... values)
        {
            super.onProgressUpdate(values);
            //set the file name
            deletingValView.setText(values[0]);
            //update the progress
            if (values.length == 2)
            {
                progressBar.setProgress(Integer.parseInt(values[1]));
            }
        }

        /**
         * Runs on the main thread through onPostExecute once every file has been tried.
         */
        protected void finishClean(Void result)
        {
            super.onPostExecute(result);
            cleaningInProgress = false;
            //dismiss any existing snack bars
            Crouton.cancelAllCroutons();

            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setProgress(0);


            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    getActivity().invalidateOptionsMenu();
                else
                    getActivity().supportInvalidateOptionsMenu();
            }
            catch(Exception e){}

            //hide the view
            deletingTitleView.setVisibility(View.INVISIBLE);
            deletingValView.setVisibility(View.INVISIBLE);

            cleanBrowserButton.setEnabled(true);

            // Empties the shared junk list and notifies the adapter, so lists bound to it show
            // empty until the rescan refills them.
            cacheActions.getJunkList().clear();
            cacheActions.getAdapter().notifyDataSetChanged();
            // Once the activity is gone (rotated or left), only the clean date is still saved
            // below; the new activity scans on its own.
            if (isAdded())
                cacheActions.showDialog(getString(R.string.rescanning), getString(R.string.please_wait));

            //Change the clean date
            String date =
                DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
            SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.putString("cleandate", date);
            editor.apply();
            dateView.setText(date);
            dateView.setVisibility(View.VISIBLE);

            adView.setVisibility(View.GONE);
            infoContainer.setVisibility(View.VISIBLE);
            // The interstitial and the rate dialog both need an attached activity, so they are
            // skipped once the fragment is detached.
            if (!isAdded())
                return;
            //Show an interstitial ad
            showInterstitial();
            //show the rating dialog
            showRateDialog();
        }

        @Override
        protected void onPostExecute(Void result){finishClean(result);}

        @Override
        protected void onProgressUpdate(String... values){updateProgress(values);}
    }

    /**
     * Shows a progress dialog during a one-second background wait, then a toast when it ends.
     */
    private class CleanBrowserTask extends AsyncTask<Void,Void,Void>
    {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getString(R.string.Cleaning));
            // Not cancelable, so the dialog stays up until onCleaned cancels it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.Cleaning_browser_data));
            progressDialog.show();
        }

        protected Void cleanBrowserData(Void... unused)
        {
            //only waits a moment, no data is deleted here
            try
            {
                Thread.sleep(1000);
            }
            catch(Exception e){}

            return null;
        }

        protected void onCleaned(Void unused)
        {
            super.onPostExecute(unused);
            // Closes the dialog opened in onPreExecute before the toast is shown.
            progressDialog.cancel();
            //tell the user that cleaning has finished
            Toast.makeText(getActivity(), R.string.browser_cleaned_toast, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void[] unused) {return cleanBrowserData(unused);}

        @Override
        protected void onPostExecute(Void unused) {onCleaned(unused);}
    }
}

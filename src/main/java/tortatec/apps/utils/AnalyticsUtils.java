package tortatec.apps.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Analytics events and the store page of this app.
 */
public class AnalyticsUtils {

    public static void trackEvent(String event, Tracker tracker) {
        tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(event).build());
    }

    public static void rateApp(Activity activity) {
        openRatingPage(activity);
    }

    // The market link opens first; when no app takes it, the same page opens through a web link.
    public static void openRatingPage(Activity activity) {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + id)));
        }
    }
}

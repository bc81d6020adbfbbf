package tortatec.apps.quickcleanfree;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * {@link Application} that holds the shared Google Analytics {@link Tracker}.
 */
public class AnalyticsApplication extends Application {

    private Tracker tracker;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     *
     * @return tracker
     */
    synchronized public Tracker getTracker() {
        // The tracker is created on first call and then reused, and the synchronized method keeps
        // two threads from each creating one.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}

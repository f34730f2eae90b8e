/*
 * Keeps the running Application in a static field set in onCreate and builds one Tracker there, so
 * callers without a Context reach analytics through getInstance; Parse takes its application id,
 * client key and server URL from string resources.
 */
package com.priverel.update;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;

/**
 * The app's Application: sets up Parse and Google Analytics and sends the analytics hits.
 */
public class UpdateApplication extends Application {
    private static UpdateApplication instance;
    private Tracker tracker;

    /**
     * Returns null until onCreate has run.
     */
    public static UpdateApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server))
                .build());
        // trackScreenView and trackEvent need onCreate to have run first, since tracker is
        // assigned only here.
        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
    }

    public void trackScreenView(String screenName) {
        // The screen name stays set on the tracker, so later hits, events included, carry it too.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void trackEvent(String category, String action, String label) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label).build());
    }
}

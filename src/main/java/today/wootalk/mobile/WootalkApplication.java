/*
 * Application entry point that keeps a static reference to itself and reads whether the build is
 * debuggable. In onCreate it sets up screen dimensions, cache cleanup, a Picasso singleton backed
 * by OkHttp, crash reporting and a Google Analytics tracker. Other code reaches the instance and
 * the tracker through the static getters.
 */
package today.wootalk.mobile;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import okhttp3.OkHttpClient;

import today.wootalk.common.Dimensions;
import today.wootalk.common.Logger;

public class WootalkApplication extends Application {
    private static WootalkApplication instance;
    public static String baseUrl = "https://chat.example";
    /**
     * Derived from FLAG_DEBUGGABLE in onCreate and false until then.
     */
    public static boolean debuggable = false;
    private static GoogleAnalytics analytics;
    private static Tracker mTracker;

    public static Tracker getTracker() {
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getInstance() returns null until this assignment runs.
        instance = this;
        debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        Dimensions.init(this);
        PreferenceHelper.clearExpiredCache();
        initImageLoader();
        initAnalytics();
    }

    private void initImageLoader() {
        // Load image with OkHttp
        OkHttpClient client = new OkHttpClient();
        OkHttp3Downloader downloader = new OkHttp3Downloader(client);
        Picasso picasso = new Picasso.Builder(this).downloader(downloader).build();
        try {
            // Picasso lets the singleton be set only once and throws IllegalStateException on a
            // second attempt; that case is ignored, so the earlier instance stays in place.
            Picasso.setSingletonInstance(picasso);
        } catch (IllegalStateException e) { }
    }

    private void initAnalytics() {
        // Release builds report crashes through Crashlytics; debuggable builds turn on Logger
        // instead.
        if (!debuggable) {
            Fabric.with(this, new Crashlytics());
        } else {
            Logger.enabled = true;
        }
        analytics = GoogleAnalytics.getInstance(this);
        mTracker = analytics.newTracker("UA-XXXXXXXX-X");
        mTracker.enableExceptionReporting(true);
        mTracker.enableAdvertisingIdCollection(true);
        // An initial screen-view hit is sent as soon as the tracker exists.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dimensions are recomputed on each configuration change, such as a rotation.
        Dimensions.init(this);
    }
    
    public static WootalkApplication getInstance() {
        return instance;
    }

}

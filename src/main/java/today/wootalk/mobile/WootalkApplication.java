package today.wootalk.mobile;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

import com.crashlytics.android.Crashlytics;

import okhttp3.OkHttpClient;

import today.wootalk.common.Dimensions;
import today.wootalk.common.Logger;

public class WootalkApplication extends Application {
    /**
     * Set in onCreate; getInstance returns null before the application has been created.
     */
    private static WootalkApplication instance;
    public static String baseUrl = "https://chat.example";
    public static boolean debuggable = false;
    private static com.google.android.gms.analytics.d analytics;
    private static com.google.android.gms.analytics.g mTracker;

    public static com.google.android.gms.analytics.g getTracker() {
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        // Follows the manifest's debuggable flag. It decides between crash reporting and Logger
        // output.
        debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        Dimensions.init(this);
        // Expired cache entries are cleared on every process start.
        PreferenceHelper.clearExpiredCache();
        initImageLoader();
        initAnalytics();
    }

    private void initImageLoader() {
        // Load image with OkHttp
        OkHttpClient client1 = new OkHttpClient();
        com.a.a.a_2 downloader = new com.a.a.a_2(client1);
        com.d.a.ab picasso = new com.d.a.ab.a_2(this).a(downloader).a();
        // An IllegalStateException from installing the instance is ignored, so startup goes on.
        try {
            com.d.a.ab.a(picasso);
        } catch (IllegalStateException e) { }
    }

    private void initAnalytics() {
        // Crash reporting runs only in non-debuggable builds; debuggable builds turn on Logger
        // instead.
        if (!debuggable) {
            a.a.a.a.d.a(this, new Crashlytics());
        } else {
            Logger.enabled = true;
        }
        analytics = com.google.android.gms.analytics.d.a((Context) this);
        mTracker = analytics.a("UA-XXXXXXXX-X");
        mTracker.b(true);
        mTracker.a(true);
        mTracker.a(new com.google.android.gms.analytics.e.c().a());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dimensions are recomputed after configuration changes such as rotation.
        Dimensions.init(this);
    }
    
    public static WootalkApplication getInstance() {
        return instance;
    }

}

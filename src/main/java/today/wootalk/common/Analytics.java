package today.wootalk.common;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;

import today.wootalk.mobile.WootalkApplication;

/**
 * Sends the app's analytics hits through the tracker that WootalkApplication creates.
 */
public class Analytics {

    public static void sendEvent(Context context, String category, String action, String label) {
        WootalkApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * Reports whether a chat is under way as the current screen: "chat" while one is, "home"
     * otherwise.
     */
    public static void setActive(boolean active) {
        WootalkApplication.getTracker().setScreenName(active ? "chat" : "home");
        WootalkApplication.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }
}

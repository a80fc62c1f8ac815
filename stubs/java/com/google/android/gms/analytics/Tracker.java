package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics (play-services-analytics-impl is not served): sent hits are kept in
 * hits, each with the screen name current when it was sent, so a run can see them.
 */
public class Tracker {
    public final List<Map<String, String>> hits = new ArrayList<>();
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        hit.put("&cd", screenName);
        hits.add(hit);
    }
}

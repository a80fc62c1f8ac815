package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for GCM topics (no GCM service on this host): subscribing has nothing to tell.
 */
public class GcmPubSub {

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String token, String topic, Bundle extras) {
    }
}

package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' advertising id (not on this host): no ad service answers, so
 * asking for the id fails as it does on a device without one.
 */
public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("no advertising id service on this device");
    }

    public static class Info {
        public String getId() {
            return null;
        }
    }
}

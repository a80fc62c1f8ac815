package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (not served): there is no crash-report service to start kits for.
 */
public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}

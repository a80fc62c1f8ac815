package com.google.android.gms.common;

/**
 * Stand-in for Google Play services (not on this host): the availability codes the app reads.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}

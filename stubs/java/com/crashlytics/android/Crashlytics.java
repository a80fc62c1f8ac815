package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (not served): the crash-report kit handed to Fabric.with.
 */
public class Crashlytics extends Kit {
}

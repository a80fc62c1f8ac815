/*
 * Listens, for MainActivity, for word that the push token has reached the server. On each
 * broadcast it reads the persisted "GCMsentTokenToServer" flag. Once that flag is true, it
 * unregisters the receiver held in activity.gcmReceiver and announces completion with a local
 * "servier_registration_done" broadcast. While the flag is false nothing happens and that receiver
 * stays registered.
 */
package today.wootalk.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

class GcmTokenReceiver extends BroadcastReceiver {
    final MainActivity activity;

    GcmTokenReceiver(MainActivity in) {
        super();
        activity = in;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // RegisterCallback sets this flag, in the same default preferences, only after a
        // successful HTTP reply.
        boolean sentToken = sharedPreferences
                .getBoolean("GCMsentTokenToServer", false);
        if (sentToken) {
            LocalBroadcastManager.getInstance(activity)
                    .unregisterReceiver(activity.gcmReceiver);
            Intent broadcastIntent = new Intent("servier_registration_done");
            LocalBroadcastManager.getInstance(WootalkApplication.getInstance())
                    .sendBroadcast(broadcastIntent);
        }

    }
}

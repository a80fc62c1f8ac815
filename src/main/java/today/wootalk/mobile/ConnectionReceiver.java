/*
 * Turns system connectivity-change broadcasts into app-local "on_network_connected" or
 * "on_network_disconnected" broadcasts, sent through LocalBroadcastManager and chosen from the
 * Wi-Fi and mobile network states.
 */
package today.wootalk.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import today.wootalk.common.Logger;

public class ConnectionReceiver extends BroadcastReceiver {
    /**
     * Both states are overwritten on every connectivity broadcast, and any other action leaves
     * them as they were.
     */
    NetworkInfo.State wifiState = null;
    NetworkInfo.State mobileState = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = null;

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo can return null for a network type the device lacks. The resulting
            // exception is caught and the state is set to UNKNOWN, which the checks below treat as
            // not connected.
            try {
                wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            } catch (Exception e) {
                wifiState = NetworkInfo.State.UNKNOWN;
            }
            try {
                mobileState = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            } catch (Exception e) {
                mobileState = NetworkInfo.State.UNKNOWN;
            }
            // If exactly one network is connected, on_network_connected is sent, for example with
            // Wi-Fi DISCONNECTED and mobile CONNECTED. If neither is connected,
            // on_network_disconnected is sent. If both are connected, no branch matches and
            // nothing is sent. The log tags 1, 2 and 3 show which branch ran.
            if (wifiState != null && mobileState != null &&
                    NetworkInfo.State.CONNECTED != wifiState && NetworkInfo.State.CONNECTED == mobileState) {
                Logger.log("ConnectionReceiver", "1");
                Intent i = new Intent("on_network_connected");
                LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(i);
            } else if (wifiState != null && mobileState != null && NetworkInfo.State.CONNECTED == wifiState && NetworkInfo.State.CONNECTED != mobileState) {
                Logger.log("ConnectionReceiver", "2");
                Intent i = new Intent("on_network_connected");
                LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(i);
            } else if (wifiState != null && mobileState != null && NetworkInfo.State.CONNECTED != wifiState && NetworkInfo.State.CONNECTED != mobileState) {
                Logger.log("ConnectionReceiver", "3");
                Intent i = new Intent("on_network_disconnected");
                LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(i);
            }
        }
    }
}

/*
 * Connects MainActivity to the websocket service. On connect it stores the service, marks the
 * activity bound and adds the chat fragment. It starts push registration when checkPlayServices()
 * returns true, and reconnects the socket if a reconnect was requested while unbound. On
 * disconnect it only clears isBound; wsService keeps its last value.
 */
package today.wootalk.mobile;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

class MainServiceConnection implements ServiceConnection {

    final MainActivity activity;

    MainServiceConnection(MainActivity in) {
        super();
        activity = in;
    }

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
        WooWsService.LocalBinder binder = (WooWsService.LocalBinder) service;
        activity.wsService = binder.getService();
        activity.isBound = true;
        activity.addChatFragment();
        if (activity.checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(activity, RegistrationIntentService.class);
            activity.startService(intent);
        }
        // wsPending is cleared before reconnecting, so a request made while unbound is served
        // once.
        if (activity.wsPending) {
            activity.wsPending = false;
            activity.wsService.reconnectIfNeeded();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.isBound = false;
    }
}

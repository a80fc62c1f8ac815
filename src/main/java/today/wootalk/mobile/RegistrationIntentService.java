/*
 * Obtains a GCM token for the app's sender id, registers it with the Wootalk server together with
 * device identifiers, subscribes it to the default topics, and stores it in preferences. These
 * steps run in that order inside one lock. Any exception thrown by them marks the token as not
 * sent to the server. The server call is only queued, so its outcome goes to RegisterCallback
 * rather than to this method.
 */
package today.wootalk.mobile;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import today.wootalk.common.AppHelper;
import today.wootalk.common.Logger;

public class RegistrationIntentService extends IntentService {

    /**
     * Each entry becomes a "/topics/<name>" subscription, so "global" gives "/topics/global".
     */
    private static final String[] defaultTopics = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The lock below is a string literal, which Java interns, so every instance and every call
        // of this service locks the same object.
        try {
            // In the event that multiple refresh operations occur simultaneously,
            // ensure that they are processed sequentially.
            synchronized ("RegIntentService") {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        "GCM", null);
                Logger.log("RegIntentService", "GCM Registration Token: " + token);
                registerWithServer(token);
                subscribeToTopics(token);
                // The token is stored only if registering and subscribing did not throw.
                sharedPreferences.edit().putString("GCM_token", token).apply();
            }
        } catch (Exception e) {
            // Reached when getting the token, queuing the register call or subscribing throws; a
            // failed server response after queuing never comes here.
            sharedPreferences.edit().putBoolean("GCMsentTokenToServer", false).apply();
        }
    }

    private void registerWithServer(String token) throws Exception {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
        } catch (Exception e) {
            // Advertising ID unavailable; register without it.
        }
        // Optional values are added only when they are present, so the server may receive a map
        // that holds just deviceType.
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceType", "android");
        if (adInfo != null) {
            params.put("androidAdId", adInfo.getId());
        }
        String androidId = AppHelper.getAndroidId();
        String serialId = AppHelper.getSerialId();
        if (androidId != null) {
            params.put("android_id", androidId);
        }
        if (serialId != null) {
            params.put("android_serial_id", serialId);
        }
        if (token != null) {
            params.put("pushToken", token);
        }
        // If the version lookup fails, the appVersion key is left out and registration goes on.
        try {
            params.put("appVersion", AppHelper.getAppVersion(WootalkApplication.getInstance()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Logger.log("RegestrationIntentService", "starg register");
        ApiHelper
            .getWootalkApi()
            .register(params)
            .enqueue(new RegisterCallback(this));

    }

    private void subscribeToTopics(String token) throws IOException {
        for (String topic : defaultTopics) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}

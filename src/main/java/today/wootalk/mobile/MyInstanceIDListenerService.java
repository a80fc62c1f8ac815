package today.wootalk.mobile;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Hands token refreshes to RegistrationIntentService, which fetches the new token and registers it
 * again with the server.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {
    /**
     * Called if the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch the updated token and register it with the server.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}

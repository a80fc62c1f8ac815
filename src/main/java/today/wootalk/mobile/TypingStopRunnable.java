/*
 * Clears the service's typing flag and broadcasts stop_typing_state_stopped with
 * "typing_status_refuresh" true, which ChatBroadcastReceiver passes to adapter.setTyping.
 */
package today.wootalk.mobile;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

class TypingStopRunnable implements Runnable {
    final WooWsService service;

    TypingStopRunnable(WooWsService service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.typing = false;
        Intent intent = new Intent("stop_typing_state_stopped");
        intent.putExtra("typing_status_refuresh", true);
        LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(intent);
    }
}

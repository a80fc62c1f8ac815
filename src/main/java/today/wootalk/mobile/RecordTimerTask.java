/*
 * Timer task that passes each tick to RecordTimerUpdateRunnable on the UI thread, because the tick
 * updates views.
 */
package today.wootalk.mobile;

import java.util.TimerTask;

class RecordTimerTask extends TimerTask {
    final ChatFragment fragment;

    RecordTimerTask(ChatFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.getActivity().runOnUiThread(new RecordTimerUpdateRunnable(this));
    }
}

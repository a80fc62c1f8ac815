/*
 * One recording-timer tick on the UI thread. It advances fragment.recordSeconds, then shows the
 * elapsed time in red, or the cancel hint while the finger is outside the button.
 */
package today.wootalk.mobile;

import android.graphics.Color;

class RecordTimerUpdateRunnable implements Runnable {
    final RecordTimerTask timerTask;

    RecordTimerUpdateRunnable(RecordTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        timerTask.fragment.recordSeconds ++;
        // For example, 75 seconds gives 1 and 15, shown as "1:15".
        int minutes = timerTask.fragment.recordSeconds / 60;
        int seconds = timerTask.fragment.recordSeconds % 60;
        // The tag is "out" while RecordTouchListener sees the finger outside the button; the
        // counter keeps advancing either way.
        if (timerTask.fragment.recordButton.getTag() == null) {
            timerTask.fragment.recordTime.setText(String.format("%01d", minutes) + ":" + String.format("%02d", seconds));
            timerTask.fragment.recordTime.setTextColor(Color.RED);
        } else {
            timerTask.fragment.recordTime.setText(timerTask.fragment.getString(R.string.record_cancel_hint));
            timerTask.fragment.recordTime.setTextColor(timerTask.fragment.getResources().getColor(R.color.color4));
        }
    }
}

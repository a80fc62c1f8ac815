/*
 * Drives voice recording from touches on the record button. A press starts recording and saves the
 * button's bounds. Moving outside sets a tag that the timer tick reads. Releasing stops recording
 * with true when the finger is inside the bounds and false when outside.
 */
package today.wootalk.mobile;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

class RecordTouchListener implements View.OnTouchListener {
    final ChatFragment fragment;

    RecordTouchListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                fragment.startRecording();
                // Saved in the parent's coordinates, as getLeft, getTop, getRight and getBottom
                // are; UP and MOVE test against this rectangle.
                fragment.recordButtonRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                // Returning true on ACTION_DOWN makes later MOVE and UP events arrive; every other
                // action returns false.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // getX and getY are relative to the view, so adding left and top moves them into
                // the parent's coordinates; left 100 and x 30 give 130.
                if (!fragment.recordButtonRect.contains(view.getLeft() + (int) motionEvent.getX(),
                        view.getTop() + (int) motionEvent.getY())) {
                    fragment.stopRecording(false);
                } else {
                    fragment.stopRecording(true);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!fragment.recordButtonRect.contains(view.getLeft() + (int) motionEvent.getX(),
                        view.getTop() + (int) motionEvent.getY())) {
                    fragment.recordButton.setTag("out");
                } else {
                    // Moving back inside clears the tag and redraws the elapsed time at once,
                    // without waiting for the next timer tick.
                    fragment.recordButton.setTag(null);
                    int minutes = fragment.recordSeconds / 60;
                    int seconds = fragment.recordSeconds % 60;
                    fragment.recordTime.setText(String.format("%01d", minutes) + ":" + String.format("%02d", seconds));
                    fragment.recordTime.setTextColor(Color.RED);
                }
                break;
            }
        }

        return false;
    }
}

/*
 * Treats a short, still touch as a tap that dismisses the keyboard, the voice input panel and the
 * media menu entry. ACTION_DOWN stores the time and position on the fragment and returns true so
 * that ACTION_UP arrives; ACTION_UP compares against those values.
 */
package today.wootalk.mobile;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Calendar;

import today.wootalk.common.AppHelper;

class TapToHideKeyboardListener implements View.OnTouchListener {
    final ChatFragment fragment;

    TapToHideKeyboardListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.fragment.touchDownTime = Calendar.getInstance().getTimeInMillis();
                this.fragment.touchDownX = motionEvent.getX();
                this.fragment.touchDownY = motionEvent.getY();
                return true;
            }

            case MotionEvent.ACTION_UP: {
                // A tap lasts under 400 ms and moves less than 10 by AppHelper.distance; a 500 ms
                // press never counts, however still.
                if ((Calendar.getInstance().getTimeInMillis() - this.fragment.touchDownTime) < 400
                        && AppHelper.distance(this.fragment.touchDownX, this.fragment.touchDownY,
                        motionEvent.getX(), motionEvent.getY()) < 10) {
                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) this.fragment.getActivity().getSystemService
                            (Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(this.fragment.inputBox.getWindowToken(), 0);
                    this.fragment.hideVoiceInput();

                    // The media menu is the adapter entry with id "item_media_menu"; it is removed
                    // only when the adapter exists and holds it.
                    if (this.fragment.adapter != null && this.fragment.adapter.getMessage("item_media_menu") != null) {
                        this.fragment.adapter.removeMessage("item_media_menu");
                    }
                }
            }
            break;
        }
        // Returns false after ACTION_UP or other actions, so the view's own touch handling still
        // runs.
        return false;
    }
}

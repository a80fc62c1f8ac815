/*
 * Hides the voice input panel whenever the chat input gains focus; losing focus does nothing.
 */
package today.wootalk.mobile;

import android.view.View;

class InputFocusListener implements View.OnFocusChangeListener {
    final ChatFragment fragment;

    InputFocusListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            this.fragment.hideVoiceInput();
        }
    }
}

/*
 * Makes a run of text clickable and hands its stored text to a listener when tapped. A null
 * listener makes clicks do nothing.
 */
package today.wootalk.mobile;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {

    private String text;

    private LinkClickListener listener;

    public interface LinkClickListener {
        void onLinkClick(String text);
    }

    public LinkSpan(String text, LinkClickListener listener) {
        this.text = text;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onLinkClick(text);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super.updateDrawState is not called, so the text keeps its paint's colour instead of the
        // link colour, and only the underline is switched off.
        ds.setUnderlineText(false);
    }
}

/*
 * Exposes startChat to JavaScript in a WebView through @JavascriptInterface, passing each call to
 * the listener given at construction.
 */
package today.wootalk.models;

import android.webkit.JavascriptInterface;

public class JsInterface {

    public interface JsInterfaceListener {

        void onStartChat();
    }

    private JsInterfaceListener mListener;

    public JsInterface(JsInterfaceListener listener) {

        mListener = listener;
    }

    @JavascriptInterface
    public void startChat() {

        mListener.onStartChat();
    }
}

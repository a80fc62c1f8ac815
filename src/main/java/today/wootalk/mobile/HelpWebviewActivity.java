/*
 * Shows the server's help page in a WebView, loaded from the configured domain plus "/api/help",
 * with JavaScript enabled and a JsInterface exposed to the page. When the page's script leads to
 * onStartChat, the activity finishes with RESULT_OK. The back key steps back through the WebView
 * history before it closes the screen.
 */
package today.wootalk.mobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import today.wootalk.common.Analytics;
import today.wootalk.models.JsInterface;

public class HelpWebviewActivity extends AppCompatActivity implements JsInterface.JsInterfaceListener {
    private Toolbar toolbar;

    private WebView webView;
    String baseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_webview);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        webView = (WebView) findViewById(R.id.webview);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Uses the same preference key and default as ApiHelper, so the help page comes from the
        // same server the API calls go to.
        baseUrl = PreferenceHelper.getDefaultPreferences().
                getString("wootalk_domain", WootalkApplication.baseUrl);
        JsInterface jsInterface = new JsInterface(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new HelpWebViewClient(this));
        // Page scripts reach the JsInterface under the name AndroidFunction, and it reports back
        // through the JsInterfaceListener methods this activity implements.
        webView.addJavascriptInterface(jsInterface, "AndroidFunction");
        webView.loadUrl(baseUrl + "/api/help");
        Analytics.sendEvent(WootalkApplication.getInstance(), "chat", "openhelp", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled =  super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first goes back one WebView history entry and only finishes the activity when no
        // entry is left. Returning true consumes the key in both cases.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStartChat() {
        // Finishes with RESULT_OK; for request code 1200, MainActivity answers that result by
        // broadcasting intent_request_start_chat.
        setResult(RESULT_OK);
        finish();
    }
}

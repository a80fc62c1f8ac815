/*
 * Shows the help questions and answers in a RecyclerView filled by HelpAdapter, with a toolbar up
 * arrow that closes the screen, and records an "openhelp" analytics event when created.
 */
package today.wootalk.mobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import today.wootalk.common.Analytics;

public class HelpActivity extends AppCompatActivity {
    private Toolbar toolbar;


    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private HelpAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.qna_list);

        layoutManager = new LinearLayoutManager(this);
        // stackFromEnd lays the items out from the bottom of the list, and the scroll to position
        // 0 that follows brings the first item into view.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new HelpAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(0);
        Analytics.sendEvent(WootalkApplication.getInstance(), "chat", "openhelp", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the options menu, which stays empty because nothing is inflated
        // into it.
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

    /**
     * Finishes with RESULT_OK for a caller that started this screen for a result; MainActivity
     * answers RESULT_OK on request code 1200 by broadcasting intent_request_start_chat.
     */
    public void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }
}

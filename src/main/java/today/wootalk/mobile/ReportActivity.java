/*
 * Shows the conversation lines passed in the "conversation_array" extra and lets the user tick up
 * to three reasons or type another one, then sends those reasons with that text as a report.
 * Clicks on the send button and on the "others" label both arrive in onClick. Send goes through
 * submitReport, which builds a ReportParams, shows a progress dialog and enqueues the API call
 * with a ReportCallback that holds this activity. The sending flag keeps a second tap from
 * enqueuing a second report.
 */
package today.wootalk.mobile;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import today.wootalk.common.Analytics;
import today.wootalk.common.AppHelper;
import today.wootalk.models.ReportParams;

public class ReportActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private CheckBox reasonBox0;
    private CheckBox reasonBox1;
    private CheckBox reasonBox2;
    private EditText otherReasonInput;
    private TextView sendButton;
    private TextView othersOption;
    private TextView conversationView;
    private String[] conversationArray;
    /**
     * Set when a report is enqueued; while it is true, submitReport returns without doing
     * anything.
     */
    boolean sending = false;
    /**
     * Holds the indeterminate dialog shown once the request is enqueued; it is null until then.
     */
    public ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.white);
        setContentView(R.layout.activity_report);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        sendButton = (TextView) findViewById(R.id.send_report_button);
        reasonBox0 = (CheckBox) findViewById(R.id.report_selection_0);
        reasonBox1 = (CheckBox) findViewById(R.id.report_selection_1);
        reasonBox2 = (CheckBox) findViewById(R.id.report_selection_2);
        othersOption = (TextView) findViewById(R.id.report_selection_others);
        otherReasonInput = (EditText) findViewById(R.id.report_other_reason_input);
        conversationView = (TextView) findViewById(R.id.conversation_list);
        sendButton.setOnClickListener(this);
        othersOption.setOnClickListener(this);

        // A missing extra leaves conversationArray null and the view empty. Otherwise the lines
        // are joined with newlines, so {"hi","bye"} shows as two lines.
        conversationArray = this.getIntent().getStringArrayExtra("conversation_array");
        String textList = "";

        if (conversationArray != null) {
            textList = TextUtils.join("\n", conversationArray);
        }

        conversationView.setText(textList);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// No items are inflated here; returning true still lets the menu be displayed, and the
    	// toolbar's up arrow is handled in onOptionsItemSelected.
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_report_button:
                // The analytics event is sent before any check, so it also counts taps that end in
                // the empty-reason toast or are ignored because a report is already sending.
                Analytics.sendEvent(WootalkApplication.getInstance(), "chat", "report", null);
                submitReport();
                break;
            case R.id.report_selection_others:
                // This only reveals the input; submitReport reads any text typed there whether or
                // not the input is visible.
                otherReasonInput.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void submitReport() {
        if (sending) {
            return;
        }

        // Reasons are collected in box order 0, 1, 2 and then the free text, and each box's label
        // text is used as its reason.
        List<String> reasons = new ArrayList<String>();

        if (reasonBox0.isChecked()) {
            reasons.add(reasonBox0.getText().toString());
        }

        if (reasonBox1.isChecked()) {
            reasons.add(reasonBox1.getText().toString());
        }

        if (reasonBox2.isChecked()) {
            reasons.add(reasonBox2.getText().toString());
        }

        if (otherReasonInput.getText() != null && !otherReasonInput.getText().toString().isEmpty()) {
            reasons.add(otherReasonInput.getText().toString());
        }

        // With no box ticked and no text, only a toast is shown and sending stays false, so the
        // user can try again.
        if (reasons.size() == 0) {
            AppHelper.showToast(this, getString(R.string.report_reason_empty));
        } else {
            // The report content is the text the view displays, which is the joined conversation
            // lines, or an empty string when none were passed.
            String content = conversationView.getText().toString();
            ReportParams rp = new ReportParams(reasons, content);
            sending = true;
            progressDialog = ProgressDialog.show(this, getString(R.string.report_sending_progress_title), getString(R.string.report_sending_progress_message), true);
            ApiHelper.getWootalkApi().report(rp).enqueue(new ReportCallback(this));
        }
    }
}

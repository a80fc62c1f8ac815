package today.wootalk.mobile;

import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Like LeaveDialogCallback, but b leaves with no typed confirmation, c does nothing, and d opens
 * the report screen without dismissing.
 */
class ReportDialogCallback extends MaterialDialog.ButtonCallback {
    final ChatFragment fragment;

    ReportDialogCallback(ChatFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void b(MaterialDialog materialDialog) {
        this.fragment.leaveChat();
    }

    @Override
    public void c(MaterialDialog materialDialog) {
    }

    @Override
    public void d(MaterialDialog materialDialog) {
        final Intent intent = new Intent(this.fragment.g(), ReportActivity.class);
        intent.putExtra("conversation_array", this.fragment.adapter.getMessageLines());
        this.fragment.startActivityForResult(intent, 1201);

    }
}

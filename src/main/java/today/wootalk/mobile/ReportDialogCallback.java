package today.wootalk.mobile;

import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Like LeaveDialogCallback, but onPositive leaves with no typed confirmation, onNegative does
 * nothing, and onNeutral opens the report screen without dismissing.
 */
class ReportDialogCallback extends MaterialDialog.ButtonCallback {
    final ChatFragment fragment;

    ReportDialogCallback(ChatFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onPositive(MaterialDialog materialDialog) {
        this.fragment.leaveChat();
    }

    @Override
    public void onNegative(MaterialDialog materialDialog) {
    }

    @Override
    public void onNeutral(MaterialDialog materialDialog) {
        final Intent intent = new Intent(this.fragment.getActivity(), ReportActivity.class);
        intent.putExtra("conversation_array", this.fragment.adapter.getMessageLines());
        this.fragment.startActivityForResult(intent, 1201);

    }
}

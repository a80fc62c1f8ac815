/*
 * Handles the three buttons of the leave-chat dialog for one ChatFragment, reading the typed
 * confirmation from the dialog's custom view.
 */
package today.wootalk.mobile;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import today.wootalk.common.AppHelper;

/**
 * Leave-confirmation dialog. onPositive leaves only after the typed confirmation, onNegative just
 * closes, and onNeutral opens the report screen.
 */
class LeaveDialogCallback extends MaterialDialog.ButtonCallback {
    final ChatFragment fragment;
    final View view;

    LeaveDialogCallback(ChatFragment fragment, View view) {
        super();
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onPositive(MaterialDialog materialDialog) {
        final EditText text = (EditText) view.findViewById(R.id.leave_sure_input);
        // The text must match "leave" exactly and is case-sensitive. "Leave" or "leave " shows the
        // toast, and the dialog stays open.
        if (text.getText() == null || text.getText().toString() == null || !text.getText().toString().equals("leave")) {
            AppHelper.showToast(fragment.getActivity().getApplicationContext(),
                    fragment.getString(R.string.leave_make_sure_toast_message));
        } else {
            fragment.leaveChat();
            materialDialog.dismiss();
        }
    }

    @Override
    public void onNegative(MaterialDialog materialDialog) {
        materialDialog.dismiss();
    }

    @Override
    public void onNeutral(MaterialDialog materialDialog) {
        final Intent intent = new Intent(fragment.getActivity(), ReportActivity.class);
        intent.putExtra("conversation_array", fragment.adapter.getMessageLines());
        // The report screen receives the adapter's conversation lines; 1201 is the request code
        // returned with its result.
        fragment.startActivityForResult(intent, 1201);
        materialDialog.dismiss();
    }
}

/*
 * Handles the positive button of a dialog where the user types a server domain. It saves or clears
 * the "wootalk_domain" preference, drops the session cookie and ends the process.
 */
package today.wootalk.mobile;

import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

class DomainDialogCallback extends MaterialDialog.ButtonCallback {
    final ChatFragment fragment;
    final View view;

    DomainDialogCallback(ChatFragment fragment, View view) {
        super();
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onPositive(MaterialDialog materialDialog) {
        String domain = ((EditText) view.findViewById(R.id.alert_edittext)).getText().toString();
        // Stored only when the text starts with "http" and differs from WootalkApplication.baseUrl
        // and from "default". Typing "default", the base URL or text without "http" at the start
        // removes the key instead.
        if (domain.startsWith("http")
                && !domain.equals("")
                && !domain.equals(WootalkApplication.baseUrl)
                && !domain.equals("default")) {
            PreferenceHelper.getDefaultPreferences().edit().putString("wootalk_domain", domain).apply();
        } else {
            PreferenceHelper.getDefaultPreferences().edit().remove("wootalk_domain").apply();
        }
        // With the cookie cleared, CookieInterceptor sends no session on the next run.
        PreferenceHelper.getDefaultPreferences().edit().remove("server_cookie_session_key").apply();
        fragment.getActivity().finish();
        // finish() then System.exit(0) stops the whole process, so nothing more runs in it with
        // the old setting.
        System.exit(0);
    }
}

/*
 * Handles the privacy dialog buttons. Accepting stores has_read_privacy and starts the chat.
 * Declining does nothing, so the flag stays unset and no chat starts.
 */
package today.wootalk.mobile;

import com.afollestad.materialdialogs.MaterialDialog;

class PrivacyConsentCallback extends MaterialDialog.ButtonCallback {

    final ChatFragment owner;

    PrivacyConsentCallback(ChatFragment owner) {

        this.owner = owner;
    }

    @Override
    public void onPositive(MaterialDialog dialog) {

        PreferenceHelper.getDefaultPreferences().edit().putBoolean("has_read_privacy", true).apply();
        owner.startChat();
    }

    @Override
    public void onNegative(MaterialDialog dialog) {
    }
}

/*
 * Saves the switch's checked state in the default shared preferences under "notification_use_led"
 * each time it changes, written with apply() so the save finishes in the background.
 */
package today.wootalk.mobile;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class LedSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final DrawerAdapter owner;

    LedSwitchListener(DrawerAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences prefs = PreferenceHelper.getDefaultPreferences();
        prefs.edit().putBoolean("notification_use_led", isChecked).apply();

    }
}

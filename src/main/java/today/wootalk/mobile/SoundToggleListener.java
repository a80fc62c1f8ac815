/*
 * Stores the sound switch under notification_use_sound. Unlike the master notification switch, it
 * changes no drawer rows, so the list is not rebuilt.
 */
package today.wootalk.mobile;

import android.widget.CompoundButton;

class SoundToggleListener implements CompoundButton.OnCheckedChangeListener {

    final DrawerAdapter owner;

    SoundToggleListener(DrawerAdapter owner) {

        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        PreferenceHelper.getDefaultPreferences().edit().putBoolean("notification_use_sound", isChecked).apply();
    }
}

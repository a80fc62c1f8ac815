/*
 * Saves the master notification switch. It then rebuilds the drawer rows, since sound, vibration
 * and LED rows exist only while notifications are on, and redraws every row.
 */
package today.wootalk.mobile;

import android.widget.CompoundButton;

class NotificationEnableListener implements CompoundButton.OnCheckedChangeListener {

    final DrawerAdapter owner;

    NotificationEnableListener(DrawerAdapter owner) {

        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        PreferenceHelper.getDefaultPreferences().edit().putBoolean("notification_enable", isChecked).apply();
        owner.buildItems();
        owner.notifyDataSetChanged();
    }
}

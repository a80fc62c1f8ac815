/*
 * Dispatches taps on navigation drawer rows by each row's type. Some rows open an external page,
 * through its app if one resolves and otherwise in a browser, or open the help screen or a
 * website. The feedback row requests a diagnosis and leaves the rest to DiagnosisCallback, and the
 * four toggle rows flip the switch inside the tapped view. Other rows send local broadcasts, and
 * the section header keeps a persisted tap counter.
 */
package today.wootalk.mobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import java.util.HashMap;

class DrawerItemClickListener implements DrawerAdapter.OnItemClickListener {

    final DrawerAdapter adapter;

    DrawerItemClickListener(DrawerAdapter in) {
        adapter = in;
    }

    @Override
    public void onItemClick(int position, View view) {
        // position indexes adapter.items directly, so it must be within that list's range.
        final DrawerAdapter.DrawerItem item = adapter.items.get(position);
        switch (item.type) {
            case FACEBOOK_PAGE:
                Uri uri = Uri.parse("fb://facewebmodal/f?href="
                        + "https://www.facebook.com/example.page");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                PackageManager packageManager = adapter.activity.getPackageManager();
                // resolveActivity returns null when no installed app handles the app-link URI; the
                // same page then opens as a plain web link, so startActivity is never given an
                // intent that nothing can handle.
                if (intent.resolveActivity(packageManager) != null) {
                    adapter.activity.startActivity(intent);
                } else {
                    String url = "https://www.facebook.com/example.page";
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);

                    browserIntent.setData(Uri.parse(url));
                    adapter.activity.startActivity(browserIntent);
                }
                break;
            case HELP:
                Intent helpIntent = new Intent(adapter.activity, HelpWebviewActivity.class);
                // Request code 1200 identifies this launch when the activity receives the help
                // screen's result.
                adapter.activity.startActivityForResult(helpIntent, 1200);
                break;
            case FEEDBACK:
                // The diagnosis request goes out with an empty parameter map; the reply arrives
                // asynchronously in DiagnosisCallback, which keeps this listener to reach the
                // adapter.
                HashMap<String, String> map = new HashMap<>();
                ApiHelper.getWootalkApi().diagnosis(map).enqueue(new DiagnosisCallback(this));
                break;
            case NOTIFICATION_TOGGLE:
            case VIBRATION_TOGGLE:
            case SOUND_TOGGLE:
            case LED_TOGGLE:
                ((SwitchCompat) view.findViewById(R.id.drawer_item_switch)).toggle();
                break;
            case FIND_PEOPLE:
                Intent findPeopleIntent = new Intent(Intent.ACTION_VIEW);
                findPeopleIntent.setData(Uri.parse("http://mission.company.example/"));
                adapter.activity.startActivity(findPeopleIntent);
                break;
            case USE_KEYWORD:
                Intent useKeywordIntent = new Intent("intent_use_key_word");
                LocalBroadcastManager.getInstance(WootalkApplication.getInstance())
                        .sendBroadcast(useKeywordIntent);
                break;
            case SECTION_HEADER:
                // Every tenth click on the header asks for the icon dialog.
                SharedPreferences sharedPreferences = PreferenceHelper.getDefaultPreferences();
                // Example: a stored count of 9 becomes 10, fires the broadcast and resets to 0, so
                // the stored value cycles from 0 to 9.
                int count = sharedPreferences.getInt("click_app_icon_count", 0) + 1;
                if (count == 10) {
                    Intent iconDialogIntent = new Intent("intent_show_icon_dialog");
                    LocalBroadcastManager.getInstance(WootalkApplication.getInstance())
                            .sendBroadcast(iconDialogIntent);
                    count = 0;
                }
                // The count is written back on every header tap, including the reset to 0.
                sharedPreferences.edit().putInt("click_app_icon_count", count).apply();
                break;
            default:
                break;
        }
    }


}

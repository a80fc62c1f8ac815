/*
 * Receives push messages and posts one notification summarizing them, unless the chat screen is in
 * the foreground or notifications are turned off. A running count and the five most recent
 * messages are kept in default preferences, as an int and a JSON list, and MainActivity removes
 * both when it resumes. Every post reuses notification id 0, so each new message replaces the
 * previous notification instead of adding another.
 */
package today.wootalk.mobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyGcmListenerService extends GcmListenerService {


    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.d("MyGcmListenerService", "From: " + from);
        Log.d("MyGcmListenerService", "Message: " + message);
        Log.d("MyGcmListenerService", "data: " + data.toString());
        saveAndNotify(message);
    }

    private void saveAndNotify(String message) {

        SharedPreferences sp = PreferenceHelper.getDefaultPreferences();
        // The return comes before the count is touched, so messages that arrive while MainActivity
        // is visible, or while notifications are off, are neither counted nor stored.
        if(MainActivity.isForeground || !sp.getBoolean("notification_enable", true)){
            return;
        }

        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ONE_SHOT lets this tap intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        String historyJson;

        SharedPreferences.Editor editor = sp.edit();
        // The count keeps growing past five while the history is trimmed, so it reflects every
        // message since the last clear.
        int count = sp.getInt("notification_count", 0);
        count++;
        editor.putInt("notification_count", count);
        historyJson = sp.getString("notification_history_list", null);
        List<String> historyList;
        if (historyJson != null) {
            Type listType = new StringListTypeToken(this).getType();
            historyList = ApiHelper.getGson().fromJson(historyJson, listType);
            // New messages go in at index 0, so the list is newest first. When it reaches six
            // entries, subList(5, 6) is cleared and the oldest message drops off.
            historyList.add(0, message);
            // Keep only the five most recent messages
            if (historyList.size() > 5) {
                int clearStartIndex = 5;
                int clearEndIndex = historyList.size();
                historyList.subList(clearStartIndex, clearEndIndex).clear();
            }
        } else {
            historyList = new ArrayList<String>();
            historyList.add(message);
        }

        historyJson = ApiHelper.getGson().toJson(historyList);

        editor.putString("notification_history_list", historyJson);
        editor.apply();

        // Prepending each entry reverses the newest-first order: the history [c, b, a] becomes
        // "a\nb\nc\n", with the oldest at the top and the newest at the bottom.
        String summaryMessage = "";
        for(String msg: historyList) {

            summaryMessage = msg + "\n" + summaryMessage;
        }
        // A count above five means older messages were dropped from the history, so "..." marks
        // the summary as incomplete.
        if (count > 5)  {
            summaryMessage += "...";
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle("Chatterbox")
                .setContentText(message)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.color1))
                .setContentIntent(pendingIntent);

        // Badge failures are ignored so that the notification is still posted.
        try {
            ShortcutBadger.applyCount(getApplicationContext(), count);
        } catch (Exception e) {

        }
        Uri defaultSoundUri= Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);

        boolean useSound = sp.getBoolean("notification_use_sound", true);
        boolean useVibrate = sp.getBoolean("notification_use_vibrate", true);
        boolean useLed = sp.getBoolean("notification_use_led", true);

        if (useSound) {
            notificationBuilder.setSound(defaultSoundUri);
        }

        if (useVibrate) {
            notificationBuilder.setVibrate(new long[] {300, 500});
        }

        if (useLed) {
            notificationBuilder.setLights(Color.GREEN, 1500, 1000);
        }

        // The number and the expanded text appear only once two or more messages have piled up; a
        // single message shows just its content text.
        if (count > 1) {
            notificationBuilder.setNumber(count).setStyle(new NotificationCompat.BigTextStyle().bigText(summaryMessage));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}

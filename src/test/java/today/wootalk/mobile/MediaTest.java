/*
 * Drives the chat screen's media features from the user's tap to the server's answer: picking or
 * shooting a picture, recording voice clips, playing clips, retrying failed uploads, opening the
 * photo viewer and clearing old cached files. Each test opens a chat with a peer through the Host
 * rule and acts on ChatFragment views. It then runs the services the app started with
 * host.runServices() and uses waitFor until the last message carries a server id above zero.
 * Helpers write JPEGs with ImageIO, open the add-button menu and send touch events to the record
 * button. The recorder's output path is read by reflection, so the test can write the clip file
 * itself.
 */
package today.wootalk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static today.wootalk.mobile.Host.last;
import static today.wootalk.mobile.Host.prefs;
import static today.wootalk.mobile.Host.row;
import static today.wootalk.mobile.Host.waitFor;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import today.wootalk.models.MessageModel;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Rule
    public final Host host = new Host();

    /**
     * Writes a black RGB JPEG of the requested size, so decoding and resizing code sees real pixel
     * dimensions. The file passed in is the one returned.
     */
    private File picture(File file, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * Opens the media menu with the add button and taps one of its entries.
     */
    private void menu(int entry) {
        ChatFragment chat = host.chat();
        chat.getView().findViewById(R.id.add_button).performClick();
        // The media menu is inserted as a chat row, and this helper looks for its entries in the
        // final adapter position.
        row(chat, chat.adapter.getItemCount() - 1).findViewById(entry).performClick();
        // Runs the work the click posted, such as starting the picker or showing the voice input,
        // before the caller asserts on it.
        Host.idle();
    }

    private void touch(View view, int action, float x) {
        // Down and event times are both zero and y is fixed at 10. Only x varies, which lets a
        // release land on the button or far from it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    /**
     * Holds the record button, for a second when held, and lets go at x. The microphone writes
     * nothing here, so the clip is written where the recorder was told to write it.
     */
    private String record(boolean held, float x) throws Exception {
        ChatFragment chat = host.chat();
        touch(chat.recordButton, MotionEvent.ACTION_DOWN, 10);
        // The fragment keeps its recorder in a private field, so reflection reaches it.
        Field recorder = ChatFragment.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        // Robolectric's shadow reports the path the app passed to the recorder as its output file.
        String path = shadowOf((MediaRecorder) recorder.get(chat)).getOutputPath();
        // Writes 2048 zero bytes so the clip file exists and is not empty, since the shadow
        // recorder writes nothing.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[2048]);
        }
        // Registers a 3000 ms duration for this path, so a MediaPlayer the app opens on the clip
        // can prepare and report it. The voice clip test later expects 3000 in the delivered
        // message.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        if (held) {
            // Waiting until recordSeconds passes zero makes the hold long enough to keep. With
            // held false the release follows at once.
            waitFor("a second of recording", () -> chat.recordSeconds > 0);
        }
        touch(chat.recordButton, MotionEvent.ACTION_UP, x);
        Host.idle();
        return path;
    }

    private void pick(File picture) throws Exception {
        menu(R.id.send_photo_message);
        // Answers the pending gallery request as if the user had chosen this file.
        host.answer(host.main.get(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    @Test
    public void addButtonTogglesTheMediaMenuWhoseEntriesAskForInput() throws Exception {
        Host.Peer peer = host.openChat();
        ChatFragment chat = host.chat();
        View add = chat.getView().findViewById(R.id.add_button);
        add.performClick();
        // The add button works as a toggle: the first click inserts the menu row and the second
        // removes it.
        assertNotNull(chat.adapter.getMessage("item_media_menu"));
        add.performClick();
        assertNull(chat.adapter.getMessage("item_media_menu"));

        menu(R.id.send_photo_message);
        assertNull(chat.adapter.getMessage("item_media_menu"));
        // getNextStartedActivityForResult takes the request off the queue, so the camera check
        // below sees only the camera intent.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(host.main.get()).getNextStartedActivityForResult().intent.getAction());
        menu(R.id.send_photo_message_by_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(host.main.get()).getNextStartedActivityForResult().intent.getAction());
        menu(R.id.send_voice_message);
        assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.voice_input_layout).getVisibility());

        peer.send("change_person", "{}");
        // The peer's change_person event sets sendBlocked. From then on the add button no longer
        // opens the menu.
        waitFor("other left", () -> chat.sendBlocked);
        add.performClick();
        assertNull(chat.adapter.getMessage("item_media_menu"));
    }

    @Test
    public void pickedPictureIsResizedUploadedAndSent() throws Exception {
        Host.Peer peer = host.openChat();
        ChatFragment chat = host.chat();
        pick(picture(File.createTempFile("gallery", ".jpg"), 1600, 1200));
        // Before the upload, a preload message shows the picture at its original size from a local
        // copy whose path is kept in thumbnail.
        MessageModel preload = last(chat);
        assertEquals("image", preload.type);
        assertEquals(1600, preload.width);
        String copy = preload.thumbnail;
        assertTrue(new File(copy).exists());

        host.runServices();
        waitFor("picture sent", () -> last(chat).id > 0);
        MessageModel sent = last(chat);
        // The upload answer is a URL on the host's HTTPS server at the loopback address, and that
        // URL becomes the message body.
        assertTrue(sent.message, sent.message.startsWith("https://127.0.0.1:"));
        // The long side is scaled to 1080: 1600 becomes 1080 and 1200 becomes 1200 × 1080 / 1600 =
        // 810.
        assertEquals(1080, sent.width);
        assertEquals(810, sent.height);
        assertNotNull(sent.deletehash);
        JsonObject delivered = peer.next("new_message").getAsJsonObject();
        assertEquals("image", delivered.get("type").getAsString());
        assertEquals(sent.message, delivered.get("original").getAsString());
        // After sending, the local copy is deleted and dropped from the cached-file preference,
        // and the wootalkphoto cache folder is left empty.
        assertFalse(new File(copy).exists());
        SharedPreferences cache = PreferenceHelper.getPreferences("sp_key_cached_file");
        assertFalse(cache.contains(copy));
        assertEquals(0, new File(host.app.getCacheDir(), "wootalkphoto").list().length);

        // two pictures picked before the upload service is bound both go
        int count = chat.adapter.getMessages().size();
        pick(picture(File.createTempFile("gallery", ".jpg"), 400, 300));
        pick(picture(File.createTempFile("gallery", ".jpg"), 300, 400));
        host.runServices();
        // The first of the two new pictures sits at index count, the list size before both were
        // added. The wait ends only when it and the last message both carry server ids.
        waitFor("both sent", () -> chat.adapter.getMessages().get(count).id > 0 && last(chat).id > 0);
    }

    @Test
    public void photoFromTheCameraIsTurnedByItsExif() throws Exception {
        host.openChat();
        ChatFragment chat = host.chat();
        menu(R.id.send_photo_message_by_camera);
        // peek leaves the request queued, so host.answer can still reply to it.
        Intent capture = shadowOf(host.main.get()).peekNextStartedActivityForResult().intent;
        // The camera writes to the uri the app put in EXTRA_OUTPUT, so the test writes its picture
        // at that path.
        String path = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        picture(new File(path), 1600, 1200);
        ExifInterface exif = new ExifInterface(path);
        // Orientation ROTATE_90 makes the app swap the sides: 1600 by 1200 is shown as 1200 by
        // 1600. After upload the long side of 1600 scales to 1080 and the short side to 810.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The camera result carries no data intent, so the app must read the file it named itself.
        host.answer(host.main.get(), Activity.RESULT_OK, null);
        assertEquals(1200, last(chat).width);
        assertEquals(1600, last(chat).height);

        host.runServices();
        waitFor("photo sent", () -> last(chat).id > 0);
        assertEquals(810, last(chat).width);
        assertEquals(1080, last(chat).height);
    }

    @Test
    public void heldRecordButtonSendsAVoiceClip() throws Exception {
        Host.Peer peer = host.openChat();
        ChatFragment chat = host.chat();
        menu(R.id.send_voice_message);
        assertEquals("Hold to record", chat.recordTime.getText().toString());
        int count = chat.adapter.getMessages().size();

        // Releasing at once, before recordSeconds moves, drops the recording and leaves the label
        // untouched.
        String early = record(false, 10);
        assertEquals("Hold to record", chat.recordTime.getText().toString());
        // A release at x 1000, far right of the press at 10, throws the clip away after a second
        // of recording. The label keeps its 0:00 and no message is added.
        String outside = record(true, 1000);
        assertEquals("0:00", chat.recordTime.getText().toString());
        assertFalse(new File(early).exists());
        assertFalse(new File(outside).exists());
        assertEquals(count, chat.adapter.getMessages().size());

        String clip = record(true, 10);
        assertEquals("audio", last(chat).type);
        // Until the upload, the audio message refers to the local recording through thumbnail.
        assertEquals(clip, last(chat).thumbnail);
        String second = record(true, 10);
        host.runServices();
        waitFor("both clips sent", () -> chat.adapter.getMessages().get(count).id > 0 && last(chat).id > 0);
        JsonObject delivered = peer.next("new_message").getAsJsonObject();
        assertEquals("audio", delivered.get("type").getAsString());
        assertEquals(3000, delivered.get("duration").getAsInt());
        // Clips are stored on the host server under /s/. The delivered duration of 3000 comes from
        // the media info registered in record.
        assertTrue(delivered.get("original").getAsString().startsWith(host.server.url() + "/s/"));
        // Both local clip files are deleted once their uploads succeed.
        assertFalse(new File(clip).exists());
        assertFalse(new File(second).exists());

        // the user's own clip, confirmed by the server, plays with its progress
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(last(chat).original), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The row of the user's own clip is tapped after its server URL replaced the local path.
        row(chat, chat.adapter.getItemCount() - 1).findViewById(R.id.audio_content).performClick();
        // Moves the clock half a second so the adapter's progress updates run.
        Host.later(500);
        assertTrue(chat.adapter.playProgress > 0);
    }

    @Test
    public void tappedVoiceClipPlaysPausesAndEnds() throws Exception {
        Host.Peer peer = host.openChat();
        ChatFragment chat = host.chat();
        String url = host.server.url() + "/s/hello.mp3";
        // A 1000 ms clip, so the playback timings below can be traced against its length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        peer.send("new_message", "{\"type\":\"audio\",\"message\":\"" + url + "\",\"duration\":1000}");
        waitFor("clip", () -> "audio".equals(last(chat).type));
        int position = chat.adapter.getItemCount() - 1;

        View clip = row(chat, position).findViewById(R.id.audio_content);
        clip.performClick();
        // a second tap while the clip is prepared changes nothing; the player reports a start
        // before it is prepared as an error, as a device does
        shadowOf(chat.adapter.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        clip.performClick();
        // Lets the player finish preparing and start. From then on it plays and the row shows the
        // pause icon.
        Host.idle();
        assertTrue(chat.adapter.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause_black, icon(chat, position));
        Host.later(500);
        assertTrue(chat.adapter.playProgress > 0);

        // Rows are looked up again after each tap, since the adapter may rebind them.
        row(chat, position).findViewById(R.id.audio_content).performClick();
        assertFalse(chat.adapter.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play_black, icon(chat, position));

        row(chat, position).findViewById(R.id.audio_content).performClick();
        // Half a second played before the pause, and 550 ms more passes the 1000 ms length, so
        // progress reads 100.
        Host.later(550);
        assertEquals(100, chat.adapter.playProgress);
        // Another 100 ms lets completion run: the player is released to null, no message counts as
        // playing and progress returns to 0.
        Host.later(100);
        assertNull(chat.adapter.mediaPlayer);
        assertNull(chat.adapter.playingMsgId);
        assertEquals(0, chat.adapter.playProgress);
    }

    private static int icon(ChatFragment chat, int position) {
        // Reads which drawable resource the status icon was created from, to tell the play icon
        // from the pause icon.
        return shadowOf(((ImageView) row(chat, position).findViewById(R.id.audio_status_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void failedUploadsAreUploadedAgainFromTheirMark() throws Exception {
        Host.Front front = host.front();
        // The test sets cut on the relay to make uploads fail on the way and failing on the front
        // to make the server refuse them.
        Host.Relay relay = new Host.Relay(front.url());
        relay.cut = true;
        // Sends both image and audio uploads through the relay, so cutting it makes both fail.
        prefs().edit().putString("imgur_domain", relay.url()).putString("audio_store_domain", relay.url()).apply();
        host.openChat();
        ChatFragment chat = host.chat();

        pick(picture(File.createTempFile("gallery", ".jpg"), 400, 300));
        host.runServices();
        waitFor("image upload failed", () -> last(chat).mIsFailedToSend);
        relay.cut = false;
        // Tapping the failed mark clears the flag at once and queues the upload again. The next
        // runServices then performs it.
        Host.onFailedMark(chat, 0);
        assertFalse(last(chat).mIsFailedToSend);
        host.runServices();
        waitFor("image sent", () -> last(chat).id > 0 && "image".equals(last(chat).type));

        relay.cut = true;
        menu(R.id.send_voice_message);
        record(true, 10);
        host.runServices();
        waitFor("clip upload failed", () -> last(chat).mIsFailedToSend);
        relay.cut = false;
        Host.onFailedMark(chat, 0);
        host.runServices();
        waitFor("clip sent", () -> last(chat).id > 0 && "audio".equals(last(chat).type));

        // uploads that the server answers with an error are marked failed too
        front.failing = true;
        pick(picture(File.createTempFile("gallery", ".jpg"), 400, 300));
        host.runServices();
        waitFor("image upload refused", () -> last(chat).mIsFailedToSend);
        menu(R.id.send_voice_message);
        record(true, 10);
        host.runServices();
        waitFor("clip upload refused", () -> last(chat).mIsFailedToSend);

        // an upload of this chat that fails when the next chat has begun leaves that chat alone
        List<String> failed = new ArrayList<>();
        // Collects the msg_id of every image upload failure broadcast, so the test can wait for
        // one even though the chat it belongs to is gone.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failed.add(intent.getStringExtra("msg_id"));
            }
        }, new IntentFilter("intent_upload_image_failed"));
        relay.cut = true;
        pick(picture(File.createTempFile("gallery", ".jpg"), 400, 300));
        // Confirms leaving and starts the next chat before the services run, so the upload fails
        // only after the chat has changed.
        chat.getView().findViewById(R.id.leave_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        host.nextChat();
        host.runServices();
        waitFor("upload failed", () -> !failed.isEmpty());
        // The broadcast arrived, but the old chat's last message was not marked failed.
        assertFalse(last(chat).mIsFailedToSend);
    }

    /**
     * A microphone that another app holds: recording does not start, and stopping it fails.
     */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * Holds the most recent shadow whose start was called, so the test can read the state the
         * app left it in.
         */
        static BusyMicrophone last;

        @Implementation
        protected void start() {
            last = this;
            throw new RuntimeException("start failed");
        }

        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void busyMicrophoneRecordsNothingAndIsLetGo() throws Exception {
        host.openChat();
        ChatFragment chat = host.chat();
        menu(R.id.send_voice_message);
        int count = chat.adapter.getMessages().size();
        touch(chat.recordButton, MotionEvent.ACTION_DOWN, 10);
        // After start throws, the app must release the recorder and not keep the microphone.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, BusyMicrophone.last.getState());
        touch(chat.recordButton, MotionEvent.ACTION_UP, 10);
        Host.idle();
        // Releasing after a failed start sends nothing and puts the label back.
        assertEquals("Hold to record", chat.recordTime.getText().toString());
        assertEquals(count, chat.adapter.getMessages().size());
    }

    @Test
    public void uploadServicesRestartedWithoutAnIntentStop() {
        for (Class<? extends Service> type : Arrays.asList(UploadImageService.class, UploadAudioService.class)) {
            Service service = Robolectric.buildService(type).create().get();
            // A null intent is what the system passes when it restarts a sticky service. Each
            // upload service must then stop itself.
            service.onStartCommand(null, 0, 1);
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void tappedPictureOpensTheViewerOnAllPicturesOfTheChat() throws Exception {
        Host.Peer peer = host.openChat();
        ChatFragment chat = host.chat();
        for (int i = 0; i < 3; i++) {
            peer.send("new_message", "{\"type\":\"image\",\"message\":\"" + host.server.url() + "/i/" + i + ".jpg\",\"width\":100,\"height\":100}");
        }
        waitFor("pictures", () -> last(chat).message.endsWith("/i/2.jpg"));
        // Taps the second of the three pictures, the row just above the last.
        row(chat, chat.adapter.getItemCount() - 2).findViewById(R.id.image_content).performClick();
        Host.idle();
        Intent viewer = shadowOf(host.main.get()).getNextStartedActivity();
        // The viewer gets every picture link of the chat, not just the tapped one.
        assertEquals(3, viewer.getStringArrayListExtra("all_links").size());

        ActivityController<PhotoViewActivity> photos = Robolectric.buildActivity(PhotoViewActivity.class, viewer).setup();
        TextView counter = photos.get().findViewById(R.id.page_count);
        // The viewer opens at the tapped picture, the second one, shown counting from 1 as 2 / 3.
        assertEquals("2 / 3", counter.getText().toString());
        ((ViewPager) photos.get().findViewById(R.id.view_pager)).setCurrentItem(2);
        assertEquals("3 / 3", counter.getText().toString());
        // Recreating the activity keeps the page the user had moved to.
        photos.recreate();
        assertEquals("3 / 3", ((TextView) photos.get().findViewById(R.id.page_count)).getText().toString());
        photos.pause().stop().destroy();
    }

    @Test
    public void cachedFilesOlderThanADayGoWhenTheAppStarts() throws Exception {
        File old = new File(host.app.getCacheDir(), "old.jpg");
        File fresh = new File(host.app.getCacheDir(), "fresh.jpg");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // One hour in milliseconds. The two entries below sit 25 and 23 hours back, on either side
        // of the one-day limit.
        long hour = 3600 * 1000;
        SharedPreferences cache = PreferenceHelper.getPreferences("sp_key_cached_file");
        cache.edit().putLong(old.getPath(), System.currentTimeMillis() - 25 * hour)
                .putLong(fresh.getPath(), System.currentTimeMillis() - 23 * hour).apply();
        // Calling the application's onCreate again runs the start-up cleanup of cached files.
        host.app.onCreate();
        assertFalse(old.exists());
        assertFalse(cache.contains(old.getPath()));
        assertTrue(fresh.exists());
        assertTrue(cache.contains(fresh.getPath()));
    }
}

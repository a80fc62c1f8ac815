/*
 * Uploads recorded audio files, one start request at a time. startUpload sends an intent carrying
 * a file path and a message id, and onStartCommand either uploads at once or queues the pair until
 * the service is bound to WooWsService. pendingCount goes up with each accepted request and down
 * in finishTask, and the service stops itself when it reaches zero. Each upload is enqueued with
 * an AudioUploadCallback that gets this service, the path and the message id.
 */
package today.wootalk.mobile;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class UploadAudioService extends Service {
    WooWsService wsService;
    boolean bound = false;

    /**
     * These are parallel queues: index i of audioPaths and index i of messageIds belong to the
     * same request. They are filled only while bound is false.
     */
    final ArrayList<String> audioPaths = new ArrayList<>(), messageIds = new ArrayList<>();
    private int pendingCount = 0;

    public UploadAudioService() {
    }

    public static void startUpload(Context context, String path, String msgId) {
        Intent intent = new Intent(context, UploadAudioService.class);
        intent.setAction("today.wootalk.mobile.action.UPLOAD_AUDIO");
        intent.putExtra("today.wootalk.mobile.extra.UPLOAD_AUDIO_PATH", path);
        intent.putExtra("today.wootalk.mobile.extra.UPLOAD_AUDIO_MSG_ID", msgId);
        context.startService(intent);
    }

    private ServiceConnection connection = new AudioServiceConnection(this);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed brings no intent and nothing to upload.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The count is raised before the bound check, so queued requests are included too.
        // finishTask must be called once for each counted request before the service stops.
        pendingCount++;

        // Once bound, the upload starts at once. Before that, the paths and message ids wait in
        // lists and the first of them requests the bind with AudioServiceConnection.
        if (bound) {
            String uploadAudioPath = intent.getStringExtra("today.wootalk.mobile.extra.UPLOAD_AUDIO_PATH");
            String uploadAudioMsgId = intent.getStringExtra("today.wootalk.mobile.extra.UPLOAD_AUDIO_MSG_ID");
            uploadAudio(uploadAudioPath, uploadAudioMsgId);
        } else {
            audioPaths.add(intent.getStringExtra("today.wootalk.mobile.extra.UPLOAD_AUDIO_PATH"));
            messageIds.add(intent.getStringExtra("today.wootalk.mobile.extra.UPLOAD_AUDIO_MSG_ID"));
            // Only the first queued request binds; later requests that arrive while the bind is
            // pending just join the lists. For example, three starts before binding give sizes 1,
            // 2 and 3 and a single bindService call.
            if (audioPaths.size() == 1) {
                Intent rcIntent = new Intent(this, WooWsService.class);
                bindService(rcIntent, connection, Context.BIND_AUTO_CREATE);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so clients can reach this service only by starting it through
        // startUpload.
        return null;
    }

    final void finishTask() {
        pendingCount--;
        if (pendingCount == 0) {
            stopSelf();
        }
    }

    final void uploadAudio(String audioPath, String messageId) {
        File audioFile = new File(audioPath);
        // The token is sent as a plain-text part next to the file part; both parts are built as
        // OkHttp request bodies.
        String uploadToken = PreferenceHelper.getDefaultPreferences().getString("upload_token_key", "");
        RequestBody reqFile = RequestBody.create(MediaType.parse("audio/mp3"), audioFile);
        RequestBody tokenObj = RequestBody.create(MediaType.parse("text/plain"), uploadToken);

        ApiHelper.getSoundApi().uploadAudio(tokenObj, reqFile).enqueue(new AudioUploadCallback(this, audioPath, messageId));
    }

    @Override
    public void onDestroy() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }
}

/*
 * Handles the server's reply to one audio upload for UploadAudioService. On an HTTP success it
 * measures the clip, deletes the local file and its cache record, and builds an audio MessageModel
 * carrying the returned URL. It then broadcasts that message locally, sends it over the websocket
 * service and ends the task. HTTP error statuses are routed through onFailure, so each callback
 * calls finishTask() exactly once.
 */
package today.wootalk.mobile;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import today.wootalk.models.ApiModels;
import today.wootalk.models.MessageModel;

class AudioUploadCallback implements Callback<ApiModels.AudioUploadResponse> {

    final UploadAudioService service;
    final String filePath;
    final String messageId;

    AudioUploadCallback(UploadAudioService service, String filePath, String messageId) {
        super();
        this.service = service;
        this.filePath = filePath;
        this.messageId = messageId;
    }

    @Override
    public void onResponse(Call<ApiModels.AudioUploadResponse> call,
                           Response<ApiModels.AudioUploadResponse> response) {
        if (response.isSuccessful()) {
            // The duration must be read here, while the file still exists; it is deleted a few
            // lines below.
            MediaPlayer mp = MediaPlayer.create(service, Uri.parse(filePath));
            int duration = mp.getDuration();
            mp.release();
            File file = new File(filePath);
            file.delete();
            PreferenceHelper.removeCacheEntry(filePath);
            MessageModel message = new MessageModel();
            message.message = response.body().url;
            message.msg_id = messageId;
            message.type = "audio";
            message.duration = duration;
            message.sender = 1;
            Intent intent = new Intent("intent_upload_audio_success");
            intent.putExtra("msg_id", messageId);
            intent.putExtra("newMessage", message);
            // The local broadcast goes out before the websocket send, and both carry the same
            // message object.
            LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(intent);

            // wsService is the instance stored by AudioServiceConnection when the bind completed.
            service.wsService.sendMessage(message);
            service.finishTask();
        } else {
            onFailure(call, new HttpException(response));
        }
    }

    @Override
    public void onFailure(Call<ApiModels.AudioUploadResponse> call, Throwable t) {
        // On failure, or an HTTP error status, the file and its cache entry stay; listeners get only the message id.
        Intent intent = new Intent("intent_upload_audio_failed");
        intent.putExtra("msg_id", messageId);
        LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(intent);
        service.finishTask();
    }
}

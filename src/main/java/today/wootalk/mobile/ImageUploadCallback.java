/*
 * Receives the result of one message's image upload. On success it deletes the local image files
 * and their cache entries, and builds a MessageModel with the same messageId from the response. It
 * then broadcasts intent_upload_image_success so the list entry updates, sends the model through
 * the socket service and finishes the task. Every other outcome broadcasts
 * intent_upload_image_failed and finishes the task.
 */
package today.wootalk.mobile;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import today.wootalk.models.ApiModels;
import today.wootalk.models.MessageModel;

class ImageUploadCallback implements Callback<ApiModels.ImgurUploadResponse> {
    final UploadImageService uploadService;
    final String imagePath;
    final File imageFile;
    final String messageId;

    ImageUploadCallback(UploadImageService uploadService, String imagePath, File imageFile, String messageId) {
        this.uploadService = uploadService;
        this.imagePath = imagePath;
        this.imageFile = imageFile;
        this.messageId = messageId;
    }

    @Override
    public void onResponse(Call<ApiModels.ImgurUploadResponse> call, Response<ApiModels.ImgurUploadResponse> response) {
        // Any other response is handled as a failure.
        if (response.isSuccessful()) {
            final ApiModels.ImgurUploadResponse body = response.body();
            // Both the source path and the prepared file are deleted, each with its own cache
            // entry.
            new File(this.imagePath).delete();
            imageFile.delete();
            PreferenceHelper.removeCacheEntry(this.imagePath);
            PreferenceHelper.removeCacheEntry(imageFile.getAbsolutePath());

            String uri = body.data.link;
            if (!uri.startsWith("https")) {
                uri = uri.replaceFirst("http", "https");
            }

            // upload ok
            MessageModel m = new MessageModel();
            m.deletehash = body.data.deletehash;
            m.message = uri;
            m.msg_id = messageId;
            m.type = "image";
            m.width = body.data.width;
            m.height = body.data.height;
            m.sender = 1;

            Intent intent = new Intent("intent_upload_image_success");
            intent.putExtra("msg_id", messageId);
            intent.putExtra("newMessage", m);
            LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(intent);
            // The broadcast goes out before the socket send, so the list entry already holds the
            // uploaded link.
            uploadService.wsService.sendMessage(m);
            uploadService.finishTask();
        } else {
            onFailure(call, new HttpException(response));
        }

    }

    @Override
    public void onFailure(Call<ApiModels.ImgurUploadResponse> call, Throwable t) {
        Intent intent = new Intent("intent_upload_image_failed");
        intent.putExtra("msg_id", messageId);
        LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(intent);
        // On a failure this is where the task finishes; a success finishes it above.
        uploadService.finishTask();
    }
}

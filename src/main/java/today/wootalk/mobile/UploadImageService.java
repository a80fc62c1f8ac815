/*
 * Resizes and uploads images, one start request at a time. startUpload sends an intent with a file
 * path and a message id, and onStartCommand either uploads right away or queues the pair until the
 * service is bound to WooWsService through ImageServiceConnection. pendingCount tracks accepted
 * requests, and finishTask stops the service when the count falls to zero. An upload decodes the
 * file, scales it, writes a JPEG into the app cache and enqueues it with an ImageUploadCallback
 * that gets the original path, the resized file and the message id.
 */
package today.wootalk.mobile;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import today.wootalk.common.AppHelper;
import today.wootalk.common.Logger;

public class UploadImageService extends Service {
    WooWsService wsService;
    boolean bound = false;

    /**
     * These are parallel queues matched by position, filled only while bound is false.
     */
    final ArrayList<String> imagePaths = new ArrayList<>(), messageIds = new ArrayList<>();
    private int pendingCount = 0;

    public UploadImageService() {
    }

    public static void startUpload(Context context, String path, String msgId) {
        Intent intent = new Intent(context, UploadImageService.class);
        intent.setAction("today.wootalk.mobile.action.UPLOAD_IMAGE");
        intent.putExtra("today.wootalk.mobile.extra.UPLOAD_IMAGE_PATH", path);
        intent.putExtra("today.wootalk.mobile.extra.UPLOAD_IMAGE_MSG_ID", msgId);
        context.startService(intent);
    }

    private ServiceConnection connection = new ImageServiceConnection(this);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed brings no intent and nothing to upload.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Queued and immediate requests are counted alike; each one needs its own finishTask call
        // before the service stops.
        pendingCount++;

        // Once bound, the upload starts at once. Before that, the paths and message ids wait in
        // lists and the first of them requests the bind with ImageServiceConnection.
        if (bound) {
            String uploadImagePath = intent.getStringExtra("today.wootalk.mobile.extra.UPLOAD_IMAGE_PATH");
            String uploadImageMsgId = intent.getStringExtra("today.wootalk.mobile.extra.UPLOAD_IMAGE_MSG_ID");
            uploadImage(uploadImagePath, uploadImageMsgId);
        } else {
            imagePaths.add(intent.getStringExtra("today.wootalk.mobile.extra.UPLOAD_IMAGE_PATH"));
            messageIds.add(intent.getStringExtra("today.wootalk.mobile.extra.UPLOAD_IMAGE_MSG_ID"));
            // Only the first queued request calls bindService; later ones wait in the lists
            // alongside it.
            if (imagePaths.size() == 1) {
                Intent rcIntent = new Intent(this, WooWsService.class);
                bindService(rcIntent, connection, Context.BIND_AUTO_CREATE);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final void finishTask() {
        pendingCount--;
        if (pendingCount == 0) {
            stopSelf();
        }
    }

    final void uploadImage(String imagePath, String messageId) {
        // The decoded bitmap is passed to AppHelper.resizeBitmap with 1080, and the result is the
        // bitmap that gets written and sent.
        Bitmap bMap = BitmapFactory.decodeFile(imagePath);
        Bitmap bMapScaled = AppHelper.resizeBitmap(bMap, 1080);
        File cacheDir = new File(WootalkApplication.getInstance().getCacheDir(), "wootalkphoto");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        String photoName = "photo-" + System.currentTimeMillis() + AppHelper.getUniqueSuffix() + ".jpg";
        File resizedFile = new File(cacheDir, photoName);
        // The path is recorded before the JPEG is written, so it stays recorded even if writing
        // then fails.
        PreferenceHelper.recordCacheTime(resizedFile.getAbsolutePath());
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(resizedFile);
            // The image is compressed as a JPEG at quality 90, and flush pushes the bytes to the
            // file before the finally block closes the stream.
            bMapScaled.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.flush();
        } catch (IOException e) {
        }
        finally {
            // The stream is closed whether or not compress succeeded; a failure to close is only
            // logged.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.error(this, "Failed to close output stream");
                }
            }
        }
        RequestBody reqFile = RequestBody.create(MediaType.parse("image/jpeg"), resizedFile);

        // The callback receives both the original path and the resized cache file.
        ApiHelper.getImgurApi().uploadImage(reqFile).enqueue(new ImageUploadCallback(this, imagePath, resizedFile, messageId));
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

package today.wootalk.mobile;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Runs the pending audio upload once the websocket service is bound.
 */
class AudioServiceConnection implements ServiceConnection {

    final UploadAudioService service;

    AudioServiceConnection(UploadAudioService in) {
        super();
        service = in;
    }

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder serviceBinder) {
        WooWsService.LocalBinder binder = (WooWsService.LocalBinder) serviceBinder;
        service.wsService = binder.getService();
        service.bound = true;
        // audioPath and messageId must be set before binding, since the upload starts right here.
        service.uploadAudio2(service.audioPath, service.messageId);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        service.bound = false;
        // Clearing the path drops the pending upload.
        service.audioPath = null;
    }
}

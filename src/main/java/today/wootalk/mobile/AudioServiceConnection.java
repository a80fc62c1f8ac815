/*
 * Binds an upload service to the websocket service and starts the audio uploads that were queued
 * before the bind finished. audioPaths and messageIds are parallel lists on the service: index i
 * of each describes one queued upload, so both must be appended and cleared together. On connect,
 * the binder's service is stored and bound is set before any queued upload is started.
 */
package today.wootalk.mobile;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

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
        // Every upload that waited for the bind starts here.
        for (int i = 0; i < service.audioPaths.size(); i++) {
            service.uploadAudio(service.audioPaths.get(i), service.messageIds.get(i));
        }
        // Both lists are cleared only after the loop, so the indices stay aligned while it runs.
        service.audioPaths.clear();
        service.messageIds.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service.bound = false;
        // Clearing the paths drops the pending uploads.
        service.audioPaths.clear();
        service.messageIds.clear();
    }
}

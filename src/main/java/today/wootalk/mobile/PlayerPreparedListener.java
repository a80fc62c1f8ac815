/*
 * Once the player is prepared, starts playback, clears the loading flag, resets progress to zero
 * and redraws the whole chat list.
 */
package today.wootalk.mobile;

import android.media.MediaPlayer;

class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {

    final ChatAdapter owner;

    PlayerPreparedListener(ChatAdapter owner) {

        this.owner = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        owner.mediaPlayer.start();
        owner.audioLoading = false;
        owner.playProgress = 0;
        owner.refresh();
    }
}

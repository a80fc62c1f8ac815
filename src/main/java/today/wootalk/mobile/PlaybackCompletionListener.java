/*
 * When a clip finishes, sets the playing message's progress to 100 and redraws that row if the
 * message is found. It then schedules ResetPlayerTask 100 ms later to release the player.
 */
package today.wootalk.mobile;

import android.media.MediaPlayer;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    final ChatAdapter owner;

    PlaybackCompletionListener(ChatAdapter owner) {

        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // 先把進度條補滿
        int position = owner.indexOf(owner.playingMsgId);
        // indexOf gives a negative value when the message is not in the list; the row update is
        // skipped, but the reset is still scheduled.
        if (position >= 0) {
            owner.playProgress = 100;
            owner.refreshItem(position + 1);
        }

        // 延遲 100 ms 再移除
        owner.progressHandler.postDelayed(new ResetPlayerTask(this), 100);
    }
}

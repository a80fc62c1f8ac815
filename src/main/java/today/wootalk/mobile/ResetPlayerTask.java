/*
 * Runs on the chat adapter's progress handler after playback ends. It releases the player before
 * dropping the reference, clears the playing message, loading flag and progress, and redraws the
 * list.
 */
package today.wootalk.mobile;

class ResetPlayerTask implements Runnable {

    final PlaybackCompletionListener owner;

    ResetPlayerTask(PlaybackCompletionListener owner) {

        this.owner = owner;
    }

    @Override
    public void run() {

        owner.owner.mediaPlayer.release();
        owner.owner.mediaPlayer = null;
        owner.owner.playingMsgId = null;
        owner.owner.audioLoading = false;
        owner.owner.playProgress = 0;
        owner.owner.refresh();
    }
}

package today.wootalk.mobile;

class FinishAudioRunnable implements Runnable {
    final ChatFragment fragment;

    FinishAudioRunnable(ChatFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Wraps finishAudio(true) so it can be posted with a delay.
     */
    @Override
    public void run() {
        fragment.finishAudio(true);
    }
}

package today.wootalk.mobile;

class ScrollToBottomRunnable implements Runnable {
    final ChatFragment fragment;

    ScrollToBottomRunnable(ChatFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Wraps finishAudio(true) so the scroll can be posted or delayed.
     */
    @Override
    public void run() {
        fragment.finishAudio(true);
    }
}

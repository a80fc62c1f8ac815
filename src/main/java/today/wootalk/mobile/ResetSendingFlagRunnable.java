/*
 * Clears fragment.textChangeSent when run.
 */
package today.wootalk.mobile;

class ResetSendingFlagRunnable implements Runnable {
    final ChatFragment fragment;

    ResetSendingFlagRunnable(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.textChangeSent = false;
    }
}

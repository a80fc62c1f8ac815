/*
 * Clears the service's reconnecting flag before reconnectIfNeeded, so that call does not see a
 * reconnect marked as in progress.
 */
package today.wootalk.mobile;

class ResetAndConnectRunnable implements Runnable {
    final WooWsService service;

    ResetAndConnectRunnable(WooWsService service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.reconnecting = false;
        this.service.reconnectIfNeeded();
    }
}

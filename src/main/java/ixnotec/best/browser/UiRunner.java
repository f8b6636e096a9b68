/*
 * On the UI thread, runs the delayed action through ContextMenu.runAction, using the browser's
 * current URL as the value.
 */
package ixnotec.best.browser;

class UiRunner implements Runnable {
    final DelayedRunner delayedRunner;

    UiRunner(DelayedRunner delayedRunner) {
        this.delayedRunner = delayedRunner;
    }

    public void run() {
        String url = delayedRunner.contextMenu.host.browser.getCurrentUrl();
        delayedRunner.contextMenu.runAction(url, delayedRunner.action);
    }
}

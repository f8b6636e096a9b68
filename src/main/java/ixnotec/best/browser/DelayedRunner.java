/*
 * Started by ContextMenu.launchAction after the page's copy request. It sleeps 400 ms off the UI
 * thread, then posts a UiRunner to the browser's UI thread.
 */
package ixnotec.best.browser;

import android.os.SystemClock;

class DelayedRunner implements Runnable {
    final ContextMenu contextMenu;
    final String action;

    DelayedRunner(ContextMenu contextMenu, String action) {
        this.contextMenu = contextMenu;
        this.action = action;
    }

    public void run() {
        SystemClock.sleep(400);
        contextMenu.host.browser.runOnUiThread(new UiRunner(this));
    }
}

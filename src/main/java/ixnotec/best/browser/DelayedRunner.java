package ixnotec.best.browser;

import android.os.SystemClock;

/**
 * Waits 400 ms off the UI thread, then runs the action there.
 */
class DelayedRunner implements Runnable {
    final ContextMenu c;
    final String action;

    DelayedRunner(ContextMenu c_par, String action_par) {
        c = c_par;
        action = action_par;
    }

    public void run() {
        SystemClock.sleep(400);
        c.host.browser.runOnUiThread(new UiRunner(this));
    }
}

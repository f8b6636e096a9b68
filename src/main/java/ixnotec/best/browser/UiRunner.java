package ixnotec.best.browser;

/**
 * Runs the delayed action against the page URL current at that moment.
 */
class UiRunner implements Runnable {
    final DelayedRunner d;

    UiRunner(DelayedRunner d_par) {
        d = d_par;
    }

    public void run() {
        String url = d.c.host.browser.getCurrentUrl();
        d.c.runAction(url, d.action);
    }
}

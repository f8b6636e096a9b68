/*
 * Scrolls the browser page to the paragraph that text-to-speech is starting to read. Each
 * broadcast first notifies the browser. For the starting-paragraph action, the paragraph id from
 * the extras is passed to the current tab's page through JavaScript, but only when that tab is the
 * one being read aloud.
 */
package ixnotec.best.browser.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.BrowserTab;

public class ParagraphReceiver extends BroadcastReceiver {
    private final Browser browser;

    public ParagraphReceiver(Browser browser) {
        super();
        this.browser = browser;
    }

    @Override
    public void onReceive(Context context, Intent broadcastIntent) {
        String action = broadcastIntent.getAction();

        Log.d("TTSLISTENER", "Received intent");

        // Runs for every received intent, before the action is checked, so the browser hears about
        // any broadcast this receiver is registered for.
        browser.onTextToSpeechBroadcast();

        if ("ixnotec.best.browser.services.starting_paragraph".equals(action)) {
            // A missing id extra yields 0, which is still sent on to the page as paragraph 0.
            int paragraphId = broadcastIntent.getIntExtra("ixnotec.best.browser.services.starting_paragraph_id", 0);
            Log.d("TTSLISTENER", "Received paragraph ID " + paragraphId);
            BrowserTab currentTab = browser.getCurrentTab();

            // only scroll when the tab being read aloud is the current one
            if (currentTab != null && currentTab.getTabId() == browser.textToSpeechTabId.intValue()) {
                Log.d("TTSLISTENER", "SCROLLING TO fpSelectableBtnMask_" + paragraphId);
                // The id is concatenated into a call to the page's document.fpScrollToViewEl with
                // true as the second argument; no result callback is given, so whatever the script
                // returns is ignored.
                currentTab.getWebView().evaluateJavascript("document.fpScrollToViewEl(" + paragraphId + ", true);", null);
            }

        }
    }
}

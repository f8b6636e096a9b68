/*
 * Receives calls from page JavaScript through the @JavascriptInterface methods and routes them to
 * the owning BrowserTab and its browser. The WebView calls these methods on its own background
 * thread, so several of them post view work through runOnUiThread. Others only store values
 * (inspectedItem, selectedMimeType, touch coordinates, lastScrollTime, speedReadItems) for other
 * code to read. Tap-to-style results use a handshake: awaitingTapResults must be true before the
 * page reports, and the first of notifyTappedElements or notifyTappedElementsFailed clears it.
 * Open Graph metadata arrives as JSON in setOgMeta and is read back through getOgMeta.
 */
package ixnotec.best.browser;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;

import ixnotec.best.browser.services.ParagraphReceiver;
import ixnotec.best.browser.services.TextToSpeechMediaControllerService;
import ixnotec.best.browser.util.DownloadHandler;
import ixnotec.best.browser.util.WebPageHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageScriptBridge {
    public boolean ttsActive = false;
    public boolean awaitingTapResults = false; // prevent double tap crash
    private JSONObject ogMeta;
    public BrowserTab tab;
    public String inspectedItem;
    /** False from the start of a page load until its meta is read again. */
    public boolean ready = false;
    public String selectedMimeType;
    public ArrayList<SpeedReadItem> speedReadItems;
    /**
     * Epoch milliseconds of the page's last child-element scroll; 0 until the page reports one.
     */
    public Long lastScrollTime;

    public PageScriptBridge(BrowserTab tab) {
        this.speedReadItems = new ArrayList<>();
        this.lastScrollTime = Long.valueOf(0);
        this.tab = tab;
        inspectedItem = "";
    }

    /**
     * Returns null for a null key, a missing key, no metadata, or a JSONException. Present values
     * are cast to String.
     */
    public String getOgMeta(String key) {
        try {
            if (ogMeta == null || key == null) {
                return null;
            } else if (ogMeta.has(key)) {
                return (String) ogMeta.get(key);
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    @JavascriptInterface
    public void cancelTextToSpeech() {
        tab.browser.showSnackbar(tab.browser.getString(R.string.page_could_not_be_read_or_no_text_found), null);
        tab.listenMode.cancel();
    }

    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data, String mimeType, String filename) {
        // Only the last path segment is kept, so "a/b/c.png" becomes "c.png"; a null filename
        // stays null.
        String name = filename == null ? null : new File(filename).getName();
        DownloadHandler.saveBase64Data(tab.browser, base64Data, mimeType, name);
    }

    @JavascriptInterface
    public void notifyTappedElements(String elements) {
        if (!awaitingTapResults) {
            return;
        }
        awaitingTapResults = false;
        // A fresh list replaces earlier rules. If parsing fails partway, the elements read before
        // the failure stay and the style editor still opens.
        tab.layerCssRules = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(elements);
            for (int i = 0; i < json.length(); i++) {
                // Each array element becomes its string form, so a JSON object is stored as its
                // JSON text.
                String element = "" + json.get(i).toString();
                tab.layerCssRules.add(element);
            }
        } catch (JSONException e) {
            Log.e("FPBROWSER", "UNABLE TO PARSE notifyTappedElements: " + elements);
        }
        tab.browser.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tab.styleEditor.show();
            }
        });
    }

    @JavascriptInterface
    public void notifyTappedElementsFailed() {
        if (!awaitingTapResults) {
            return;
        }
        awaitingTapResults = false;
        tab.browser.showSnackbar(tab.browser.getString(R.string.unable_to_detect_content_that_will_style_reliably), null);
    }

    @JavascriptInterface
    public void onUrlChange(String newUrl) {
    }

    /**
     * Any parse failure, including null input, clears ogMeta so metadata from an earlier page is
     * not kept.
     */
    @JavascriptInterface
    public void setOgMeta(String json) {
        try {
            ogMeta = new JSONObject(json);
        } catch (Exception e) {
            ogMeta = null;
        }
    }

    @JavascriptInterface
    public void setSelectedItemButDontUpdateInspectionWindow(String description, String innerText) {
        inspectedItem = innerText;
    }

    @JavascriptInterface
    public void setSelectedItemMimeType(String mimeType) {
        selectedMimeType = mimeType;
    }

    /**
     * Replaces the list with one SpeedReadItem per non-blank word. Example: "h1_=_Hello
     * world|^|p_=_Foo" splits into two groups, then into tag and words at the first "_=_" only,
     * giving three items. A group without "_=_" is skipped. An empty token from leading whitespace
     * fails the trim check and adds nothing.
     */
    @JavascriptInterface
    public void setSpeedReadContent(String text) {
        speedReadItems.clear();
        // groups are separated by |^| and hold "tag_=_words"
        String[] groups = text.split("\\|\\^\\|");
        for (int j = 0; j < groups.length; j++) {
            String[] tw = groups[j].split("_\\=_", 2);
            if (tw.length == 2) {
                String[] words = tw[1].split("\\s+");
                for (String word : words) {
                    if (word.trim().length() > 0) {
                        speedReadItems.add(new SpeedReadItem());
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public void siteUsesPrebid() {
        tab.browser.runOnUiThread(new Runnable() {
            public void run() {
                // Forces the body to scroll again; the style is injected under the name
                // fpPrebidBlocker.
                WebPageHelper.injectStyle(tab.getWebView(), "body{overflow:auto!important}", "fpPrebidBlocker");
            }
        });
    }

    @JavascriptInterface
    public void speakContent(final String params) {
        // Any running speech is stopped on the bridge thread before the UI work is posted.
        tab.browser.stopTextToSpeech();
        tab.browser.runOnUiThread(new Runnable() {
            public void run() {
                tab.browser.showTextToSpeechControls();
                tab.browser.textToSpeechTabId = tab.getTabId();
                // The paragraph receiver is created and registered only once and then reused by
                // later calls.
                if (tab.browser.paragraphReceiver == null) {
                    tab.browser.paragraphReceiver = new ParagraphReceiver(tab.browser);
                    tab.browser.registerReceiver(tab.browser.paragraphReceiver, new IntentFilter("ixnotec.best.browser.services.starting_paragraph"));
                }
                ttsActive = false;
                tab.listenMode.start();
                Intent intent = new Intent(tab.browser, TextToSpeechMediaControllerService.class);
                Bundle bundle = new Bundle();
                bundle.putString("nodesAsJsonString", params);
                bundle.putString("pageAddress", tab.getTabUrl("getOnlineUrl"));
                bundle.putString("pageTitle", tab.getTitle());
                intent.putExtras(bundle);
                intent.setAction("serviceStart");
                // The service gets the page's node JSON, its online URL and its title, and is
                // started as a foreground service with the action "serviceStart".
                ContextCompat.startForegroundService(tab.browser, intent);
            }
        });
    }

    @JavascriptInterface
    public void updateLastClientTouchCoords(String left, String top) {
        Log.d("FPSELECTION", "Received " + left + " , " + top);
        // Stored as the strings the page sent; they are not parsed here.
        tab.lastTouchX = left;
        tab.lastTouchY = top;
    }

    @JavascriptInterface
    public void updateTimeChildElementLastScrolled() {
        lastScrollTime = System.currentTimeMillis();
    }
}

/*
 * Robolectric tests of the main activity's browsing: the address bar, links from other apps, load
 * feedback, certificate and load errors, request blocking, links handed to apps, the Back key,
 * per-site and global page settings, the location prompt, the file chooser, toolbar swipes, power
 * saving and error logging. The test WebView never loads anything. Each test therefore calls the
 * app's WebViewClient and WebChromeClient callbacks by hand, in the order a real load fires them.
 * It then checks the shadow WebView, dialogs, started activities and settings. Every test calls
 * start() first and idle() after actions whose effects are posted to the main looper.
 */
package ixnotec.best.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.util.DownloadHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public class BrowseTest extends BrowserTestBase {

    /**
     * Builds a fixed GET request with no redirect and no headers; only the frame and the gesture
     * vary. It is static and package-visible so MediaAndProfilesTest builds its requests the same
     * way.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private void type(String text) {
        browser.addressBar.setText(text);
        // Sends the keyboard's Go action, as pressing Enter would, then idles so the load the app
        // posts has run before the caller asserts.
        browser.addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    private static String read(WebResourceResponse response) throws Exception {
        InputStream in = response.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole body. An empty body decodes to "", which is what the blocked-request
        // check expects.
        in.transferTo(out);
        return new String(out.toByteArray(), StandardCharsets.UTF_16);
    }

    /**
     * After a launcher start there is one tab on the start page, with both clients, the page
     * bridge named "fpandroid" and the gesture detector in place.
     */
    @Test
    public void startsWithAddressBarBottomBarAndOneTab() {
        start();
        assertEquals(View.VISIBLE, browser.addressBar.getVisibility());
        assertEquals(View.VISIBLE, browser.getBottomBar().getVisibility());
        assertEquals(1, browser.tabManager.getTabCount());
        assertTrue(web().getWebViewClient() instanceof BrowserWebViewClient);
        assertTrue(web().getWebChromeClient() instanceof BrowserChromeClient);
        assertTrue(web().getJavascriptInterface("fpandroid") instanceof PageScriptBridge);
        assertNotNull(tab().webView.gestureDetector);
        assertTrue(browser.isStartPageShown());
    }

    @Test
    public void typedAddressLoadsWordsSearchAndEmptyDoesNothing() {
        start();
        // Empty input must not load anything, so no address has been loaded yet.
        type("");
        assertNull(web().getLastLoadedUrl());
        // Focus is given back so the test can see the bar release it after the next load.
        browser.addressBar.requestFocus();
        type("example.com/news");
        assertEquals("https://example.com/news", web().getLastLoadedUrl());
        assertFalse(browser.isStartPageShown());
        assertFalse(browser.addressBar.hasFocus());
        // The space makes isUrl false, so the words go to the default search engine, form-encoded
        // with "+". The same tab is reused.
        type("fresh bread");
        assertEquals("https://duckduckgo.com/?q=fresh+bread", web().getLastLoadedUrl());
        assertEquals(1, browser.tabManager.getTabCount());
    }

    @Test
    public void linkFromAnotherAppOpensOnStartAndLater() {
        // A VIEW intent at launch loads its link at once and marks the tab's entry as coming from
        // another app.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")));
        assertEquals("https://example.org/a", web().getLastLoadedUrl());
        assertEquals("externalApp", tab().getEntry().source);
        assertFalse(browser.isStartPageShown());
        // A later link arrives through onNewIntent while the activity runs. The test expects three
        // tabs after the two links.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.net/b")));
        idle();
        assertEquals("https://example.net/b", web().getLastLoadedUrl());
        assertFalse(browser.isStartPageShown());
        assertEquals(3, browser.tabManager.getTabCount());
    }

    @Test
    public void pageLoadShowsProgressAddressTitleAndHistory() {
        start();
        type("http://example.com/page");
        BrowserWebViewClient client = tab().getWebViewClient();
        // Robolectric's WebView fires no callbacks, so the start, title, history update and finish
        // of the load are called here in a real load's order.
        client.onPageStarted(tab().webView, "http://example.com/page", null);
        assertEquals(View.VISIBLE, browser.progressBar.getVisibility());
        assertEquals("stop", client.reloadAction);
        assertEquals("example.com/page", browser.addressBar.getText().toString());
        assertEquals(0xFFD32F2F, browser.addressBar.getCurrentTextColor());
        tab().getChromeClient().onReceivedTitle(tab().webView, "Example page");
        client.doUpdateVisitedHistory(tab().webView, "http://example.com/page", false);
        client.onPageFinished(tab().webView, "http://example.com/page");
        assertEquals(View.GONE, browser.progressBar.getVisibility());
        // reloadAction is "stop" during the load and "refresh" after it.
        assertEquals("refresh", client.reloadAction);
        assertEquals("Example page", tab().getEntry().title);
        // The query's result is expected to hold one row more than the single matching visit.
        assertEquals(1, ixnotec.best.browser.db.BrowsingHistoryDao.queryHistory(browser.database, browser, "example", 0, null).size() - 1);
    }

    @Test
    public void sslErrorAsksAndLoadErrorShowsThePage() {
        start();
        type("https://bad.example/");
        BrowserWebViewClient client = tab().getWebViewClient();
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), "https://bad.example/");
        // An untrusted certificate opens a dialog whose positive button lets the user go on.
        client.onReceivedSslError(tab().webView, null, error);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
        // A failed main-frame request replaces the document through document.open and
        // document.write with an error page. The page shows the error's description and the
        // localized title.
        client.onReceivedError(tab().webView, request("https://bad.example/", true, false), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        String script = web().getLastEvaluatedJavascript();
        assertTrue(script.startsWith("document.open();document.write("));
        assertTrue(script.contains("net::ERR_NAME_NOT_RESOLVED"));
        assertTrue(script.contains(browser.getString(R.string.page_error_title)));
    }

    @Test
    public void adsTrackersCookieWarningsAndThirdPartiesAreBlocked() throws Exception {
        start();
        BrowserWebViewClient client = tab().getWebViewClient();
        WebView view = tab().webView;
        // Null lets the WebView load the request itself, as it does for an ordinary CDN script.
        assertNull(client.shouldInterceptRequest(view, request("https://cdn.example.com/app.js", false, false)));
        // An ad host gets an empty substitute response.
        assertEquals("", read(client.shouldInterceptRequest(view, request("https://www.doubleclick.net/ad.js", false, false))));
        // A tracker path and a cookie-notice script are also answered by the client instead of
        // being loaded.
        assertNotNull(client.shouldInterceptRequest(view, request("https://www.facebook.com/tr/?id=1", false, false)));
        assertNotNull(client.shouldInterceptRequest(view, request("https://consent.trustarc.com/notice.js", false, false)));
        // The strictest privacy level turns on third-party blocking. Requests are judged against
        // the site of the last main-frame navigation.
        PreferenceManager.getDefaultSharedPreferences(browser).edit().putString("privacyModeLevel", "extreme").commit();
        client.shouldOverrideUrlLoading(view, request("https://news.example.com/", true, true));
        // A subdomain of the page's site counts as first party; an unrelated host is blocked.
        assertNull(client.shouldInterceptRequest(view, request("https://img.news.example.com/a.png", false, false)));
        assertNotNull(client.shouldInterceptRequest(view, request("https://cdn.elsewhere.example/a.png", false, false)));
        // A subframe navigation does not change the first-party site, so images from the news site
        // still pass.
        client.shouldOverrideUrlLoading(view, request("https://frame.elsewhere.example/", false, true));
        assertNull(client.shouldInterceptRequest(view, request("https://img.news.example.com/b.png", false, false)));
        // At this level a plain http page is refused. The navigation is consumed and a notice is
        // loaded as data instead.
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://plain.example/", true, true)));
        assertTrue(shadowOf(tab().webView).getLastLoadDataWithBaseURL().data.contains(browser.getString(R.string.this_address_was_blocked_due_to_privacy_settings)));
    }

    @Test
    public void phoneLinksGoToAppsAndIntentsFallBack() {
        start();
        BrowserWebViewClient client = tab().getWebViewClient();
        // A tel: link without a user gesture is consumed but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(tab().webView, request("tel:5551234", true, false)));
        assertNull(shadowOf(browser).getNextStartedActivity());
        // With a gesture, the link is handed to an app as a VIEW of the same address.
        assertTrue(client.shouldOverrideUrlLoading(tab().webView, request("tel:5551234", true, true)));
        assertEquals(Uri.parse("tel:5551234"), shadowOf(browser).getNextStartedActivity().getData());
        // No app is installed for this intent's package, so the tab loads the decoded
        // S.browser_fallback_url.
        String intentUrl = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscanner;end";
        client.shouldOverrideUrlLoading(tab().webView, request(intentUrl, true, true));
        assertEquals("https://example.com/scanner", web().getLastLoadedUrl());
    }

    @Test
    public void backGoesBackThenLeaves() {
        start();
        type("example.com");
        // With history, Back goes back once and keeps the activity.
        web().setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(browser.isFinishing());
        // Without history, Back closes the activity.
        web().setCanGoBack(false);
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void pageSettingsComeFromSettingsAndTheSite() {
        // The preferences are written before start so they are read when the activity is created.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("textZoom", "125").putString("imageLoadPolicy", "never").commit();
        start();
        // The per-site record for the address is created, set to desktop mode and saved, so it
        // applies on top of the global settings.
        Bookmark site = BookmarkDao.getForUrl("https://wide.example/", true, browser);
        site.desktopMode = 1;
        BookmarkDao.save(site, browser.database);
        type("https://wide.example/");
        tab().getWebViewClient().onPageStarted(tab().webView, "https://wide.example/", null);
        // Desktop mode shows as a user agent containing "X11"; zoom and image loading come from
        // the global preferences.
        assertTrue(tab().webView.getSettings().getUserAgentString().contains("X11"));
        assertEquals(125, tab().webView.getSettings().getTextZoom());
        assertFalse(tab().webView.getSettings().getLoadsImagesAutomatically());
        // After the load, a viewport script that allows zooming runs in the page.
        tab().getWebViewClient().onPageFinished(tab().webView, "https://wide.example/");
        assertTrue(web().getLastEvaluatedJavascript().contains("user-scalable=yes"));
    }

    @Test
    public void desktopModeFromSettingsHoldsInOpenAndNewTabs() {
        start();
        open("https://one.example/");
        // A global desktop setting changed while the app runs takes effect after pause and resume,
        // when the activity rereads its settings.
        PreferenceManager.getDefaultSharedPreferences(browser).edit().putBoolean("desktopMode", true).commit();
        controller.pause().resume();
        tab().getWebViewClient().onPageStarted(tab().webView, "https://one.example/", null);
        assertTrue(tab().webView.getSettings().getUserAgentString().contains("X11"));
        // A new tab opened after that also starts in desktop mode.
        browser.openUrl("https://two.example/", true, "addressBar", true);
        idle();
        assertTrue(tab().webView.getSettings().getUserAgentString().contains("X11"));
    }

    @Test
    public void locationChoiceIsRememberedForTheSite() {
        start();
        // The app already holds the location permission, so the request goes straight to the site
        // prompt.
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final Boolean[] allowed = new Boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;
        tab().getChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example/", callback);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Denying in the dialog answers the page's callback with false.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(allowed[0]);
        allowed[0] = null;
        // A second request from the same origin is answered at once from the stored choice,
        // without a dialog.
        tab().getChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example/", callback);
        assertFalse(allowed[0]);
        // The choice is kept on the site's record, looked up by host, as gpsAllowed 0.
        assertEquals(Integer.valueOf(0), BookmarkDao.getForUrl("maps.example", false, browser).gpsAllowed);
    }

    @Test
    public void fileChooserGetsThePickedFile() {
        start();
        final Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        // Returning true means the app handles the chooser and answers the callback later.
        assertTrue(tab().getChromeClient().onShowFileChooser(tab().webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The picked content address comes back through the activity result and reaches the page's
        // callback.
        shadowOf(browser).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), picked[0][0]);
    }

    @Test
    public void swipesHideAndShowTheToolbar() {
        start();
        type("example.com");
        SwipeGestureListener swipe = new SwipeGestureListener(tab());
        long now = SystemClock.uptimeMillis();
        // The flag is cleared so the upward fling is allowed to hide the toolbar.
        tab().isScrolledToTop = false;
        // An upward fling, y from 800 to 200 at velocity -5000, hides the toolbar. The opposite
        // fling below shows it again.
        swipe.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 800, 0), MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 200, 0), 0, -5000);
        assertEquals(View.GONE, browser.getToolbarView().getVisibility());
        swipe.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0), MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 800, 0), 0, 5000);
        assertEquals(View.VISIBLE, browser.getToolbarView().getVisibility());
    }

    @Test
    public void lowBatteryTurnsOnPowerSaving() {
        start();
        // At battery level 50, power saving stays at 0.
        browser.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50));
        idle();
        assertEquals(0, browser.settings.getPowerSavingMode());
        // At level 10, power saving becomes mode 2, history mode is expected to be 0, and a toast
        // announces the change.
        browser.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10));
        idle();
        assertEquals(2, browser.settings.getPowerSavingMode());
        assertEquals(0, browser.settings.getHistoryMode());
        assertEquals(browser.getString(R.string.entering_power_saving_mode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorsAreLoggedToTheErrorLog() {
        start();
        // The exception's message must end up in the private file "error_log".
        Browser.logException(new IllegalStateException("broken tab"), browser);
        assertTrue(DownloadHandler.readPrivateFile("error_log", browser).contains("broken tab"));
    }
}

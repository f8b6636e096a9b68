/*
 * Adapts one browser tab's WebView to the app's settings and decides, for every navigation and
 * sub-resource request, whether to load it, block it with a generated error page or blank
 * response, start a download, or hand it to another app. The constructor configures WebSettings
 * once. onPageStarted, onPageCommitVisible and onPageFinished then re-read per-address bookmark
 * settings, inject scripts, and drive the address bar, security indicator and progress button.
 * resolveUrlAction holds all request policy and returns one of the RETURN_ codes, which
 * shouldInterceptRequest and both shouldOverrideUrlLoading overloads turn into WebView responses.
 * Static fields carry the zoom policy and a one-shot pending navigation shared by every instance.
 */
package ixnotec.best.browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BrowserDatabaseHelper;
import ixnotec.best.browser.db.BrowsingHistoryDao;
import ixnotec.best.browser.db.CookieStoreDao;
import ixnotec.best.browser.util.DownloadHandler;
import ixnotec.best.browser.util.StreamUtils;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.TimeUtils;
import ixnotec.best.browser.util.UrlUtils;
import ixnotec.best.browser.util.WebPageHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Each instance is bound to one BrowserViews tab for its lifetime. It is also the StringCallback
 * that browsingProfile calls from doUpdateVisitedHistory, so that cookies for a visited address
 * get stored.
 */
public class BrowserWebViewClient extends WebViewClient implements BrowsingProfile.StringCallback {
    /**
     * Result codes of resolveUrlAction. Only RETURN_ALLOW_NORMAL lets a request proceed untouched;
     * every other code either cancels a navigation or replaces a response. RETURN_NO_ACTION marks
     * a null address or a host that could not be normalized.
     */
    private static final int RETURN_NO_ACTION = 99;
    private static final int RETURN_ALLOW_NORMAL = 0;
    private static final int RETURN_ALLOW_NORMAL_AND_SKIP_RESPONSE = 1;
    private static final int RETURN_NEED_TO_BLOCK = 2;
    private static final int RETURN_NEED_TO_BLOCK_NO_ERROR = 3;
    private static final int RETURN_SUPPRESS_NO_ERROR = 4;
    private static final int RETURN_SUPPRESS_WITH_ERROR = 5;
    private static final int RETURN_SUPPRESS_WITH_ERROR_UNABLE_TO_OPEN = 6;
    /**
     * Holds whether third-party cookies are blocked. The constructor passes its negation to
     * CookieManager, so true here means the WebView refuses them.
     */
    private final boolean thirdPartyCookies;
    private BrowserViews tab;
    /**
     * Static, so the value read by the most recently constructed client governs viewport rewriting
     * in injectViewportScripts for every tab.
     */
    private static boolean allowZoom = true;

    /**
     * Bookmark matching the page being loaded, looked up in onPageStarted. It is null when the
     * address has no bookmark, and is then passed as null to the settings lookups.
     */
    private Bookmark bookmark;
    /**
     * Normalized, lowercased hosts that raised an SSL error in this tab. updateSecurityIndicator
     * shows the insecure indicator for them for as long as this client lives, whichever dialog
     * button was pressed.
     */
    private ArrayList<String> blockedHosts = new ArrayList<>();
    /**
     * Lazily created empty stream, reused by every blankResponse call.
     */
    private static InputStream errorPageStream = null;
    /**
     * Last address seen for a main-frame request. The extreme privacy level compares sub-resource
     * hosts against it, and the ad-block branch checks its prefix.
     */
    private String lastNavigatedUrl;
    /**
     * Set after the user stops a load. While it is true, updateProgress ignores every call, so
     * late progress callbacks cannot turn the button back to stop. onPageStarted clears it.
     */
    private boolean progressDone = false;
    /**
     * Host stored by setLastHost; when a finished page has the same host, onPageFinished injects
     * the language picker.
     */
    private String lastHost;
    public boolean gdprMode = false;
    /**
     * Either "refresh" or "stop". updateProgress keeps it in step with the loading state, and
     * refreshOrStop reads it to decide what the shared button does.
     */
    public String reloadAction = "refresh";

    /**
     * Default address text colour from the theme, restored by showNormalIndicator.
     */
    public int addressColour = Color.WHITE;
    /**
     * Current user-agent mode. setDesktopMode rewrites the user agent only when the requested mode
     * differs from this value or the call is forced.
     */
    private boolean desktopMode = false;

    /**
     * True while a delayed body-width update from onScaleChanged is queued; further scale events
     * are dropped until it runs.
     */
    private boolean zoomPending = false;
    private boolean firstScaleEvent = true;
    /**
     * Scale at which the body width was last applied. onScaleChanged ignores changes of 0.01 or
     * less from it.
     */
    private float lastScaleValue=0;

    /**
     * One-shot request set by setPendingNavigation. When the tab with pendingTabId finishes
     * loading pendingUrl, onPageFinished focuses the page's search field and types pendingQuery.
     * Being static, only the latest request survives, and whichever tab's client matches consumes
     * it.
     */
    private static Integer pendingTabId;
    private static String pendingUrl;
    private static String pendingQuery;
    private static boolean scrollToBottomOnClick=false;
    public static boolean pendingWindowOpen = false;

    /**
     * Addresses whose page start must not clear the tab's Open Graph metadata, reload-on-resume
     * flag and thumbnail flag; onPageStarted checks this list.
     */
    public static ArrayList<String> skipResetUrls = new ArrayList<>();

    /**
     * Registered on the WebView in the constructor. It passes every download to DownloadHandler
     * except oversized blob addresses.
     */
    protected DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Browser browser = tab.getBrowser();

            // Blob addresses with a declared length above 100,000,000 bytes are refused with a
            // snackbar. A length of exactly 100,000,000 still passes, and other schemes have no
            // size limit here.
            if(url.startsWith("blob:") && contentLength > 100000000){
                browser.showSnackbar("Blocking download as the website is trying to serve such a large file in a way that could cause your phone to run out of memory", null);
                return;
            }

            DownloadHandler.startDownload(url, userAgent, contentDisposition, mimeType, contentLength, browser);
        }
    };

    /**
     * Applies the global settings to the tab's WebView once. allowPopups sets both multiple-window
     * support and automatic window opening from script.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public BrowserWebViewClient(BrowserViews tab, boolean allowPopups) {
        this.tab = tab;

        WebSettings settings = tab.getWebView().getSettings();

        gdprMode = tab.getBrowser().settings.isGdprBlockEnabled(null);
        thirdPartyCookies = tab.getBrowser().settings.isThirdPartyBlocked();
        int textSize = tab.getBrowser().settings.getTextZoom();
        // setAcceptThirdPartyCookies takes an accept flag, hence the negation of the blocked
        // setting.
        CookieManager.getInstance().setAcceptThirdPartyCookies(tab.getWebView(), thirdPartyCookies==false);
        tab.getWebView().setDownloadListener(downloadListener);
        // Forced with a null address, so the user agent is always written at construction and no
        // mobile-to-desktop redirect can happen before a page exists.
        setDesktopMode(tab.getBrowser().settings.isDesktopModeEnabled(null),true, null);

        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setTextZoom(textSize);
        allowZoom = tab.getBrowser().settings.isZoomAllowed();
        settings.setMinimumFontSize(tab.getBrowser().settings.getMinimumFontSize());

        int api = Build.VERSION.SDK_INT;

        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(tab.getBrowser().getFilesDir().getPath());

        settings.setSupportMultipleWindows(allowPopups);
        settings.setJavaScriptCanOpenWindowsAutomatically(allowPopups);

        // setSafeBrowsingEnabled exists only from API 26, so older devices keep the WebView
        // default.
        if(api>=26){
            settings.setSafeBrowsingEnabled(true);
        }

        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setDatabaseEnabled(true);

        // A wide viewport together with overview mode lays pages out at their declared viewport
        // width and shows them zoomed out to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Images follow the policy at construction. onPageStarted calls applyImagePolicy again, so
        // a Wi-Fi change takes effect on the next page.
        applyImagePolicy();

        addressColour = ThemeUtils.getColorFromAttr(R.attr.addressTextColour,tab.getBrowser());
    }

    /**
     * Maps the image policy string to setLoadsImagesAutomatically. "onlyOnWiFi" samples isOnWifi
     * at call time, and any unknown value loads images as "always" does.
     */
    private void applyImagePolicy(){
        WebSettings settings = tab.getWebView().getSettings();
        String policy = tab.getBrowser().settings.getImageLoadPolicy();
        switch(policy){
            case "always": settings.setLoadsImagesAutomatically(true); break;
            case "never": settings.setLoadsImagesAutomatically(false); break;
            case "onlyOnWiFi":
                settings.setLoadsImagesAutomatically(tab.getBrowser().isOnWifi()); break;
            default:
                settings.setLoadsImagesAutomatically(true);
        }
    }

    /**
     * Closes this tab when it was opened from another tab and the WebView has no back history, so
     * handing an address to an external app leaves no blank tab behind. If the index lookup throws
     * IndexOutOfBoundsException, the tab is left open.
     */
    private void closeEmptyOtherTab(WebView view){
        int tabIndex = tab.getBrowser().tabManager.indexOfTab(tab.getTabState().getEntry().id);
        try {
            TabEntry entry = tab.getBrowser().tabManager.getTabEntry(tabIndex);
            boolean hasHistory = view.canGoBack();
            if (entry != null && entry.source.equals("otherTab") && !hasHistory){
                tab.getBrowser().closeTab(tabIndex, false, true, false);
            }
        }catch(IndexOutOfBoundsException e){

        }
    }

    /**
     * Empty text/html body returned in place of blocked sub-resources.
     */
    private static WebResourceResponse blankResponse(){
        if(errorPageStream==null) {
            errorPageStream = StreamUtils.toStream("");
        }
        return new WebResourceResponse("text/html", StandardCharsets.UTF_16.toString(), errorPageStream);
    }

    /**
     * Wraps the filled error template as a text/html response. blockReason goes into the page
     * address slot, and the error message slot stays empty.
     */
    private static WebResourceResponse errorResponse(String errorTitle, String errorDescription, String blockReason, Context context){
        InputStream data = StreamUtils.toStream(buildErrorPage(errorTitle, errorDescription, "", context, blockReason));
        return new WebResourceResponse("text/html", StandardCharsets.UTF_16.toString(), data);
    }

    /**
     * Runs in the page. If localStorage holds the fixed test key, it calls siteUsesPrebid on the
     * JavaScript interface named fpandroid. The try block keeps pages that deny localStorage
     * access from raising a script error.
     */
    private void checkPrebidCookie(){
        tab.getWebView().evaluateJavascript("try{\n" +
                "\tif(localStorage.getItem(\"prebid.cookieTest\")!=null){\n" +
                "\t\tfpandroid.siteUsesPrebid();\n" +
                "\t}\n" +
                "}catch(e){}",null);
    }

    /**
     * Returns one of two fixed user-agent strings, desktop or mobile, chosen only by desktopMode.
     */
    public static String userAgentFor(WebSettings settings, boolean desktopMode){
        if(desktopMode) {
            return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.141 Safari/537.36";
        }else{
            return "Mozilla/5.0 (Linux; Android 10; Android SDK built for x86) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.141 Mobile Safari/537.36";
        }
    }

    /**
     * Reads the asset template line by line, joining lines without separators, and fills the four
     * placeholders with HTML-escaped values. A read failure yields a one-line fallback text that
     * has no placeholders. The last replace escapes every single quote because showErrorPage
     * embeds the result in a single-quoted JavaScript string; for example it's becomes it\'s.
     */
    private static String buildErrorPage(String errorTitle, String errorDescription, String errorMessage, Context context, String blockedUrl){
        String errorPage="";
        try {
            InputStream inputStream = context.getAssets().open("pageloaderror.html");
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            r.close();
            errorPage = total.toString();
        }catch(IOException exc){
            errorPage = "Page unavailable #572952 - Harborlight";
        }
        // A null address is shown as "unspecified". Below API 21 the address slot is left empty.
        if(blockedUrl == null){
            blockedUrl = "unspecified";
        }
        return errorPage.replace("{{pageaddress}}",(Build.VERSION.SDK_INT>=21)?Html.escapeHtml(blockedUrl):"")
                .replace("{{pageerror}}",Html.escapeHtml(errorMessage)).replace("{{pageerrortitle}}",Html.escapeHtml(errorTitle)).replace("{{pageerrordescription}}",Html.escapeHtml(errorDescription))
                .replace("'", "\\'");
    }

    /**
     * Treats a request as user-driven in any of four cases: it carries a gesture; a main window
     * saw an interaction less than 1000 ms ago (absolute difference, so 999 ms passes and 1000
     * does not); a previous window's browser state reports a recent gesture; or the WebView
     * reports isLoadedRecently. A null request skips the first test, which the legacy
     * shouldOverrideUrlLoading relies on.
     */
    private boolean isUserInitiated(WebResourceRequest request){
        if(request!=null && request.hasGesture()){
            //clicked a button or link
            return true;
        }else if(!tab.isPreviousWindow() && Math.abs(tab.getBrowser().browserState.lastInteractionTime - TimeUtils.now())<1000){
            return true;
        }else if(tab.isPreviousWindow() && tab.getBrowser().browserState.hasRecentGesture()){
            return true;
        }else if(tab.getWebView().isLoadedRecently()){
            return true;
        }
        return false;
    }

    /**
     * Stores a single pending navigation for onPageFinished. A later call replaces an earlier one
     * that has not yet been consumed.
     */
    public static void setPendingNavigation(int tabId, String baseUrl, String query, boolean scrollToBottomAfterClick){
        pendingTabId = tabId;
        pendingUrl = baseUrl;
        pendingQuery = query;
        scrollToBottomOnClick = scrollToBottomAfterClick;
    }

    /**
     * Central request policy shared by shouldInterceptRequest and both shouldOverrideUrlLoading
     * overloads. Checks run in a fixed order and the first match returns: the app-launch guard,
     * extreme-privacy rules, consent and tracker blocking, sub-resource allowance, then for main
     * frames downloads, recent app loads and external app intents. Any exception ends in
     * RETURN_ALLOW_NORMAL, so a failure here never blocks a page.
     */
    private int resolveUrlAction(WebView webView, final String originalUrl, boolean isMainFrame, boolean hasGesture, String host){
        String url = originalUrl;
        String cleanHost = host;
        // Recorded before the null check, so even a null main-frame address replaces the domain
        // that later sub-resource checks compare against.
        if(isMainFrame){
            lastNavigatedUrl = url;
        }
        if(originalUrl==null){
            return RETURN_NO_ACTION;
        }
        try {
            if(host==null){
                cleanHost = UrlUtils.normalizeUrl(url, true, true, false);
            }else if(host.startsWith("www.")){cleanHost = host.substring(4);}
            if(cleanHost==null){
                return RETURN_NO_ACTION;
            }
            // data:, http: and https: count as ordinary web addresses. Any other scheme, such as
            // intent: or tel:, is refused with an error unless hasGesture says the user triggered
            // it.
            boolean isHttp = url.startsWith("http://");
            boolean isHttps = url.startsWith("https://");
            boolean isSpecialUrl = url.startsWith("data:") || isHttp || isHttps;
            if(isSpecialUrl==false && hasGesture==false){
                Log.d("FPAPPOPENING", "Blocking link due to unexpected gesture: "+url);
                return RETURN_SUPPRESS_WITH_ERROR;
            }
            // At the "extreme" privacy level, plain http is blocked everywhere, main frames
            // included.
            if (isHttp && tab.getBrowser().settings.getPrivacyLevel(true).equals("extreme")) {
                return RETURN_NEED_TO_BLOCK; //http not allowed, only https allowed
            }
            // Also at "extreme", a sub-resource host must end with the page's normalized domain.
            // With lastNavigatedUrl normalized to "example.com", "cdn.example.com" passes and
            // "cdn.other.net" is blocked. If either side fails to normalize, the check is skipped.
            if(isMainFrame==false && tab.getBrowser().settings.getPrivacyLevel(true).equals("extreme")){
                String cleanDomain = UrlUtils.normalizeUrl(lastNavigatedUrl, true, true, false);
                if(cleanHost!=null && cleanDomain!=null){
                    if(!cleanHost.endsWith(cleanDomain)){
                        return RETURN_NEED_TO_BLOCK;
                    }
                }
            }
            // In GDPR mode, sub-resources from a fixed list of consent-service address prefixes,
            // and any address ending in gdpr.js, are blocked without an error page.
            if(isMainFrame==false && gdprMode==true){
                if(url.startsWith("https://geolocation.onetrust.com") || url.startsWith("https://static.quantcast.mgr.consensu.org")
                        || url.startsWith("https://quantcast.mgr.consensu.org") || url.startsWith("https://c.evidon.com") || url.startsWith("https://consent.trustarc.com")){
                    return RETURN_NEED_TO_BLOCK_NO_ERROR;
                }
            }
            if(isMainFrame==false && gdprMode==true){
                if(url.endsWith("gdpr.js")){
                    return RETURN_NEED_TO_BLOCK_NO_ERROR;
                }
            }
            // From here on, sub-resources always get an allow code unless third-party blocking
            // matches one of two tracker address patterns. Ad blocking itself is not decided in
            // this method.
            if(isMainFrame==false){
                if(tab.getBrowser().settings.isThirdPartyBlocked()){
                    if(url.contains("facebook.com/tr/") || url.startsWith("https://ping.chartbeat.")){ //tracker
                        return RETURN_NEED_TO_BLOCK;
                    }
                }
                if(tab.getBrowser().settings.isAdBlockEnabled(bookmark)){
                    // One fixed pairing of a site prefix with an analytics host is allowed ahead
                    // of the host-list check.
                    if(lastNavigatedUrl!=null && lastNavigatedUrl.startsWith("https://www.dailymotion.com/") && url.contains("scorecardresearch.com")){
                        return RETURN_ALLOW_NORMAL;
                    }
                    // Hosts on getWhitelist(), or ending in a fixed suffix, get the skip-response
                    // code, which shouldInterceptRequest answers with a blank body.
                    if(tab.getBrowser().getWhitelist().contains(cleanHost)|| cleanHost.endsWith("smaato.net")){
                        return RETURN_ALLOW_NORMAL_AND_SKIP_RESPONSE;
                    }
                    return RETURN_ALLOW_NORMAL;
                }
                return RETURN_ALLOW_NORMAL;
            }
            // Only main frames reach this point. An address with a download extension goes to
            // DownloadHandler with no user agent, disposition, type or length, and the navigation
            // is cancelled without an error page.
            if (UrlUtils.isDownloadExtension(UrlUtils.getExtension(url))) {
                DownloadHandler.startDownload(url, null, null, null, 0, tab.getBrowser());
                return RETURN_SUPPRESS_NO_ERROR;
            }
            // A web address that the WebView reports as recently loaded by the app is never
            // offered to external apps.
            if (tab.getWebView().isLoadedRecently() && (isHttps || isHttp)) {
                Log.d("FPAPPOPENING", "Skipping launching app for address as url came from Harborlight: "+url);
                return RETURN_ALLOW_NORMAL;
            }
            boolean blockUnsupported;
            try {
                // tel: and tel-av: addresses count as launchable even when resolveActivity finds
                // nothing, because otherProtocol alone satisfies the launch condition below.
                boolean otherProtocol = url.startsWith("tel:") || url.startsWith("tel-av:");
                // URI_INTENT_SCHEME parses intent: addresses together with their extras; other
                // addresses become view intents. Parse errors land in the catch below and mark the
                // address unsupported.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if(intent==null) {
                    blockUnsupported = false;
                }else{
                    // Web content must not be able to target private components
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // MATCH_DEFAULT_ONLY limits resolution to activities that accept implicit
                    // intents.
                    ResolveInfo info = tab.getBrowser().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if(info != null || otherProtocol){
                        String packageName = "";
                        if(info!=null) {packageName=info.activityInfo.applicationInfo.packageName;}
                        // Compared against this app's own package, so links it handles itself stay
                        // inside the WebView.
                        boolean isOwnApp = "ixnotec.best.browser".equals(packageName);
                        boolean isSafeUrl = UrlUtils.isSafeIntentUrl(url);
                        boolean showAskDialog = tab.getBrowser().settings.shouldAskBeforeOpening();
                        // The address stays in the WebView when UrlUtils.isSafeIntentUrl accepts
                        // it and at least one of these holds: this app handles it, the
                        // ask-before-opening setting is off, or canOpenInBrowser finds no
                        // dedicated non-browser handler. canOpenInBrowser returns false for every
                        // non-http scheme, so with that setting on, such addresses go to the
                        // external activity.
                        if (isSafeUrl && (isOwnApp || !showAskDialog || canOpenInBrowser(tab.getBrowser(), intent))) {
                            return RETURN_ALLOW_NORMAL;
                        }
                        // Only main-window tabs may be closed here, and the tab is closed before
                        // the activity starts.
                        if(!tab.isPreviousWindow()){
                            closeEmptyOtherTab(webView);
                        }
                        // The extra carries the elapsed time as text under a fixed key.
                        intent.putExtra("viewIntentCameFromIxnotec", ""+TimeUtils.getElapsedTime());
                        // If startActivity throws, for example when no app handles a tel: address,
                        // the catch below marks the address unsupported.
                        tab.getBrowser().startActivity(intent);
                        return RETURN_SUPPRESS_NO_ERROR;
                    }
                    // When no activity resolves, the intent's browser_fallback_url extra is loaded
                    // instead if UrlUtils.isSafeIntentUrl accepts it, using loadUrlAndMark when
                    // the view is a CustomWebView.
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if(fallbackUrl!=null && !fallbackUrl.equals("") && UrlUtils.isSafeIntentUrl(fallbackUrl)) {
                        if(webView instanceof CustomWebView){
                            ((CustomWebView)webView).loadUrlAndMark(fallbackUrl);
                        }else {
                            webView.loadUrl(fallbackUrl);
                        }
                        return RETURN_ALLOW_NORMAL;
                    }
                    blockUnsupported = true;
                }
            }catch(Exception e){
                blockUnsupported = true;
            }

            if(blockUnsupported && isSpecialUrl==false) {
                if (url.length() > 20) {
                    url = url.substring(0, 20) + "...";
                }
                tab.getBrowser().showSnackbar(String.format(tab.getBrowser().getString(R.string.unable_to_open_url_xxxx), url), null);
                return RETURN_SUPPRESS_WITH_ERROR_UNABLE_TO_OPEN;
            }
            return RETURN_ALLOW_NORMAL;
        }catch(Exception e){
            // Errors in policy evaluation allow the load. For main frames, the toast is posted to
            // the UI thread because shouldInterceptRequest calls this method off that thread.
            Log.e("HARBORLIGHTERROR", "SUPPRESSED EXCEPTION PARSING URL: "+e.toString());
            Log.d("BROWSERBLOCKING", "Exception caught, skipping loading: "+url);
            if(isMainFrame){
                tab.getBrowser().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(tab.getBrowser(), "URL fault #4514623", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return RETURN_ALLOW_NORMAL;
        }
    }

    /**
     * Offline-page indicator: an icon on both sides of the title, tinted with the navigation bar
     * icon colour.
     */
    private void showOfflineIcon(){
        TextView view = tab.getTitleView();
        view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_offline_mode, 0, R.drawable.ic_offline_mode,0);
        ThemeUtils.tintCompoundDrawables(view, ThemeUtils.getColorFromAttr(R.attr.mainNavBarIconColour, tab.getBrowser()));
    }

    /**
     * Private-mode indicator: a mask icon on both sides and the private colour on the title text.
     * The icons are not tinted.
     */
    protected void showPrivateIcon(){
        tab.getTitleView().setTextColor(tab.getBrowser().getResources().getColor(R.color.privateModeIconColour));
        tab.getTitleView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_private_mode_mask,0,R.drawable.ic_private_mode_mask,0);
    }

    /**
     * Closes any open find-in-page bar before going back, then refreshes the button from the
     * WebView's own progress. With no back history, a main-window tab falls through to the
     * activity's back handling, while a previous window does nothing.
     */
    public void navigateBack(){
        if(tab.getWebView().canGoBack()){
            if(tab.getTabState()!=null && tab.getTabState().findInPage!=null){
                tab.getTabState().findInPage.closeFind();
            }
            tab.getWebView().goBack();
            updateProgress(null);
        }else{
            if(!tab.isPreviousWindow()){
                tab.getBrowser().onBackPressed();
                return;
            }
        }
    }

    /**
     * Drives the combined refresh/stop button. A WebView with no address yet reloads the tab's
     * cached address. A special offline address switches to its online bookmark address. Otherwise
     * reloadAction chooses between stopping and reloading.
     */
    public void refreshOrStop(){
        String currentUrl = tab.getWebView().getUrl();
        if(currentUrl==null || currentUrl.equals("")){
            try {
                String cacheUrl = tab.getBrowser().tabManager.getTabUrl(tab.getTabState().getTabIndex());
                if (cacheUrl != null) {
                    tab.getTabState().loadUrl(cacheUrl, true);
                    return;
                }
            }catch(IndexOutOfBoundsException e){
                Browser.logException(e, tab.getBrowser());
            }
        }
        // Offline copies are never reloaded in place; if no online address is found, the button
        // does nothing.
        if(UrlUtils.isSpecialUrl(currentUrl)){
            String onlineUrl = BookmarkDao.findOnlineUrl(currentUrl,tab.getBrowser(), false);
            if(onlineUrl!=null && !onlineUrl.equals("")){
                tab.getWebView().loadUrlAndMark(onlineUrl);
                tab.getBrowser().showSnackbar(tab.getBrowser().getString(R.string.going_online), null);
            }
            return;
        }
        tab.getWebView().resumeAll();
        // Stopping reports 101, which updateProgress treats as finished. It then sets
        // progressDone, so later progress callbacks for the stopped load are ignored until the
        // next page start.
        if(reloadAction.equalsIgnoreCase("stop")){
            tab.getWebView().stopLoading();
            updateProgress(101);
            progressDone = true;
        }else{
            // A reload starts the bar at 1, so it shows at once and the button turns to stop.
            tab.getWebView().reload();
            updateProgress(1);
        }
        refreshAddress();
    }

    public void refreshAddress(){
        String url = tab.getWebView().getUrl();
        if(url!=null){
            updateAddressBar(url);
        }
    }

    /**
     * Shows the display form of the address and updates the security indicator from the raw
     * address.
     */
    public void updateAddressBar(String url){
        String displayUrl = UrlUtils.formatForDisplay(url, tab.getBrowser(), false);
        tab.getTitleView().setText(displayUrl);
        updateSecurityIndicator(url);
    }

    /**
     * Updates the progress bar.
     */
    public void updateProgress(Integer progress){
        // Progress 1 to 99 counts as loading: the button becomes stop and the bar is shown. A
        // value of 0, 100, or 101 and above hides the bar and restores refresh. A null argument
        // reads the WebView's own progress. The whole update is skipped after a user stop until
        // onPageStarted clears progressDone.
        if(progressDone){return;}
        if(progress==null) {
            progress=tab.getWebView().getProgress();
        }

        boolean isStillLoading = progress>0 && progress<100;
        ImageButton refreshStopButton = tab.getMenuButton();
        if(isStillLoading){
            reloadAction = "stop";
            if(refreshStopButton!=null) {
                // Previous windows use the mini icon set.
                refreshStopButton.setImageResource(tab.isPreviousWindow()?R.drawable.ic_nav_bar_stop_mini: R.drawable.ic_nav_bar_stop_24dp);
            }
        }else{
            reloadAction = "refresh";
            if(refreshStopButton!=null) {
                refreshStopButton.setImageResource(tab.isPreviousWindow()?R.drawable.ic_nav_bar_refresh_mini: R.drawable.ic_nav_bar_refresh_24dp);
            }
        }

        if(isStillLoading){
            tab.getProgressBar().setVisibility(View.VISIBLE);
            // Animated setProgress exists from API 24; older versions jump straight to the value.
            if(Build.VERSION.SDK_INT>=24) {
                tab.getProgressBar().setProgress(progress, true);
            }else{
                tab.getProgressBar().setProgress(progress);
            }
        }else{
            tab.getProgressBar().setVisibility(View.GONE);
        }

    }

    /**
     * Page-level injections that depend on the current bookmark and settings. Both onPageStarted
     * and onPageCommitVisible call it, so each page receives them twice.
     */
    public void applyPageSettings(){
        if(gdprMode==true){
            WebPageHelper.hideCookieBanners(tab.getWebView());
            checkPrebidCookie();
        }

        SettingsHelper settingsHelper = tab.getBrowser().settings;
        // Script-based night mode applies only at night mode level 2 with the "classic" theme.
        if(settingsHelper.getNightModeLevel()==2 && settingsHelper.getThemeName().equals("classic")){
            WebPageHelper.applyNightMode(tab.getWebView());
        }
        // Custom CSS from the bookmark is injected under the "fpCustomCss" identifier.
        if(bookmark!=null && bookmark.customCss!=null && !bookmark.customCss.equals("")){
            WebPageHelper.injectStyle(tab.getWebView(), bookmark.customCss, "fpCustomCss");
        }
    }

    /**
     * Chooses the indicator in priority order: the offline icon for special addresses, the
     * insecure indicator for hosts with a recorded SSL error, then by scheme. https and non-web
     * schemes show the private icon in private mode and the normal one otherwise; http is always
     * insecure.
     */
    protected void updateSecurityIndicator(String url){
        if(url==null){return;}
        if(UrlUtils.isSpecialUrl(url)) {
            showOfflineIcon();
            return;
        }
        String fixedAddress = UrlUtils.normalizeUrl(url.toLowerCase(), true, true, false);
        // The address is lowercased before normalizing, matching how onReceivedSslError stored the
        // host.
        if(blockedHosts.contains(fixedAddress)){
            showInsecureIndicator();
        }else if(url.startsWith("https://")){
            if(tab.getBrowser().settings.isPrivateMode()){
                showPrivateIcon();
            }else {
                showNormalIndicator();
            }
        }else if(url.startsWith("http://")){
            showInsecureIndicator();
        }else{
            if(tab.getBrowser().settings.isPrivateMode()){
                showPrivateIcon();
            }else {
                showNormalIndicator();
            }
        }
    }

    /**
     * Injects two independent scripts. In desktop mode, the viewport meta is forced to width=1200;
     * it is created if missing and applied after DOMContentLoaded while the document is still
     * loading. With zoom allowed, a viewport that disables scaling is rewritten: user-scalable=no
     * or 0 becomes yes, maximum-scale=1 becomes 10, and the whole content is lowercased. It runs
     * at both page start and page finish.
     */
    public void injectViewportScripts(WebView view){
        if(desktopMode){
            Log.d("FPDESKTOPMODE", "Setting view port to 1200px");
            view.evaluateJavascript("(function(){\n" +
                    "    var fpUpdateViewPort = function(){\n" +
                    "        var fpViewportMeta = document.head.querySelector('meta[name=viewport]');\n" +
                    "        if(!fpViewportMeta){\n" +
                    "            fpViewportMeta=document.createElement('meta');\n" +
                    "            fpViewportMeta.name = 'viewport';\n" +
                    "            document.head.appendChild(fpViewportMeta);\n" +
                    "        }\n" +
                    "        fpViewportMeta.setAttribute('content', 'width=1200');\n" +
                    "    };\n" +
                    "    if(document.readyState==='loading') {\n" +
                    "        window.addEventListener('DOMContentLoaded', fpUpdateViewPort);\n" +
                    "    }else{\n" +
                    "        fpUpdateViewPort();\n" +
                    "    }\n" +
                    "})()", null);
        }
        if(allowZoom){
            view.evaluateJavascript("(function(){" +
                    "   var viewport = document.querySelector('meta[name=\"viewport\"]');" +
                    "   if(viewport && viewport.getAttribute('content').toLowerCase().indexOf(\"user-scalable=no\")>-1){" +
                    "       viewport.setAttribute('content', viewport.getAttribute('content').toLowerCase().replace(\"user-scalable=no\", \"user-scalable=yes\") );" +
                    "   }" +
                    "   if(viewport && viewport.getAttribute('content').toLowerCase().indexOf(\"user-scalable=0\")>-1){" +
                    "       viewport.setAttribute('content', viewport.getAttribute('content').toLowerCase().replace(\"user-scalable=0\", \"user-scalable=yes\") );" +
                    "   }" +
                    "   if(viewport && viewport.getAttribute('content').toLowerCase().indexOf(\"maximum-scale=1\")>-1){ " +
                    "       viewport.setAttribute('content', viewport.getAttribute('content').toLowerCase().replace(\"maximum-scale=1\", \"maximum-scale=10\") );" +
                    "   }" +
                    "})()", null);
        }
    }

    /**
     * StringCallback entry point, reached through notifyIfStorageEnabled in
     * doUpdateVisitedHistory. It saves the WebView's current cookie string for the address under
     * the active profile id. String concatenation turns a null cookie lookup into the text "null".
     */
    @Override
    public void accept(String url) {
        String cookies = "" + CookieManager.getInstance().getCookie(url);
        CookieStoreDao.saveCookie(url, cookies, tab.getBrowser().browsingProfile.getProfileId(), tab.getBrowser());
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        BrowserTab browserTab = tab.getTabState();
        if(!tab.isPreviousWindow()) {
            int tabIndex = browserTab.getTabIndex();
            if(tabIndex>=0 && !url.startsWith("file://")) {
                tab.getBrowser().tabManager.setTabUrl(tabIndex, url);
            }
            browserTab.setLoadStarted(true);
            tab.getBrowser().browsingProfile.notifyIfStorageEnabled(url, this);
            BrowsingHistoryDao.recordVisit(this.tab.getBrowser(), browserTab, BrowserDatabaseHelper.getInstance(tab.getBrowser()).getWritableDatabase(), null, null, "pgstarted");
            BrowsingHistoryDao.recordNavigation(null, url, tab.getTabState().getEntry().id, tab.getBrowser());
        }
        super.doUpdateVisitedHistory(view, url, isReload);
    }

    /**
     * Returns false when a non-browser app is registered specifically for this http(s) address.
     */
    public boolean canOpenInBrowser(Context context, Intent intent){
        // Only http and https intents are examined; any other scheme returns false. On API 23 and
        // later, MATCH_ALL lists non-default handlers as well.
        PackageManager packageManager = context.getPackageManager();
        String scheme = intent.getScheme();
        if(scheme!=null && (scheme.equals("http") || scheme.equals("https"))){
            Iterator<ResolveInfo> iterator = (Build.VERSION.SDK_INT>=23
                    ? packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
                    : packageManager.queryIntentActivities(intent, 0)).iterator();
            while(iterator.hasNext()){
                ResolveInfo info = iterator.next();
                String name = info.activityInfo.applicationInfo.packageName;
                // An activity counts as a dedicated handler when its match value shares a bit with
                // this mask. It counts as a browser when its filter declares CATEGORY_APP_BROWSER
                // or its package name contains one of the fixed name fragments below. The first
                // dedicated non-browser handler returns false; otherwise the result is true.
                boolean specificMatch = (info.match & 0x500000) > 0;
                IntentFilter filter = info.filter;
                boolean isBrowser = filter!=null ? filter.hasCategory(Intent.CATEGORY_APP_BROWSER) : false;
                if(name.contains("chrome") || name.contains("browser") || name.contains("firefox")
                        || name.contains("opera") || name.contains("edge") || name.contains("brave")
                        || name.contains("via") || name.contains("yandex") || name.contains("duckduck")
                        || name.contains("vivaldi") || name.contains("puffin")){
                    isBrowser = true;
                }
                if(specificMatch && !isBrowser){
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Replaces the page with an empty document by opening and immediately closing it.
     */
    public void clearDocument(){
        tab.getWebView().evaluateJavascript("document.open();document.close();", null);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    /**
     * Reapplies page settings once the new page first becomes visible, going through
     * tab.getWebViewClient() rather than this instance.
     */
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        tab.getWebViewClient().applyPageSettings();
    }

    /**
     * Finishing order: scale state and address first, then the language picker when the host
     * matches lastHost, then the viewport scripts, then progress 101 to restore the refresh
     * button.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        resetScaleState();
        refreshAddress();
        // normalizeUrl with all flags false gives the same form that setLastHost stores, so both
        // sides of the comparison share a format.
        if(lastHost!=null && UrlUtils.normalizeUrl(url, false, false, false).equals(lastHost)){
            WebPageHelper.injectLanguagePicker(tab.getWebView());
        }
        injectViewportScripts(view);
        updateProgress(101);
        // In a previous window, a Google Translate page is scrolled so its results container is
        // visible.
        if(tab.isPreviousWindow() && url.contains("translate.google.")){
            tab.getWebView().evaluateJavascript("if(document.getElementsByClassName('results-container')){document.getElementsByClassName('results-container')[0].scrollIntoViewIfNeeded()}", null);
        }
        // A night mode tint that was kept visible through the load is hidden 4000 ms after
        // finishing. The static flag is cleared, so only one finish triggers this.
        if(NightModeTint.keepVisible && tab.getBrowser().nightModeTint.isShowing()){
            NightModeTint.keepVisible=false;
            Log.d("NIGHTMODEHIDE", "WOOT");
            tab.getBrowser().nightModeTint.scheduleHide(4000);
        }
        final CustomWebView webView = tab.getWebView();
        // Consumes the pending navigation only in the tab whose id matches, and only when the
        // finished address equals pendingUrl exactly. Id and address are cleared at once, so a
        // second finish of the same page does not repeat the typing.
        if(webView!=null && pendingTabId!=null && pendingQuery !=null && tab.getTabState()!=null && tab.getTabState().getTabId()==pendingTabId && url.equals(pendingUrl)){
            pendingTabId = null;
            pendingUrl = null;
            WebPageHelper.injectStyle(webView, "html {scroll-behavior:smooth;}", "smoothScroll");
            tab.getBrowser().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.requestFocus(View.FOCUS_DOWN);
                    // The search field is found by a fixed CSS selector. Typing starts from the
                    // script callback whatever the script returned.
                    webView.evaluateJavascript("document.querySelector(\"input.q-field__native\").click().focus();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // A worker thread waits 750 ms, then types pendingQuery as key events
                            // through Instrumentation.sendStringSync. A SecurityException is
                            // ignored, and the query is cleared either way.
                            final Instrumentation instrumentation = new Instrumentation();
                            new Thread(new Runnable() {
                                public void run() {
                                    SystemClock.sleep(750);
                                    try{instrumentation.sendStringSync(pendingQuery);}catch(SecurityException exc){}
                                    pendingQuery = null;
                                }
                            }).start();
                            // When requested, a second worker waits 2000 ms and then, on the UI
                            // thread, adds a click listener. Each click on the body then scrolls
                            // the page to the bottom 8000 ms later.
                            if(scrollToBottomOnClick){
                                scrollToBottomOnClick=false;
                                new Thread(new Runnable() {
                                    public void run() {
                                        SystemClock.sleep(2000);
                                        tab.getBrowser().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.evaluateJavascript("document.body.addEventListener('click', function(){\n" +
                                                        " window.setTimeout(function(){window.scrollTo(0,document.body.scrollHeight);},8000);\n" +
                                                        "});",null);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Per-page reset at each navigation start. The bookmark is looked up first because desktop
     * mode, GDPR mode, page settings and custom script all read it. setDesktopMode may immediately
     * load the non-mobile address. The address bar and security indicator are then refreshed, and
     * progress starts at 1.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progressDone = false;
        resetScaleState();
        bookmark = BookmarkDao.getForUrl(url, false, tab.getBrowser());
        boolean desktopModeEnabled = tab.getBrowser().settings.isDesktopModeEnabled(bookmark);
        setDesktopMode(desktopModeEnabled, false, url);
        injectViewportScripts(view);
        BrowserTab tabState = tab.getTabState();
        // A visible find-in-page bar is shown again for the new page, and any open context menu is
        // hidden.
        if(tabState!=null && tabState.findInPage.isShown()){
            tabState.findInPage.show();
        }
        if(tabState!=null && tabState.contextMenu.isShowing()){
            tabState.contextMenu.hide();
        }
        // A tab that was waiting to load is marked as started.
        if(tabState!=null && tabState.hasPendingLoad()){
            tabState.setLoadStarted(true);
        }
        gdprMode = tab.getBrowser().settings.isGdprBlockEnabled(bookmark);
        updateAddressBar(url);
        updateProgress(1);
        if(tabState!=null) {
            // Page metadata is marked not ready. Unless the address is in skipResetUrls, the Open
            // Graph data and thumbnail flag are reset, and a main-window tab is flagged to reload
            // on resume.
            tabState.pageMeta.ready = false;
        }
        if(tabState!=null && skipResetUrls.contains(url)==false) {
            tabState.pageMeta.setOgMeta(null);
            if(!tab.isPreviousWindow()){
                tabState.setReloadOnResume(true);
            }
            tabState.thumbnailPending = false;
        }
        applyImagePolicy();
        super.onPageStarted(view, url, favicon);
        applyPageSettings();
        WebPageHelper.installTouchTracking(view);
        // The bookmark's custom JavaScript runs at page start; any exception from
        // evaluateJavascript is ignored.
        if(bookmark!=null && bookmark.customJs!=null && !bookmark.customJs.equals("")){
            try {
                view.evaluateJavascript(bookmark.customJs,null);
            }catch(Exception e){}
        }
    }

    /**
     * Legacy error callback with no frame information, so every error reported here replaces the
     * page with the error page.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        showErrorPage(description);
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedError(WebView webview, WebResourceRequest request,
                                WebResourceError e) {
        // Newer callback: only main-frame failures show the error page, and sub-resource errors go
        // to the default handling.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && request.isForMainFrame()) {
            showErrorPage(e.getDescription().toString());
        } else {
            super.onReceivedError(webview, request, e);
        }
    }

    /**
     * Records the failing host before asking, so the insecure indicator persists for it whichever
     * button is chosen. The message checks for an untrusted certificate first, then a host
     * mismatch, and otherwise shows a generic error. Continue calls proceed and shows the insecure
     * indicator; Cancel calls cancel.
     */
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError e) {
        blockedHosts.add(UrlUtils.normalizeUrl(e.getUrl().toLowerCase(), true, true, false));

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(tab.getBrowser());
        String message;
        if (e.hasError(SslError.SSL_UNTRUSTED)) {
            message = tab.getBrowser().getString(R.string.certificate_not_trusted_site_may_be_unsafe);
        } else if (e.hasError(SslError.SSL_IDMISMATCH)) {
            message = tab.getBrowser().getString(R.string.certificate_hostname_mismatch);
        } else {
            message = tab.getBrowser().getString(R.string.generic_certificate_error);
        }
        dialogBuilder.setTitle(tab.getBrowser().getString(R.string.ssl_certificate_error));
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(tab.getBrowser().getString(R.string.dialog_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
                showInsecureIndicator();
            }
        });
        dialogBuilder.setNegativeButton(tab.getBrowser().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        ThemeUtils.applyDialogTheme(dialog, R.drawable.ic_lock_unlocked_svg, tab.getBrowser());
        dialog.show();
    }

    /**
     * Only logs the hit; the superclass call decides how the threat is handled.
     */
    @TargetApi(27)
    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        Log.e("FPSAFETY", "Unsafe browsing hit detected: "+request.getUrl().toString());
        super.onSafeBrowsingHit(view, request, threatType, callback);
    }

    /**
     * Debounces body-width updates. While the setting is on and the view is shown, a scale change
     * of more than 0.01 from lastScaleValue schedules one update 150 ms later, and events that
     * arrive while it is queued are dropped. For example, with lastScaleValue at 1.0, a new scale
     * of 1.005 is ignored, while 1.5 queues an update that records 1.5.
     */
    @Override
    public void onScaleChanged(final WebView webView, float oldScale, final float newScale) {
        if(firstScaleEvent) {
            firstScaleEvent = false;
        }

        if (webView.isShown() && tab.getBrowser() != null && tab.getBrowser().settings != null && tab.getBrowser().settings.isScaleScriptEnabled()) {
            if (zoomPending) {
                return;
            }

            if (Math.abs(lastScaleValue - newScale) > 0.01f) {
                // zoomPending takes the result of postDelayed, so it stays false if the runnable
                // could not be queued.
                zoomPending = webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lastScaleValue = newScale;

                        // Apply width to body
                        webView.evaluateJavascript(
                                "javascript:" +
                                        "document.getElementsByTagName('body')[0].style.width=(window.visualViewport!=undefined?window.visualViewport.width:window.innerWidth)+'px';",
                                null);

                        zoomPending = false;
                    }
                }, 150);
            }
        }

        super.onScaleChanged(webView, oldScale, newScale);
    }


    /**
     * Restores the theme's address colour, read from the tab's current client, and removes all
     * title icons.
     */
    protected void showNormalIndicator(){
        tab.getTitleView().setTextColor(tab.getWebViewClient().addressColour);
        tab.getTitleView().setCompoundDrawablesWithIntrinsicBounds(0, 0,0,0);
    }

    /**
     * Runs for every request, main frame and sub-resource alike, on API 21 and later. Any result
     * other than RETURN_ALLOW_NORMAL is answered here: sub-resources get the empty blankResponse,
     * and main frames get an error page whose description matches the code. Codes without their
     * own case, such as RETURN_NO_ACTION or RETURN_SUPPRESS_NO_ERROR, show "Code #" followed by
     * the number.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if(Build.VERSION.SDK_INT >= 21) {
            String url = request.getUrl().toString();
            int result = resolveUrlAction(view, url, request.isForMainFrame(), request.hasGesture(), request.getUrl().getHost());
            if(result!=RETURN_ALLOW_NORMAL){
                String errorTitle;
                String errorDescription;
                switch(result){
                    case RETURN_SUPPRESS_WITH_ERROR:
                        if(request.isForMainFrame()) {
                            errorTitle = view.getContext().getString(R.string.address_blocked);
                            errorDescription = view.getContext().getString(R.string.this_address_was_blocked_due_to_attempting_to_open_app_in_unexpected_way);
                        }else{
                            return blankResponse();
                        }
                        break;
                    case RETURN_NEED_TO_BLOCK:
                        if(request.isForMainFrame()){
                            errorTitle = view.getContext().getString(R.string.address_blocked);
                            errorDescription = view.getContext().getString(R.string.this_address_was_blocked_due_to_privacy_settings);
                        }else{
                            return blankResponse();
                        }
                        break;
                    case RETURN_NEED_TO_BLOCK_NO_ERROR:
                        if(request.isForMainFrame()){
                            errorTitle = view.getContext().getString(R.string.address_blocked);
                            errorDescription = view.getContext().getString(R.string.this_address_was_blocked_due_to_the_cookie_warning_blocker);
                        }else{
                            return blankResponse();
                        }
                        break;
                    case RETURN_ALLOW_NORMAL_AND_SKIP_RESPONSE:
                        if(request.isForMainFrame()){
                            errorTitle = view.getContext().getString(R.string.address_blocked);
                            errorDescription = view.getContext().getString(R.string.this_address_was_identified_as_advertising_spam);
                        }else{
                            return blankResponse();
                        }
                        break;
                    default:
                        if(request.isForMainFrame()){
                            errorTitle = view.getContext().getString(R.string.address_blocked);
                            errorDescription = "Code #"+result;
                        }else{
                            return blankResponse();
                        }
                }
                // The blocked address fills the page address slot of the template.
                return errorResponse(errorTitle, errorDescription, url, view.getContext());
            }
        }
        // Allowed requests fall through to the superclass, and the WebView fetches them normally.
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Returning true cancels the WebView's own load. A blocked main frame loads a generated error
     * page with the blocked address as its base URL and the error tag "#e44_" plus the code, so
     * the page keeps the blocked address as its URL. Sub-frames are cancelled for every code
     * except RETURN_ALLOW_NORMAL.
     */
    @Override
    @TargetApi(24)
    public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
        if(Build.VERSION.SDK_INT>=21) {
            // isUserInitiated widens the gesture test, so recent interactions or recent app loads
            // also count as user-driven for the app-launch guard.
            boolean hadGesture = isUserInitiated(request);

            int result = resolveUrlAction(view, request.getUrl().toString(), request.isForMainFrame(), hadGesture, request.getUrl().getHost());
            if (request.isForMainFrame()) {
                Context context = view.getContext();
                // A null address or a host that cannot be normalized cancels the main-frame load
                // without showing any page.
                if(result==RETURN_NO_ACTION){
                    return true;
                }
                String errorTitle;
                String errorDescription;
                String errorPage;
                switch(result){
                    case RETURN_SUPPRESS_NO_ERROR:
                        return true;
                    case RETURN_SUPPRESS_WITH_ERROR_UNABLE_TO_OPEN:
                        return true;
                    case RETURN_ALLOW_NORMAL_AND_SKIP_RESPONSE:
                        errorTitle =context.getString(R.string.address_blocked);
                        errorDescription =context.getString(R.string.this_address_was_identified_as_advertising_spam);
                        errorPage= buildErrorPage(errorTitle, errorDescription, "#e44_"+result, context, request.getUrl().toString());
                        view.loadDataWithBaseURL(request.getUrl().toString(), errorPage, "text/html", "UTF-8", null);
                        return true;
                    case RETURN_SUPPRESS_WITH_ERROR:
                        errorTitle =context.getString(R.string.address_blocked);
                        errorDescription =context.getString(R.string.this_address_was_blocked_due_to_attempting_to_open_app_in_unexpected_way);
                        errorPage= buildErrorPage(errorTitle, errorDescription, "#e44_"+result, context, request.getUrl().toString());
                        view.loadDataWithBaseURL(request.getUrl().toString(), errorPage, "text/html", "UTF-8", null);
                        return true;
                    case RETURN_NEED_TO_BLOCK:
                        errorTitle =context.getString(R.string.address_blocked);
                        errorDescription =context.getString(R.string.this_address_was_blocked_due_to_privacy_settings);
                        errorPage= buildErrorPage(errorTitle, errorDescription, "#e44_"+result, context, request.getUrl().toString());
                        view.loadDataWithBaseURL(request.getUrl().toString(), errorPage, "text/html", "UTF-8", null);
                        return true;
                    case RETURN_NEED_TO_BLOCK_NO_ERROR:
                        errorTitle =context.getString(R.string.address_blocked);
                        errorDescription =context.getString(R.string.this_address_was_blocked_due_to_the_cookie_warning_blocker);
                        errorPage= buildErrorPage(errorTitle, errorDescription, "#e44_"+result, context, request.getUrl().toString());
                        view.loadDataWithBaseURL(request.getUrl().toString(), errorPage, "text/html", "UTF-8", null);
                        return true;
                    default:
                        break;
                }
            }
            if(result==RETURN_ALLOW_NORMAL){
                return false;
            }else{
                return true;
            }
        }else{
            return false;
        }
    }

    /**
     * Legacy overload: every address is treated as a main frame with no host, and any non-allow
     * code cancels the load without an error page.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return resolveUrlAction(view, url, true, isUserInitiated(null), null)!=RETURN_ALLOW_NORMAL;
    }

    public void setDesktopMode(boolean desktopModeEnabled, boolean forced, String fullAddress){
        WebSettings webSettings = tab.getWebView().getSettings();
        if(desktopMode!=desktopModeEnabled || forced){
            desktopMode = desktopModeEnabled;
            String newAgent = userAgentFor(webSettings, desktopModeEnabled);
            webSettings.setUserAgentString(newAgent);
            Log.d("DESKTOPMODE", (desktopModeEnabled?"ENABLED ":"DISABLED ") + ((forced==true)?" (FORCED)":"") + " set: "+newAgent+" actual: "+webSettings.getUserAgentString());
            if(desktopModeEnabled && fullAddress!=null){
                String alternateAddress = null;
                if(fullAddress.startsWith("https://m.")){
                    alternateAddress = "https://"+fullAddress.substring(10);
                }else if(fullAddress.startsWith("http://m.")){
                    alternateAddress = "http://"+fullAddress.substring(9);
                }
                if(alternateAddress!=null){
                    Log.d("DESKTOPMODE", "REDIRECTING TO NON-MOBILE VERSION "+alternateAddress);
                    tab.getWebView().loadUrlAndMark(alternateAddress);
                }
            }
        }else{
            Log.d("DESKTOPMODE", "Skipping as already "+(desktopModeEnabled?"enabled ":"disabled ")+webSettings.getUserAgentString());
        }
    }

    /**
     * Marks the next onScaleChanged as the first for the page; called at both page start and page
     * finish.
     */
    public void resetScaleState() {
        firstScaleEvent = true;
    }

    /**
     * Stores the normalized host only when normalization gives a non-empty string, so an address
     * that fails to normalize keeps the previous lastHost.
     */
    public void setLastHost(String url){
        String cleanHost = UrlUtils.normalizeUrl(url,false, false, false);
        if(cleanHost!=null && cleanHost.length()>0){
            lastHost = cleanHost;
        }
    }

    /**
     * Replaces the current document by writing the filled template through document.write.
     * buildErrorPage has already escaped single quotes, so the page can sit inside the quoted
     * script string. The address shown is the WebView's current URL.
     */
    public void showErrorPage(String errorMessage) {
        Activity context = tab.getBrowser();
        String errorTitle = context.getString(R.string.page_error_title);
        String errorDescription = context.getString(R.string.page_error_description);
        String errorPage = buildErrorPage(errorTitle, errorDescription, errorMessage, context, tab.getWebView().getUrl());
        final String script = "document.open();document.write('" + errorPage
                + "');document.close();";
        tab.getWebView().evaluateJavascript(script, null);
    }

    /**
     * Insecure indicator: the theme's insecure colour on the title text and an unlocked-lock icon
     * on both sides, tinted to match.
     */
    protected void showInsecureIndicator(){
        TextView titleView = tab.getTitleView();
        int insecureColour = ThemeUtils.getColorFromAttr(R.attr.insecurePageColour, tab.getBrowser());
        titleView.setTextColor(insecureColour);
        titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_unlocked_svg,0,R.drawable.ic_lock_unlocked_svg,0);
        ThemeUtils.tintCompoundDrawables(titleView, insecureColour);
    }
}

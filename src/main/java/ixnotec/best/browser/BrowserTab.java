/*
 * Builds and holds one browser tab. The constructor inflates the tab layout, wires the web view to
 * its page and chrome clients, exposes the script bridge to the page, and adds gesture, scroll and
 * long-press listeners before creating the menus and dialogs that take this tab. The title,
 * progress and menu-button getters return the browser's shared widgets only while this tab is
 * current; otherwise they return private widgets that no layout here shows. The private load flags
 * link loadUrl, setLoadStarted, hasPendingLoad and setActive, so a background load can be repeated
 * when the tab comes back.
 */
package ixnotec.best.browser;

import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.util.DownloadHandler;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.TimeUtils;
import ixnotec.best.browser.util.UrlUtils;
import ixnotec.best.browser.util.WebPageHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One tab: its page view with the clients, the page bridge and the menus and panels shown over
 * it. The address bar, progress bar and refresh button belong to the tab while it is current.
 */
public class BrowserTab implements BrowserViews {
    public final Browser browser;
    private final TabEntry entry;
    public final ViewGroup tabLayout;
    public final CustomWebView webView;
    private final BrowserWebViewClient webViewClient;
    private final BrowserChromeClient chromeClient;
    public final PageScriptBridge pageMeta;
    public final ContextMenu contextMenu;
    public final PageContextMenu pageContextMenu;
    public final FindInPage findInPage;
    public final SiteSettingsDialog siteSettings;
    public final HiddenLayersDialog styleEditor;
    public final ListenMode listenMode = new ListenMode();
    public final SelectionHelper selectionHelper = new SelectionHelper();
    public final Bar topBar;
    public final Bar bottomBar;

    public int menuState = 0;
    /**
     * Read from the theme once, at construction.
     */
    public final int inactiveColour;
    /**
     * Stays 0 until setSelected(true) first stamps it with TimeUtils.now().
     */
    public long lastShownTime = 0;
    public boolean pendingRestore = false;
    public boolean thumbnailPending = false;
    /** The page's last touch, in CSS pixels, as the page script reports it. */
    public String lastTouchX;
    public String lastTouchY;
    /**
     * Kept by the scroll listener: true exactly when the vertical scroll offset is 0.
     */
    public boolean isScrolledToTop = true;
    public boolean overScrolledVertically = false;
    public boolean pullFromBottomEnabled = false;
    /** The selectors of the elements under the last tap of the element picker. */
    public ArrayList<String> layerCssRules = new ArrayList<>();
    public Set<Integer> selectedLayers = new HashSet<>();

    /**
     * Cleared by loadUrl and set only through setLoadStarted. hasPendingLoad reports a tab with an
     * address but no started load.
     */
    private boolean loadStarted = false;
    /**
     * Read once by setActive(true) and then cleared, whatever it held.
     */
    private boolean reloadOnResume = false;
    /**
     * Only a flag: performSwipeDownAction raises it and hidePullToRefresh lowers it.
     */
    private boolean pullToRefreshShown = false;
    /**
     * Detached widgets that take title, progress and menu-button updates while another tab is
     * current.
     */
    private final TextView ownTitleView;
    private final ProgressBar ownProgressBar;
    private final ImageButton ownMenuButton;

    /** Whether listen mode is reading this tab's page. */
    public class ListenMode {
        public boolean playing = false;

        public void start() {
            playing = true;
        }

        /** The page had nothing to read. */
        public void cancel() {
            // Stopping goes through the page menu's speech control; playing is not touched here.
            pageContextMenu.stopTextToSpeech();
        }
    }

    /** The page's text selection. */
    public class SelectionHelper {
        public boolean isActive() {
            // A selection counts as active for as long as the selection menu is showing.
            return contextMenu.isShowing();
        }

        public void clear() {
            // Runs in the page itself. The null callback discards the script's result.
            webView.evaluateJavascript("window.getSelection().removeAllRanges();", null);
        }
    }

    /** A browser bar as this tab sees it; in full screen it hides again 3 s after showing. */
    public class Bar {
        private final View view;
        /**
         * Runs 3000 ms with 1000 ms ticks. Ticks do nothing, and only onFinish hides the view.
         */
        public final CountDownTimer hideTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                view.setVisibility(View.GONE);
            }
        };

        Bar(View view) {
            this.view = view;
        }

        public void show() {
            view.setVisibility(View.VISIBLE);
            // The timer runs only while the system navigation bar is hidden by the setting;
            // otherwise the bar stays shown.
            if (browser.settings.isHideSystemNavBar()) {
                hideTimer.start();
            }
        }
    }

    BrowserTab(Browser browser, TabEntry entry) {
        this.browser = browser;
        this.entry = entry;
        // Links the entry back to this tab before anything else is built.
        entry.tab = this;
        // Inflated with no parent; whoever shows the tab must attach tabLayout.
        tabLayout = (ViewGroup) LayoutInflater.from(browser).inflate(R.layout.tab_layout, null);
        webView = tabLayout.findViewById(R.id.web_view);
        webView.tab = this;
        webView.tabId = entry.id;
        // Set before the clients exist and before any load, so the first page already uses the
        // private mode.
        webView.setPrivateBrowsing(browser.settings.isPrivateMode(), browser.settings);
        ownTitleView = new TextView(browser);
        ownProgressBar = new ProgressBar(browser, null, android.R.attr.progressBarStyleHorizontal);
        ownMenuButton = new ImageButton(browser);
        // Both bars wrap the browser's shared views, so every tab's timer hides the same toolbar
        // and bottom bar.
        topBar = new Bar(browser.getToolbarView());
        bottomBar = new Bar(browser.getBottomBar());
        inactiveColour = ThemeUtils.getColorFromAttr(R.attr.contextMenuIconColour, browser);

        webViewClient = new BrowserWebViewClient(this, true);
        chromeClient = new BrowserChromeClient(this);
        pageMeta = new PageScriptBridge(this);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        // The page's scripts reach the bridge as window.fpandroid; it reports things such as the
        // last touch and scroll time.
        webView.addJavascriptInterface(pageMeta, "fpandroid");
        webView.setGestureDetector(new GestureDetector(browser, new SwipeGestureListener(this)));
        webView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> isScrolledToTop = y == 0);
        // The listener's return value decides whether the long press is consumed.
        webView.setOnLongClickListener(v -> showHitTestMenu());

        contextMenu = new ContextMenu(this);
        pageContextMenu = new PageContextMenu(this);
        findInPage = new FindInPage(this);
        // Find-in-page match counts go to findInPage's listener.
        webView.setFindListener(findInPage.findListener);
        siteSettings = new SiteSettingsDialog(this);
        styleEditor = new HiddenLayersDialog(this);
        // Runs last, once the view and its settings exist.
        applyViewMode(browser.getViewMode(), false);
    }

    /** A long press on a link, image or video opens the selection menu for it. */
    private boolean showHitTestMenu() {
        // Describes what lies under the last touch.
        WebView.HitTestResult result = webView.getHitTestResult();
        HitTestInfo.HitType type;
        switch (result.getType()) {
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                type = HitTestInfo.HitType.HYPERLINK;
                break;
            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                type = HitTestInfo.HitType.IMAGE;
                break;
            case WebView.HitTestResult.EMAIL_TYPE:
                type = HitTestInfo.HitType.EMAIL_LINK;
                break;
            case WebView.HitTestResult.PHONE_TYPE:
                type = HitTestInfo.HitType.TELEPHONE_LINK;
                break;
            default:
                // Any other type, such as plain text, goes to the helper instead. Returning false
                // leaves the long press to the web view's own handling, such as text selection.
                WebPageHelper.fallbackHitTest(webView, this, true);
                return false;
        }
        // getExtra holds the link, image address, e-mail address or phone number for the chosen
        // type.
        contextMenu.show("long press", this, new HitTestInfo(type, result.getExtra(), "", null, null, TimeUtils.now()), null);
        return true;
    }

    private boolean isCurrent() {
        return browser.getCurrentTab() == this;
    }

    @Override
    public CustomWebView getWebView() {
        return webView;
    }

    @Override
    public ImageButton getMenuButton() {
        // For the current tab the browser's refresh button serves as the menu button.
        return isCurrent() ? browser.refreshButton : ownMenuButton;
    }

    @Override
    public ProgressBar getProgressBar() {
        return isCurrent() ? browser.progressBar : ownProgressBar;
    }

    /** True only for the previous-window host, never for a tab of the strip. */
    @Override
    public boolean isPreviousWindow() {
        return false;
    }

    @Override
    public BrowserWebViewClient getWebViewClient() {
        return webViewClient;
    }

    public BrowserChromeClient getChromeClient() {
        return chromeClient;
    }

    @Override
    public Browser getBrowser() {
        return browser;
    }

    @Override
    public BrowserTab getTabState() {
        return this;
    }

    @Override
    public TextView getTitleView() {
        return isCurrent() ? browser.addressBar : ownTitleView;
    }

    public TabEntry getEntry() {
        return entry;
    }

    public int getTabId() {
        return entry.id;
    }

    public int getTabIndex() {
        return browser.tabManager.indexOfTab(entry.id);
    }

    /**
     * The page's address. "getOnlineUrl" gives the original address of a saved copy,
     * "getOfflineUrl" the saved copy as "offline://" and its item id; null the address shown.
     */
    public String getTabUrl(String mode) {
        // Before the view has loaded anything, the address stored in the entry is used.
        String url = webView.getUrl() != null ? webView.getUrl() : entry.url;
        // Ordinary addresses, and any address when mode is null, come back unchanged.
        if (url == null || !UrlUtils.isSpecialUrl(url) || mode == null) {
            return url;
        }
        if (mode.equals("getOnlineUrl")) {
            // If no online address is found for the saved copy, the saved copy's address is
            // returned.
            String online = BookmarkDao.findOnlineUrl(url, browser, false);
            return online != null ? online : url;
        }
        Matcher saved = Pattern.compile("savedPage(\\d+)\\.mht$").matcher(url);
        return saved.find() ? "offline://" + saved.group(1) : url;
    }

    public String getTitle() {
        return webView.getTitle() != null ? webView.getTitle() : entry.title;
    }

    /** mark lets the page open apps from this load without a tap. */
    public void loadUrl(String url, boolean mark) {
        // Stored before loading, so getTabUrl and hasPendingLoad see the new address even if the
        // load never starts.
        entry.url = url;
        loadStarted = false;
        if (mark) {
            webView.loadUrlAndMark(url);
        } else {
            webView.loadUrl(url);
        }
    }

    public void showPage() {
        browser.hideStartPage(false);
        webView.setVisibility(View.VISIBLE);
    }

    /** "sharePageUrl" or "refresh". */
    public void runAction(String action) {
        switch (action) {
            case "sharePageUrl":
                DownloadHandler.shareText(browser, getTabUrl("getOnlineUrl"));
                break;
            case "refresh":
                // The reason is set before refreshOrStop, so the client can read it while it runs.
                webViewClient.reloadAction = "refresh";
                webViewClient.refreshOrStop();
                break;
        }
    }

    /** Leaves room under the page for a menu of that height in pixels. */
    public void setBottomMenuHeight(int px) {
        // The cast assumes the parent layout gives the web view margin parameters. Passing 0
        // removes the gap again.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        params.bottomMargin = px;
        webView.setLayoutParams(params);
    }

    public void resetBottomMenuHeight() {
        setBottomMenuHeight(0);
    }

    public void setToolbarVisible(boolean visible) {
        browser.setToolbarVisible(visible);
    }

    /** "default" lays text out as written, "fitWidth" wraps it to the screen. */
    public void updateLayout(String layout, boolean animate) {
        // Any value other than "fitWidth", including null, selects the normal layout.
        webView.getSettings().setLayoutAlgorithm("fitWidth".equals(layout)
                ? WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING : WebSettings.LayoutAlgorithm.NORMAL);
        refreshLayout();
    }

    public void refreshLayout() {
        tabLayout.requestLayout();
    }

    public void applyViewMode(String mode, boolean animate) {
        // The view mode string is passed straight through as the layout name.
        updateLayout(mode, animate);
    }

    /** An active tab runs; an inactive one is paused. A page that started loading in the background loads again. */
    public void setActive(boolean active) {
        if (active) {
            webView.onResume();
            // Reloads only a load that was flagged and had not reached 100 percent. The flag is
            // cleared in every case.
            if (reloadOnResume && webView.getProgress() < 100) {
                webView.reload();
            }
            reloadOnResume = false;
        } else {
            // Pauses the web view while the tab is not active.
            webView.onPause();
        }
    }

    public void setSelected(boolean selected) {
        if (selected) {
            lastShownTime = TimeUtils.now();
        }
    }

    /** A page that scrolls sideways keeps the swipe; the strip gets it only at the page's edge. */
    public boolean isLocked() {
        // True only when the page can scroll both right and left. At either edge one direction is
        // false, so the tab is not locked and the strip gets the swipe.
        return webView.canScrollHorizontally(1) && webView.canScrollHorizontally(-1);
    }

    public boolean hasPendingLoad() {
        // For example, a tab restored with an address but never loaded reports true until
        // setLoadStarted(true).
        return !loadStarted && entry.url != null;
    }

    public void setLoadStarted(boolean started) {
        loadStarted = started;
    }

    public void setReloadOnResume(boolean reload) {
        reloadOnResume = reload;
    }

    /** Saves the thumbnail for the overview, later on the UI thread when background is set. */
    public void refreshThumbnail(boolean background) {
        // Raised before saving; the callback clears it once the thumbnail is stored.
        thumbnailPending = true;
        webView.saveThumbnail(browser, entry.id, background, () -> thumbnailPending = false);
    }

    /** Whether the page scrolled after the uptime in milliseconds. */
    public boolean wasScrolledSince(long uptimeMillis) {
        // Converts the uptime into the same clock as TimeUtils.now(). If the uptime given is 5000
        // and the uptime now is 8000, the moment lies 3000 ms back; with now at 100000 the
        // threshold is 97000, so a scroll at 98000 counts.
        return pageMeta.lastScrollTime > TimeUtils.now() - (SystemClock.uptimeMillis() - uptimeMillis);
    }

    public boolean isPullToRefreshShown() {
        return pullToRefreshShown;
    }

    public void hidePullToRefresh(boolean animate) {
        pullToRefreshShown = false;
    }

    /** The swipe-down gesture: "refresh" reloads the page, "none" does nothing. */
    public void performSwipeDownAction(String action) {
        if (action.equals("refresh")) {
            // Raised before the refresh starts.
            pullToRefreshShown = true;
            runAction("refresh");
        }
    }

    public void onHorizontalOverScroll(boolean overScrolled) {
        // Over-scrolling sideways at the page edge lets the tab strip scroll; false hands the
        // swipe back to the page.
        browser.tabLayoutManager.setScrollEnabled(overScrolled);
    }
}

/*
 * Runs the browser screen. onCreate wires the views, the tab strip, the start page lists and the
 * browsing profile, then restores the saved tabs and handles the launching intent. Each open tab
 * is a TabEntry in TabManager that owns a BrowserTab. The horizontal strip adapter moves that
 * tab's layout into a page-sized frame. The current tab is worked out from the strip: a pending
 * scroll target first, then the fully visible item, then the manager's own index. Closed tabs sit
 * in ClosedTabs with their WebViews alive until they are reopened or pushed out. onPause writes
 * the tab addresses and position to preferences, and restoreTabs reads them back. onResume
 * recreates the activity when the theme setting changed, and switches profile when private mode
 * was toggled.
 */
package ixnotec.best.browser;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.db.BrowserDatabaseHelper;
import ixnotec.best.browser.db.CookieStoreDao;
import ixnotec.best.browser.db.StringPair;
import ixnotec.best.browser.services.IncognitoModeNotificationService;
import ixnotec.best.browser.services.ParagraphReceiver;
import ixnotec.best.browser.services.TextToSpeechMediaControllerService;
import ixnotec.best.browser.speeddial.adapter.FavesAdapter;
import ixnotec.best.browser.speeddial.list.SpeedDialListsAdapter;
import ixnotec.best.browser.speeddial.list.SpeedDialListsRecyclerView;
import ixnotec.best.browser.util.DialogUtils;
import ixnotec.best.browser.util.DownloadHandler;
import ixnotec.best.browser.util.DownloadRequest;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.ToastUtils;
import ixnotec.best.browser.util.TimeUtils;
import ixnotec.best.browser.util.UrlUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The browser: the address bar, the tab strip with its tabs, the start page of speed dial lists,
 * the tab overview and the bottom bar of navigation buttons.
 */
public class Browser extends AppCompatActivity implements BrowsingProfile.ProfileListener {
    /**
     * Request code for the speech recognizer; onActivityResult matches it and opens the first
     * recognised phrase.
     */
    private static final int VOICE_SEARCH_REQUEST = 4418825;

    public SettingsHelper settings;
    public SharedPreferences preferences;
    public SQLiteDatabase database;
    public BrowsingProfile browsingProfile;

    public View rootView;
    public AddressBar addressBar;
    public ImageButton refreshButton;
    public ProgressBar progressBar;
    public TextView tabCountText;
    public BottomBar bottomBar;
    private View toolbar;
    private View speedDialContainer;

    public TabManager tabManager;
    public TabRecyclerView tabRecyclerView;
    public TabLinearLayoutManager tabLayoutManager;
    public TabPager tabPager;
    public TabOverview tabOverview;
    public final TabStack tabStack = new TabStack();
    public final ClosedTabs closedTabs = new ClosedTabs();
    public final StateTracker stateTracker = new StateTracker();
    /**
     * False while the strip is scrolling toward a target tab; updateTabState recomputes it from
     * scrollTargetPosition.
     */
    public boolean tabSettled = true;

    public SpeedDialListsAdapter speedDialListsAdapter;
    public ImageView favesListIcon;
    public ImageView whatsHotListIcon;
    public ImageView savedForLaterListIcon;
    public ImageView historyListIcon;
    public View historyListControls;
    public View savedForLaterListControls;
    /** The list the start page shows: its category, tag filters and filter text. */
    public int currentCategory = 0;
    /**
     * These are passed back to reloadCurrentList whenever the start page reloads or an edit screen
     * returns, so the same filtered list reappears.
     */
    public ArrayList<Integer> currentTagIds = new ArrayList<>();
    public String currentFilter;

    public VideoControls videoControls;
    public NightModeTint nightModeTint;
    public TagPopupController tagPopup;
    public final FloatingMenu floatingMenu = new FloatingMenu();
    public final ActionRouter actionRouter = new ActionRouter();
    public final SearchEngineInfo searchEngine = new SearchEngineInfo();
    public final UrlBuilder urlBuilder = new UrlBuilder();
    public final BrowserState browserState = new BrowserState();
    public final SessionTimer sessionTimer = new SessionTimer();
    /** The system's text selection menu, whose items the selection menu runs. */
    public Menu optionsMenu;
    private ActionMode actionMode;
    public DownloadRequest pendingDownload;
    public ParagraphReceiver paragraphReceiver;
    /** The tab listen mode reads. */
    public Integer textToSpeechTabId;
    private BatteryLevelReceiver batteryLevelReceiver;
    private boolean videoFullscreen = false;
    /** The style the browser was created with; another chosen in settings recreates it. */
    private int themeId;
    /**
     * Filled by getWhitelist from resources on first use and reused after that.
     */
    private List<String> adHosts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        settings = new SettingsHelper(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        themeId = ThemeUtils.themeFor(settings);
        // The theme must be set before super.onCreate and setContentView, or the views would
        // inflate with the manifest theme. themeId is kept so onResume can detect a change.
        setTheme(themeId);
        // Applied with force on top of the chosen theme, so its attributes win over the theme's
        // own. The layout supplies its own toolbar.
        getTheme().applyStyle(R.style.NoActionBar, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        // The shared helper's writable database is held for the activity's life and handed to the
        // bookmark queries.
        database = BrowserDatabaseHelper.getInstance(this).getWritableDatabase();

        rootView = findViewById(R.id.browser_root);
        toolbar = findViewById(R.id.toolbar);
        addressBar = findViewById(R.id.address_bar);
        refreshButton = findViewById(R.id.refresh_stop_btn);
        progressBar = findViewById(R.id.page_progress);
        tabCountText = findViewById(R.id.tab_count_text);
        bottomBar = new BottomBar(findViewById(R.id.bottom_bar));
        speedDialContainer = findViewById(R.id.speed_dial_container);
        favesListIcon = findViewById(R.id.faves_list_icon);
        whatsHotListIcon = findViewById(R.id.whats_hot_list_icon);
        savedForLaterListIcon = findViewById(R.id.saved_for_later_list_icon);
        historyListIcon = findViewById(R.id.history_list_icon);
        historyListControls = findViewById(R.id.history_list_controls);
        savedForLaterListControls = findViewById(R.id.saved_for_later_list_controls);

        // TabManager has to exist before the strip adapter, because the adapter's item count and
        // bindings read it.
        tabManager = new TabManager(this);
        tabPager = new TabPager();
        tabRecyclerView = findViewById(R.id.tab_strip);
        tabLayoutManager = new TabLinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        tabRecyclerView.setLayoutManager(tabLayoutManager);
        // The snap helper makes the horizontal strip come to rest on whole tabs, one per strip
        // width.
        new PagerSnapHelper().attachToRecyclerView(tabRecyclerView);
        tabRecyclerView.setAdapter(new TabStripAdapter());
        // TabOverview looks up its views in field initialisers, so it can only be built after
        // setContentView.
        tabOverview = new TabOverview();

        SpeedDialListsRecyclerView lists = findViewById(R.id.speed_dial_lists);
        lists.attachBrowser(this);
        speedDialListsAdapter = new SpeedDialListsAdapter(this, preferences, lists);
        videoControls = new VideoControls(this);
        nightModeTint = new NightModeTint(this, findViewById(R.id.night_mode_tint_container), this, findViewById(R.id.dim_overlay));
        tagPopup = new TagPopupController(this, findViewById(R.id.tag_popup_mount), this);

        // Profile 2 is used while private mode is on and profile 1 otherwise; onResume and
        // switchProfile keep this same mapping.
        browsingProfile = BrowsingProfile.load(settings.isPrivateMode() ? 2 : 1, settings);
        if (settings.isPrivateMode()) {
            startService(new Intent(this, IncognitoModeNotificationService.class));
        }
        batteryLevelReceiver = new BatteryLevelReceiver(this, this);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
        // level at once. onDestroy unregisters it.
        registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Listeners are bound and saved tabs restored before the intent is handled. That way a
        // link from another app opens in a new tab placed after the restored current tab.
        bindToolbar();
        restoreTabs();
        handleIntent(getIntent());
    }

    private void bindToolbar() {
        addressBar.setOnEditorActionListener((v, actionId, event) -> {
            // Some keyboards send IME_ACTION_GO and others an Enter key event; both submit.
            // Returning true consumes the action even when build gives null, so an empty bar with
            // no home page does nothing.
            if (actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                String url = urlBuilder.build(addressBar.getText().toString());
                if (url != null) {
                    openUrl(url, true, "addressBar", false);
                    // Passing false drops focus and the keyboard, and lets updateTabState put the
                    // tab's address back into the bar.
                    updateToolbar(false);
                }
                return true;
            }
            return false;
        });
        addressBar.setOnFocusChangeListener((v, focused) -> {
            if (focused) {
                // Focusing the bar brings up the start page without reloading, so the list already
                // shown stays.
                showStartPage(false, 0L, false, false, false, "address bar focused", true);
            }
        });
        addressBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only edits made while the bar has focus reload the list. updateTabState writes
                // the bar only while it is unfocused, so its setText calls never trigger a reload.
                // The reload asks for category 0 with no tags and a null filter.
                if (addressBar.hasFocus()) {
                    speedDialListsAdapter.reloadCurrentList(0, new ArrayList<>(), null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        refreshButton.setOnClickListener(v -> {
            BrowserTab tab = getCurrentTab();
            if (tab != null) {
                tab.getWebViewClient().refreshOrStop();
            }
        });
        findViewById(R.id.page_menu_btn).setOnClickListener(v -> runNavAction("pageMenu"));
        tabCountText.setOnClickListener(v -> runNavAction("viewTabsOverview"));
        historyListControls.setOnClickListener(v -> addressBar.focusAndShowKeyboard());
        savedForLaterListControls.setOnClickListener(v -> speedDialListsAdapter.reloadCurrentList(-18, new ArrayList<>(), null));
        // The four icons select lists 0 to 3 in this order, and showHistoryFor selects 3 as well.
        // The true argument is passed by clicks only.
        favesListIcon.setOnClickListener(v -> speedDialListsAdapter.selectList(0, true));
        whatsHotListIcon.setOnClickListener(v -> speedDialListsAdapter.selectList(1, true));
        savedForLaterListIcon.setOnClickListener(v -> speedDialListsAdapter.selectList(2, true));
        historyListIcon.setOnClickListener(v -> speedDialListsAdapter.selectList(3, true));
    }

    /** Opens the tabs of the last session and goes to the saved position. */
    private void restoreTabs() {
        try {
            // openTabs holds a JSON array of addresses in strip order, with JSON null for an empty
            // tab, exactly as saveTabs writes it.
            JSONArray urls = new JSONArray(preferences.getString("openTabs", "[]"));
            for (int i = 0; i < urls.length(); i++) {
                // Tabs are inserted in order and not selected. The first one still becomes
                // current, because insertTab selects a tab that is the only one. A null address is
                // skipped by insertTab's load check.
                insertTab(i, urls.isNull(i) ? null : urls.getString(i), true, 0, "speedDial", false, false);
            }
        } catch (JSONException e) {
            // A corrupt saved string keeps whatever tabs were inserted before the failing index.
            logException(e, this);
        }
        // Guarantees at least one tab, so the clamp below never works with a count of zero.
        if (tabManager.getTabCount() == 0) {
            insertTab(0, null, false, 0, "speedDial", false, false);
        }
        // The saved position is clamped to the last tab: a saved 7 with 3 restored tabs gives 2.
        tabManager.setCurrentTab(Math.min(settings.getSavedTabPosition(), tabManager.getTabCount() - 1));
    }

    private void saveTabs() {
        JSONArray urls = new JSONArray();
        for (TabEntry entry : tabManager.getEntries()) {
            // Empty tabs are written as JSON null, which restoreTabs recognises through isNull.
            urls.put(entry.url == null ? JSONObject.NULL : entry.url);
        }
        // apply writes asynchronously, so onPause returns without waiting. The saved position is
        // the strip's current index.
        preferences.edit().putString("openTabs", urls.toString()).putInt("savedTabPosition", getCurrentTabIndex(false)).apply();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /** Links from other apps and shortcuts, and the search widget's bar and microphone. */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // A view intent without data, or any other action, falls through and does nothing.
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            // External links always open in a new tab after the current one and become current.
            openUrl(intent.getDataString(), true, "externalApp", true);
        } else if ("ixnotec.best.browser.new_search".equals(action)) {
            // The search widget's action opens the start page with an empty, focused address bar
            // and a reloaded list.
            showStartPage(false, 0L, true, true, true, "search widget", true);
        } else if ("ixnotec.best.browser.new_voice_search".equals(action)) {
            Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            try {
                // The recognised text comes back through onActivityResult under
                // VOICE_SEARCH_REQUEST.
                startActivityForResult(voice, VOICE_SEARCH_REQUEST);
            } catch (ActivityNotFoundException e) {
                // With no speech recognizer installed, this falls back to the same typed search as
                // the search widget action.
                showStartPage(false, 0L, true, true, true, "no voice search", true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cached settings are dropped first, so the comparisons below see values changed in the
        // settings screen.
        settings.invalidateCache();
        if (themeId != ThemeUtils.themeFor(settings)) {
            // recreate reruns onCreate with the new theme. Returning at once skips work on views
            // that are about to be rebuilt.
            recreate();
            return;
        }
        // Paired with sessionTimer.stop in onPause; the time in between is added to the
        // sessionMillis preference.
        sessionTimer.start();
        // Compares the private-mode setting with the profile in use and switches when they
        // disagree, for example after private mode was toggled in settings.
        if (settings.isPrivateMode() != (browsingProfile.getProfileId() == 2)) {
            switchProfile(settings.isPrivateMode() ? 2 : 1);
        }
        if (settings.isDirty()) {
            // The dirty flag is cleared before the loop, so each change pushes the desktop-mode
            // setting to every tab once.
            settings.markDirty(false);
            for (TabEntry entry : tabManager.getEntries()) {
                entry.tab.getWebViewClient().setDesktopMode(settings.isDesktopModeEnabled(null), true, null);
            }
        }
        nightModeTint.refreshTint();
        if (nightModeTint.isAutoEnabledOnResume()) {
            nightModeTint.show(false, 4500);
        }
        if (settings.isHideSystemNavBar()) {
            // Immersive mode is only applied here. restoreBrowserUi clears it when the setting is
            // off.
            setImmersiveMode(getWindow(), settings.isShowTimeEnabled());
        }
        // Reapplies the bar height and the button icons, which the settings screen may have
        // changed.
        bottomBar.update();
    }

    @Override
    protected void onPause() {
        sessionTimer.stop("paused");
        // Tabs are saved on every pause, because the process may be killed later without onDestroy
        // running.
        saveTabs();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(batteryLevelReceiver);
        // The paragraph receiver is unregistered only when one was set.
        if (paragraphReceiver != null) {
            unregisterReceiver(paragraphReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch is timestamped before it is dispatched. This lets hasRecentGesture tell
        // whether an action followed a touch within the last second.
        browserState.lastInteractionTime = TimeUtils.now();
        return super.dispatchTouchEvent(event);
    }

    // opening pages and tabs

    /** Loads the address in the current tab, or in a new tab after the current one. */
    public void openUrl(String url, boolean switchTo, String source, boolean newTab) {
        BrowserTab tab = getCurrentTab();
        // No current tab also forces a new tab, whatever newTab says.
        if (newTab || tab == null) {
            openNewTab(url, switchTo, source, true);
        } else {
            // Loading in place: the page replaces the start page, and the bar and progress follow
            // the current tab.
            tab.loadUrl(url, true);
            tab.showPage();
            updateTabState();
        }
    }

    public void openNewTab(String url, boolean switchTo, String source, boolean animate) {
        // The tab goes right after the current one; with no tabs, -1 + 1 puts it at 0. A null
        // address makes an empty tab and nothing is loaded.
        insertTab(getCurrentTabIndex(false) + 1, url, url != null, 0, source, switchTo, animate);
    }

    /**
     * Adds a tab at the position; a closed tab with the id comes back instead of a new one. The
     * tab loads the address when load is set and becomes current when select is set.
     */
    public BrowserTab insertTab(int position, String url, boolean load, int id, String source, boolean select, boolean animate) {
        // find matches only positive ids, so id 0 always makes a new tab.
        TabEntry entry = closedTabs.find(id);
        if (entry != null) {
            // closedTabId 0 marks the entry as open again. The reused entry keeps its BrowserTab,
            // so no new tab object is built.
            entry.closedTabId = 0;
            entry.url = url;
        } else {
            // Tab ids come from a counter in preferences, so they stay unique across restarts: the
            // first tab gets 1 and the counter becomes 2.
            entry = new TabEntry(preferences.getInt("nextTabId", 1), url, source);
            preferences.edit().putInt("nextTabId", entry.id + 1).apply();
            // The new BrowserTab is not stored here; the code below reaches it only through
            // entry.tab.
            new BrowserTab(this, entry);
        }
        // Clamped to 0..count: with 3 tabs, position 7 becomes 3 (the end) and -1 becomes 0.
        position = Math.max(0, Math.min(position, tabManager.getTabCount()));
        tabManager.insert(position, entry);
        if (load && url != null) {
            entry.tab.loadUrl(url, true);
        }
        // A tab that is the only one always becomes current, even without select.
        if (select || tabManager.getTabCount() == 1) {
            tabManager.setCurrentTab(position);
        }
        // Refreshes the tab count shown in the toolbar.
        stateTracker.update("tab inserted", animate);
        return entry.tab;
    }

    /** A page's new window: a tab after the opener's, whose view the page gets through the transport. */
    public void openPopupWindow(int position, boolean select, TabEntry parent, WebView.WebViewTransport transport, WebView opener, Message resultMsg, String url) {
        BrowserTab tab = insertTab(position, null, false, 0, "otherTab", select, true);
        if (parent != null) {
            // The child's key is the opener's id, which TabStack.collapse uses to close every tab
            // opened from it.
            tab.getEntry().key = parent.id;
            parent.childCount++;
        }
        // The new tab's WebView is handed to the requesting page through the transport. Sending
        // resultMsg completes the window creation, and the page's own load then arrives in that
        // view.
        transport.setWebView(tab.webView);
        resultMsg.sendToTarget();
        if (select) {
            tab.showPage();
        }
    }

    /** Video pages play in the app that handles them, else in a new tab. */
    public void openVideo(String url) {
        try {
            // Any app that handles a view intent for the address gets it. Only when none exists
            // does the video open in a new tab.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            openUrl(url, true, "otherTab", true);
        }
    }

    public void openVideoDownloader(String url) {
        DownloadHandler.startDownload(url, null, null, UrlUtils.getMimeType(url), 0, this);
    }

    public void download(String url) {
        BrowserTab tab = getCurrentTab();
        // Passes the current tab's user agent so the download request matches the page's own
        // requests; it is null when there is no tab.
        DownloadHandler.startDownload(url, tab != null ? tab.webView.getSettings().getUserAgentString() : null, null, UrlUtils.getMimeType(url), 0, this);
    }

    public void openSettings() {
        startActivity(new Intent(this, BrowserSettingsActivity.class));
    }

    /** The history list shows, for the site of the address. */
    public void showHistoryFor(String address) {
        speedDialListsAdapter.selectList(3, false);
    }

    public String getCurrentUrl() {
        BrowserTab tab = getCurrentTab();
        return tab == null ? null : tab.getTabUrl(null);
    }

    // tabs

    public BrowserTab getCurrentTab() {
        TabEntry entry = getCurrentTabInfo(false);
        return entry == null ? null : entry.tab;
    }

    /** The tab a switch is heading for, else the one the strip shows; -1 with no tabs. */
    public int getCurrentTabIndex(boolean unused) {
        // A non-negative scrollTargetPosition means an animated switch is heading to that tab, so
        // it counts as current already.
        int position = tabRecyclerView.scrollTargetPosition;
        if (position < 0) {
            // Otherwise the tab filling the strip is used. This is -1 while the strip rests
            // between two tabs.
            position = tabLayoutManager.findFirstCompletelyVisibleItemPosition();
        }
        if (position < 0 || position >= tabManager.getTabCount()) {
            // A -1 or out-of-range position falls back to the manager's own current index.
            position = tabManager.getCurrentIndex();
        }
        return position;
    }

    public TabEntry getCurrentTabInfo(boolean unused) {
        int position = getCurrentTabIndex(false);
        // hasEntry guards against the -1 returned when there are no tabs.
        return tabManager.hasEntry(position) ? tabManager.getTabEntry(position) : null;
    }

    /**
     * Closes the tab; forget leaves it out of the closed tabs. With no tab left the browser exits
     * or shows the start page, as the settings say.
     */
    public void closeTab(int position, boolean animate, boolean forget, boolean fromUser) {
        // The entry is read before closing, since the position no longer refers to it afterwards.
        TabEntry entry = tabManager.hasEntry(position) ? tabManager.getTabEntry(position) : null;
        tabManager.closeTab(position);
        if (forget && entry != null) {
            // Removing it with reopened false also destroys its WebView, so a forgotten tab cannot
            // be restored.
            closedTabs.remove(entry.id, false);
        }
        if (tabManager.getTabCount() == 0) {
            // Whether an empty strip exits the browser or shows the start page is a setting.
            if (settings.shouldExitOnLastTabClose()) {
                onLastTabClosed();
            } else {
                showStartPage(animate, 0L, false, true, true, "closed last tab", false);
            }
        }
        // Also runs after finish; with no tab left, getCurrentTabInfo is null and only the count
        // is updated.
        updateTabState();
    }

    public void restoreClosedTab(TabEntry entry) {
        int position = getCurrentTabIndex(false) + 1;
        // reopened true keeps the WebView alive, because the same tab object returns to the strip.
        closedTabs.remove(entry.id, true);
        entry.closedTabId = 0;
        tabManager.insert(position, entry);
        tabManager.setCurrentTab(position);
        // A WebView that still holds a page is shown as it is. Only one with no address of its own
        // loads the saved address.
        if (entry.url != null && entry.tab.webView.getUrl() == null) {
            entry.tab.loadUrl(entry.url, true);
        }
        // The overview is closed before the tab is shown, so the page ends up visible.
        tabOverview.close(true);
        entry.tab.showPage();
    }

    /** The user closed the last tab: the browser exits, clearing what the profile clears on exit as the settings now say. */
    public void onLastTabClosed() {
        BrowsingProfile.load(browsingProfile.getProfileId(), settings).switchProfile(null, true, this);
        // finish follows the clearing call, so the activity ends only after that call returns.
        finish();
    }

    /**
     * Notes why the strip's swipe ends. The settle itself turns scrolling off; a drag that stopped
     * between tabs keeps it, so the strip's snap moves on to the nearest tab and settles there.
     */
    public void lockTabSwipe(String reason) {
        Log.d("TABSWIPE", "locked: " + reason);
    }

    /** The current tab takes the address bar, progress bar and tab count; a tab without a page shows the start page. */
    public void updateTabState() {
        // tabSettled is true only when no switch target is pending.
        tabSettled = tabRecyclerView.scrollTargetPosition < 0;
        TabEntry entry = getCurrentTabInfo(false);
        stateTracker.update("tab state", false);
        if (entry == null) {
            return;
        }
        // The bar is not overwritten while the user is typing in it.
        if (!addressBar.hasFocus()) {
            // An empty tab shows an empty bar; otherwise the bar shows the tab's address as
            // formatted for display.
            addressBar.setText(entry.url == null ? "" : UrlUtils.formatForDisplay(entry.tab.getTabUrl(null), this, false));
            entry.tab.getWebViewClient().refreshAddress();
        }
        updateTopButtons();
        if (entry.url == null && entry.content == null) {
            showStartPage(false, 0L, false, false, false, "empty tab", true);
        }
    }

    public void updateTopButtons() {
        BrowserTab tab = getCurrentTab();
        if (tab != null) {
            tab.getWebViewClient().updateProgress(null);
        }
    }

    public void updateOverview(View container, boolean animate) {
        stateTracker.update("overview", animate);
        tabOverview.thumbsRecyclerView.centerOnTab(getCurrentTabIndex(false));
    }

    public int getTabWidth() {
        // Returns at least 1, so callers dividing by it never divide by zero before layout, when
        // getWidth is still 0.
        return Math.max(1, tabRecyclerView.getWidth());
    }

    public String getViewMode() {
        return settings.getLayoutSetting();
    }

    public int getContentWidth() {
        return Math.max(1, rootView.getWidth());
    }

    // start page

    /**
     * Shows the start page over the tab: focusAddressBar puts the cursor in the address bar,
     * reload loads the shown list again and clearAddress empties the address bar.
     */
    public void showStartPage(boolean animate, long delay, boolean focusAddressBar, boolean reload, boolean clearAddress, String reason, boolean keepList) {
        // This container's visibility is exactly what isStartPageShown reports.
        speedDialContainer.setVisibility(View.VISIBLE);
        if (clearAddress) {
            addressBar.setText("");
        }
        if (focusAddressBar) {
            addressBar.focusAndShowKeyboard();
        }
        if (reload) {
            // Reloads the list with the remembered category, tags and filter.
            speedDialListsAdapter.reloadCurrentList(currentCategory, currentTagIds, currentFilter);
        }
    }

    public void hideStartPage(boolean animate) {
        speedDialContainer.setVisibility(View.GONE);
    }

    public boolean isStartPageShown() {
        return speedDialContainer.getVisibility() == View.VISIBLE;
    }

    public void onSpeedDialListReloaded() {
        bottomBar.update();
    }

    public boolean isAddressBarActive(boolean unused) {
        return addressBar.hasFocus();
    }

    /** After an item opens: the address bar gives up the keyboard and shows the tab's address. */
    public void updateToolbar(boolean focus) {
        // Focus false clears focus before updateTabState runs, because that method rewrites the
        // bar only while it is unfocused.
        addressBar.setFocused(focus);
        forceCloseKeyboard(addressBar);
        updateTabState();
    }

    // favourites and read later

    /**
     * Makes the address a favourite of the type, or, when it already is one, no longer a
     * favourite; the icon shows which. A quote keeps its text as title; a video without a title
     * takes the page's. Returns the item as it is now.
     */
    public Bookmark resolveBookmark(ImageView icon, String url, String title, String source, Integer type, Bookmark existing, String imageUrl) {
        // With no address there is nothing to save: null is returned and the icon is left
        // untouched.
        if (url == null) {
            return null;
        }
        // The item is looked up by address, type and title; when that finds nothing, the caller's
        // item is used instead.
        Bookmark current = BookmarkDao.findBookmark(url, type, title, database, false);
        if (current == null) {
            current = existing;
        }
        // When the item is already a favourite, this acts as a toggle: the favourite is deleted
        // and the item is read again by id, so the caller gets its state after the removal.
        if (current != null && current.isFavourite()) {
            BookmarkDao.deleteFave(this, current.id);
            ThemeUtils.setFaveIcon(false, icon, this, source);
            showSnackbar(getString(R.string.fave_removed), null);
            return BookmarkDao.getItemById(current.id, database);
        }
        BrowserTab tab = getCurrentTab();
        // A missing title, or the marker asking for one, takes the current tab's title.
        if ((title == null || title.isEmpty() || title.equals("__prompt_for_title__")) && tab != null) {
            title = tab.getTitle();
        }
        // For type 3 the found item's id is not reused: id 0 is passed, so each quote is saved as
        // a new item.
        boolean quote = type != null && type == 3;
        Bookmark saved = BookmarkDao.saveItem(this, current != null && !quote ? current.id : 0, url, title, 0, true, !quote, type, imageUrl, database, null, null, null);
        // The icon shows the saved state only when saveItem returned an item.
        ThemeUtils.setFaveIcon(saved != null, icon, this, source);
        showSnackbar(getString(R.string.fave_added), null);
        return saved;
    }

    /**
     * Saves the address for later, with a copy of the page when its view is given, or takes it
     * off the list when it is on it.
     */
    public void saveBookmark(String url, Bookmark existing, View button, BrowserTab tab, String title, WebView webView) {
        Bookmark current = BookmarkDao.findReadLater(url, database);
        if (current == null) {
            current = existing;
        }
        boolean saved;
        // Already saved for later: the item is saved again with its address and daily limit and
        // both flags false. It is then deleted outright unless it is still a favourite.
        if (current != null && current.isReadLater()) {
            BookmarkDao.saveItem(this, current.id, current.address, null, current.dailyUsageLimit, false, false, null, null, database, 0, null, null);
            if (!current.isFavourite()) {
                BookmarkDao.deleteItem(database, current.id, true);
            }
            saved = false;
        } else {
            Bookmark item = BookmarkDao.saveItem(this, current != null ? current.id : 0, url, title, 0, false, true, null, null, database, 1, null, null);
            // saved is true only when saveItem returned an item. Only then is a web archive of the
            // page written to a path made from the new item's id.
            saved = item != null;
            if (saved && webView != null) {
                webView.saveWebArchive(DownloadHandler.getSavedPagePath(item.id, this, false));
            }
        }
        // The button must contain child views tagged icon and caption; both are switched to the
        // new state.
        ThemeUtils.setReadLaterIcon(saved, button.findViewWithTag("icon"), this, "contextMenu");
        ThemeUtils.setReadLaterCaption(url, button.findViewWithTag("caption"), saved, this);
        showSnackbar(getString(saved ? R.string.saved_for_later : R.string.removed_from_saved_for_later), null);
    }

    /** Edits the favourite, or adds the address as one. */
    public void editFave(Bookmark item, String url, boolean justAdded) {
        Intent intent = new Intent(this, EditItemActivity.class);
        if (item != null) {
            // An existing item is edited by its id; otherwise the address is passed so the screen
            // creates a new favourite.
            intent.putExtra("editId", item.id);
        } else {
            intent.putExtra("faveAddress", url);
        }
        intent.putExtra("hasJustBeenAdded", justAdded);
        // onActivityResult handles this request code by clearing the favourites cache and
        // reloading the shown list.
        startActivityForResult(intent, 23324345);
    }

    // messages

    /** Shows the text, centred when a gravity is given; safe from any thread. */
    public void showSnackbar(String text, Integer gravity) {
        // runOnUiThread runs the block at once when called on the main thread and posts it
        // otherwise.
        runOnUiThread(() -> {
            if (gravity != null) {
                // A gravity means a toast placed with that gravity instead of a snackbar.
                ToastUtils.showToast(this, text, gravity);
            } else {
                Snackbar.make(rootView, text, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /** Logs the error and appends it to the private file error_log, which a problem report sends. */
    public static void logException(Throwable error, Context context) {
        Log.e("HARBORLIGHTERROR", "Error", error);
        // MODE_APPEND keeps earlier entries. The try-with-resources closes the writer even when
        // println throws.
        try (PrintWriter out = new PrintWriter(context.openFileOutput("error_log", Context.MODE_APPEND))) {
            out.println(new Date() + " " + Log.getStackTraceString(error));
        } catch (Exception e) {
            // A failure to write is only logged, so reporting an error never throws to the caller.
            Log.e("HARBORLIGHTERROR", "Unable to write the error log", e);
        }
    }

    public static void copyText(Context context, String text, String toast) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text also serves as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package should always succeed; "?" is returned if it does
            // not.
            return "?";
        }
    }

    /** Full screen; showTime keeps the status bar with the time. */
    public static void setImmersiveMode(Window window, boolean showTime) {
        // Sticky immersive mode hides the navigation bar and lets it reappear only briefly on a
        // swipe. LAYOUT_HIDE_NAVIGATION lays content out as if the bar were hidden, so the page
        // does not jump.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (!showTime) {
            // FULLSCREEN also hides the status bar. It is left out when the time should stay
            // visible.
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    public static void clearImmersiveMode(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public static boolean arePermissionsGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // An empty result array, as when the request was interrupted, counts as not granted.
        return grantResults.length > 0;
    }

    /** An edit screen is done: the favourites are read again when the lists next show. */
    public static void handleActivityReturn(Intent intent) {
        // The intent is not read, so a null data intent from onActivityResult is fine.
        FavesAdapter.cachedFaves = null;
    }

    /** The night mode button shows the level: off, dim or lights off. */
    public static void applyNightModeButton(int level, ImageView icon, View caption) {
        Context context = icon.getContext();
        if (level == 0) {
            ThemeUtils.setButtonInactive(context, icon, caption);
        } else {
            ThemeUtils.setButtonActive(context, icon, caption);
        }
        // The label index is clamped to 0..2: level 5 shows lights off and -1 shows plain night
        // mode. Any level other than 0, even a negative one, marks the button active.
        int[] labels = {R.string.night_mode, R.string.night_mode_dim, R.string.night_mode_lights_off};
        ((TextView) caption).setText(labels[Math.max(0, Math.min(level, 2))]);
    }

    // the browser's views

    public void setToolbarVisible(boolean visible) {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public View getToolbarView() {
        return toolbar;
    }

    public View getBottomBar() {
        return bottomBar.view;
    }

    public void hideBrowserBars() {
        toolbar.setVisibility(View.GONE);
        bottomBar.view.setVisibility(View.GONE);
    }

    public void setBrowserUiHidden(boolean hidden) {
        int visibility = hidden ? View.GONE : View.VISIBLE;
        toolbar.setVisibility(visibility);
        bottomBar.view.setVisibility(visibility);
        // The page layout goes INVISIBLE rather than GONE, so it keeps its size while hidden.
        findViewById(R.id.browser_layout).setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    public void restoreBrowserUi() {
        setBrowserUiHidden(false);
        // Immersive mode stays on when the user has chosen to hide the system navigation bar
        // anyway.
        if (!settings.isHideSystemNavBar()) {
            clearImmersiveMode(getWindow());
        }
    }

    public void enterFullscreen() {
        videoFullscreen = true;
        // false hides the status bar as well, for the video.
        setImmersiveMode(getWindow(), false);
    }

    public boolean isVideoFullscreen() {
        return videoFullscreen;
    }

    public void onFullscreenVideoHidden() {
        videoFullscreen = false;
    }

    public boolean isOverlayOpen() {
        BrowserTab tab = getCurrentTab();
        // Any popup, whether on the browser or on the current tab, counts as an open overlay.
        return tagPopup.isShowing() || nightModeTint.isShowing()
                || (tab != null && (tab.contextMenu.isShowing() || tab.pageContextMenu.isMenuShown() || tab.siteSettings.isShowing()));
    }

    public void flashView(View view, boolean longFlash) {
        // The view fades to 20% opacity and back. A repeat count of 1 with REVERSE plays the fade
        // twice, so a flash lasts 400 or 1200 ms.
        AlphaAnimation flash = new AlphaAnimation(1f, 0.2f);
        flash.setDuration(longFlash ? 600 : 200);
        flash.setRepeatCount(1);
        flash.setRepeatMode(AlphaAnimation.REVERSE);
        view.startAnimation(flash);
    }

    public void clearSelection() {
        BrowserTab tab = getCurrentTab();
        if (tab != null) {
            tab.selectionHelper.clear();
        }
        // The system selection mode is finished and forgotten, so the next onActionModeStarted
        // stores a fresh one.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    public void forceCloseKeyboard(View view) {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null && view != null) {
            keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The selected number goes into the address bar, to work with. */
    public void setScale(Double value) {
        if (value == null) {
            return;
        }
        // Whole numbers lose the trailing ".0": 3.0 shows as "3", while 2.5 stays "2.5".
        String text = value == Math.rint(value) ? String.valueOf(value.longValue()) : String.valueOf(value);
        // The start page is shown without reloading, then the text is set and focused. Focusing
        // selects everything, so typing replaces the number.
        showStartPage(false, 0L, false, false, false, "number", true);
        addressBar.setText(text);
        addressBar.focusAndShowKeyboard();
    }

    public boolean isRightToLeft() {
        return ThemeUtils.isRightToLeft(this);
    }

    public boolean showNightModeOptions() {
        nightModeTint.show(false, 4500);
        return true;
    }

    // listen mode

    /** Stops reading, and resets the page menu of the tab that was read. */
    public void stopTextToSpeech() {
        stopService(new Intent(this, TextToSpeechMediaControllerService.class));
        // The tab is looked up before the id is cleared, because getListeningTab reads that id.
        BrowserTab read = getListeningTab();
        if (read != null) {
            read.pageContextMenu.stopTextToSpeech();
        }
        textToSpeechTabId = null;
    }

    /** The tab listen mode reads while its listen mode is on, else null. */
    private BrowserTab getListeningTab() {
        // A negative index, as for a tab that is no longer open, gives null.
        int position = textToSpeechTabId == null ? -1 : tabManager.indexOfTab(textToSpeechTabId);
        BrowserTab tab = position < 0 ? null : tabManager.getTabEntry(position).tab;
        return tab != null && tab.listenMode.playing ? tab : null;
    }

    public void showTextToSpeechControls() {
        showSnackbar(getString(R.string.listen_mode_started), null);
    }

    /** Reading goes on only while the read tab's listen mode is on. */
    public void onTextToSpeechBroadcast() {
        if (getListeningTab() == null) {
            // Stops the reading service when no tab is reading any more, for example after that
            // tab closed or its listen mode went off.
            stopService(new Intent(this, TextToSpeechMediaControllerService.class));
        }
    }

    // the device

    public boolean isOnline() {
        // getActiveNetworkInfo is null with no network, which counts as offline.
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public boolean isOnWifi() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Mobile data and every other network type return false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The hosts blocked as advertising spam. */
    public List<String> getWhitelist() {
        if (adHosts == null) {
            // Arrays.asList gives a fixed-size list over the resource array, which is read once.
            adHosts = Arrays.asList(getResources().getStringArray(R.array.ad_hosts));
        }
        return adHosts;
    }

    // navigation buttons

    /** Runs what a navigation button is set to do. */
    public void runNavAction(String action) {
        BrowserTab tab = getCurrentTab();
        // The action names are the strings stored in settings for each button. An unknown name
        // does nothing.
        switch (action) {
            case "back":
                onBackPressed();
                break;
            case "forward":
                if (tab != null && tab.webView.canGoForward()) {
                    tab.webView.goForward();
                }
                break;
            case "refresh":
                if (tab != null) {
                    tab.runAction("refresh");
                }
                break;
            case "speedDial":
                // This button toggles: a visible start page is hidden, otherwise the start page is
                // shown with its list reloaded.
                if (isStartPageShown()) {
                    hideStartPage(true);
                } else {
                    showStartPage(true, 0L, false, true, false, "nav button", true);
                }
                break;
            case "pageMenu":
                if (tab != null) {
                    if (tab.pageContextMenu.isMenuShown()) {
                        tab.pageContextMenu.hideMenu();
                    } else {
                        tab.pageContextMenu.showMenu();
                    }
                }
                break;
            // Both names open the tab overview.
            case "viewTabs":
            case "viewTabsOverview":
                tabOverview.show();
                break;
            case "newTab":
                openNewTab(null, true, "speedDial", true);
                break;
            case "sharePageUrl":
                if (tab != null) {
                    tab.runAction("sharePageUrl");
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        BrowserTab tab = getCurrentTab();
        // Back closes the topmost thing first, in this order: overview, fullscreen video, find
        // bar, context menu, page menu, the start page over a loaded tab, then the page's history.
        // Only after all of these does the activity's default back run.
        if (tabOverview.isShown()) {
            tabOverview.close(true);
        } else if (videoFullscreen && tab != null) {
            tab.getChromeClient().onHideCustomView();
        } else if (tab != null && tab.findInPage.isShown()) {
            tab.findInPage.closeFind();
        } else if (tab != null && tab.contextMenu.isShowing()) {
            tab.contextMenu.hide();
        } else if (tab != null && tab.pageContextMenu.isMenuShown()) {
            tab.pageContextMenu.hideMenu();
        } else if (isStartPageShown() && tab != null && tab.getEntry().url != null) {
            hideStartPage(true);
        } else if (tab != null && tab.webView.canGoBack()) {
            tab.getWebViewClient().navigateBack();
        } else {
            super.onBackPressed();
        }
    }

    // results

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3956291:
                BrowserTab tab = getCurrentTab();
                // Without a pending file-chooser callback there is nothing to answer. The callback
                // has to be answered once and then cleared.
                if (tab == null || tab.getChromeClient().filePathCallback == null) {
                    return;
                }
                Uri[] results = null;
                // A cancelled result leaves results null, which tells the WebView the chooser
                // returned nothing.
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        results = new Uri[]{data.getData()};
                    } else if (BrowserChromeClient.photoPath != null) {
                        results = new Uri[]{Uri.parse(BrowserChromeClient.photoPath)};
                    }
                }
                tab.getChromeClient().filePathCallback.onReceiveValue(results);
                // Cleared so the next file chooser can install its own callback.
                tab.getChromeClient().filePathCallback = null;
                break;
            case 23324345:
            case 9986253:
                // Both edit screens' returns clear the favourites cache and reload the list with
                // its current filters.
                handleActivityReturn(data);
                speedDialListsAdapter.reloadCurrentList(currentCategory, currentTagIds, currentFilter);
                break;
            case VOICE_SEARCH_REQUEST:
                // The recognizer's first result is its best match; urlBuilder turns it into an
                // address or a search.
                ArrayList<String> spoken = resultCode == RESULT_OK && data != null ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
                if (spoken != null && !spoken.isEmpty()) {
                    openUrl(urlBuilder.build(spoken.get(0)), true, "addressBar", false);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1232399) {
            // For the storage request, a grant runs the download held in pendingDownload. A
            // denial, or a missing pending download, shows a message instead.
            if (arePermissionsGranted(grantResults) && pendingDownload != null) {
                DownloadHandler.download(pendingDownload, this);
            } else {
                showSnackbar(getString(R.string.permission_required_to_access_storage), null);
            }
        } else if (requestCode == 583459 && arePermissionsGranted(grantResults)) {
            // For the other request code, a grant reloads the current page so it can try again
            // with the permission.
            BrowserTab tab = getCurrentTab();
            if (tab != null) {
                tab.webView.reload();
            }
        }
    }

    /** A text selection: its menu items are read and the selection menu opens for the selected text. */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        BrowserTab tab = getCurrentTab();
        if (tab == null || mode.getMenu() == null) {
            return;
        }
        // Stored so clearSelection can finish it later.
        actionMode = mode;
        optionsMenu = mode.getMenu();
        // Built before the asynchronous script runs, while optionsMenu is still the menu of this
        // mode.
        final MenuActionIds menuContext = MenuActionIds.fromMenu(optionsMenu, this);
        // The script returns the selection type and text as a two-item array. evaluateJavascript
        // delivers it as a JSON string to the callback.
        tab.webView.evaluateJavascript("(function(){var s=window.getSelection();return [s.type, s.toString()];})()", value -> {
            String type = null;
            String text = null;
            try {
                JSONArray selection = new JSONArray(value);
                type = selection.getString(0);
                text = selection.getString(1);
            } catch (JSONException | NullPointerException e) {
                // no selection read from the page
            }
            // When parsing fails, type and text stay null and the menu still opens.
            tab.contextMenu.show("text selection", tab, HitTestInfo.create(type, text, menuContext, TimeUtils.now()), null);
        });
    }

    // browsing profiles

    private void switchProfile(int profileId) {
        BrowsingProfile profile = BrowsingProfile.load(profileId, settings);
        // The new profile switches from the old one before it replaces the field, so it still has
        // the old profile to read.
        profile.switchProfile(browsingProfile, false, this);
        browsingProfile = profile;
        for (TabEntry entry : tabManager.getEntries()) {
            // Every open tab's WebView follows the profile, going private when the new profile is
            // 2.
            entry.tab.webView.setPrivateBrowsing(profileId == 2, settings);
        }
        if (profileId == 2) {
            // The notification service starts only when entering profile 2.
            startService(new Intent(this, IncognitoModeNotificationService.class));
        }
    }

    /** A profile ends, or the browser is closed: its cookies go, and from storage too on closing. */
    @Override
    public void onStorageChanged(boolean exiting, int profileId, boolean storageEnabled) {
        // removeAllCookies clears the whole shared WebView cookie store, not just this profile's;
        // null means no completion callback.
        CookieManager.getInstance().removeAllCookies(null);
        if (exiting) {
            CookieStoreDao.clearCookiesForProfile(this, profileId);
        }
        // Ending profile 2 also stops the incognito notification service.
        if (profileId == 2) {
            TextToSpeechMediaControllerService.stopIncognitoNotificationService(this);
        }
    }

    /** A profile starts: its stored cookies come back. */
    @Override
    public void onProfileChanged(int profileId) {
        CookieManager cookies = CookieManager.getInstance();
        // Column 0 is read as the cookie's URL and column 1 as a semicolon-separated cookie
        // string. The try-with-resources closes the cursor.
        try (Cursor cursor = CookieStoreDao.queryCookiesForProfile(profileId, this)) {
            while (cursor.moveToNext()) {
                // Each part is set on its own, since setCookie takes one cookie per call, and
                // blank parts are skipped. For example, "a=1; b=2;" sets "a=1" and "b=2".
                for (String cookie : cursor.getString(1).split(";")) {
                    if (!cookie.trim().isEmpty()) {
                        cookies.setCookie(cursor.getString(0), cookie.trim());
                    }
                }
            }
        }
    }

    // the parts

    /** The tab strip: each item holds a tab's page. */
    private class TabStripAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each item is an empty full-size frame; the tab's own layout is moved into it when
            // the item is bound.
            FrameLayout page = new FrameLayout(Browser.this);
            page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(page) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FrameLayout page = (FrameLayout) holder.itemView;
            View tabLayout = tabManager.getTabEntry(position).tab.tabLayout;
            // A view can have only one parent, so the tab layout is detached from wherever it sits
            // before being added. When it is already in this frame, nothing changes.
            if (tabLayout.getParent() != page) {
                if (tabLayout.getParent() != null) {
                    ((ViewGroup) tabLayout.getParent()).removeView(tabLayout);
                }
                // removeAllViews drops any other tab's layout left behind in this recycled frame.
                page.removeAllViews();
                page.addView(tabLayout);
            }
        }

        @Override
        public int getItemCount() {
            return tabManager.getTabCount();
        }
    }

    /** Switches between tabs. */
    public class TabPager {
        /** The empty tab left for another one; it closes once the other shows. */
        public TabEntry previousTab;
        public boolean animating = false;

        public void showTab(int position) {
            TabEntry target = tabManager.hasEntry(position) ? tabManager.getTabEntry(position) : null;
            if (target == null) {
                return;
            }
            // While animating, the target is recorded for getCurrentTabIndex and the strip scrolls
            // to it. Otherwise the manager switches at once.
            if (animating) {
                tabRecyclerView.scrollTargetPosition = position;
                tabRecyclerView.smoothScrollToPosition(position);
            } else {
                tabManager.setCurrentTab(position);
            }
            // An empty tab the user moved away from is closed once a different tab shows, and its
            // WebView is destroyed. The target's index is looked up again because closing shifts
            // positions: a target at 3 with the empty tab at 1 moves to 2.
            if (previousTab != null && previousTab != target && previousTab.url == null) {
                int empty = tabManager.indexOfTab(previousTab.id);
                tabManager.closeTab(empty);
                closedTabs.remove(previousTab.id, false);
                tabManager.setCurrentTab(tabManager.indexOfTab(target.id));
            }
            // Always cleared, so only the next switch can close a given empty tab.
            previousTab = null;
            target.tab.setActive(true);
            if (target.url != null) {
                target.tab.showPage();
            }
        }

        public void setAnimating(boolean animating) {
            this.animating = animating;
        }

        public void cancelPendingSwitch() {
            tabRecyclerView.stopScroll();
            animating = false;
        }

        public void showCurrentTab() {
            BrowserTab tab = getCurrentTab();
            if (tab != null) {
                tab.setActive(true);
                tab.showPage();
            }
        }
    }

    /** The thumbnails of the tabs, over the browser. */
    public class TabOverview {
        public final View container = findViewById(R.id.tab_overview);
        public final TabOverviewThumbsRecyclerView thumbsRecyclerView = findViewById(R.id.tab_overview_thumbs);
        public final TabThumbAdapter thumbsAdapter = new TabThumbAdapter(Browser.this);

        TabOverview() {
            thumbsRecyclerView.setUp(thumbsAdapter, Browser.this);
            container.setOnClickListener(v -> close(true));
        }

        public void show() {
            BrowserTab tab = getCurrentTab();
            // Only a tab with a page gets a fresh thumbnail before the thumbnails are redrawn.
            if (tab != null && tab.getEntry().url != null) {
                tab.refreshThumbnail(false);
            }
            refresh();
            container.setVisibility(View.VISIBLE);
            // Centres the thumbnails on the current tab and refreshes the tab count.
            updateOverview(container, true);
        }

        public boolean isShown() {
            return container.getVisibility() == View.VISIBLE;
        }

        public void close(boolean animate) {
            container.setVisibility(View.GONE);
        }

        @SuppressWarnings("NotifyDataSetChanged")
        public void refresh() {
            thumbsAdapter.notifyDataSetChanged();
        }
    }

    /** The tabs opened from a tab. */
    public class TabStack {
        /** Closes the tabs opened from the tab with the key. */
        public void collapse(int key, boolean animate) {
            // Walking backwards means closing the tab at i never shifts entries that have not been
            // visited yet.
            for (int i = tabManager.getTabCount() - 1; i >= 0; i--) {
                TabEntry entry = tabManager.getTabEntry(i);
                // The parent itself, whose id equals the key, stays open and has its child count
                // reset to 0.
                if (entry.key == key && entry.id != key) {
                    tabManager.closeTab(i);
                }
                if (entry.id == key) {
                    entry.childCount = 0;
                }
            }
        }
    }

    /** The closed tabs, newest last; their pages stay until they drop off the end. */
    public class ClosedTabs extends ArrayList<TabEntry> {
        /**
         * At most ten closed tabs keep their pages; adding an eleventh pushes out the oldest.
         */
        private static final int KEPT = 10;

        @Override
        public boolean add(TabEntry entry) {
            // closedTabId equal to the id marks the entry as closed. insertTab and
            // restoreClosedTab set it back to 0.
            entry.closedTabId = entry.id;
            entry.tab.setActive(false);
            super.add(entry);
            if (size() > KEPT) {
                // The oldest entry, at index 0, is dropped and its WebView destroyed.
                remove(get(0).id, false);
            }
            return true;
        }

        public TabEntry find(int id) {
            for (TabEntry entry : this) {
                // An id of 0 or below never matches anything.
                if (id > 0 && entry.id == id) {
                    return entry;
                }
            }
            return null;
        }

        public CustomWebView getWebView(int id) {
            TabEntry entry = find(id);
            return entry == null ? null : entry.tab.webView;
        }

        /** Drops the closed tab; reopened keeps its page for the tab it is back in. */
        public void remove(int id, boolean reopened) {
            TabEntry entry = find(id);
            if (entry != null) {
                super.remove(entry);
                if (!reopened) {
                    // A dropped tab's WebView is destroyed to free its resources, so it must not
                    // be used afterwards.
                    entry.tab.webView.destroy();
                }
            }
        }
    }

    /** Keeps the tab count and bars up to date as the tabs change and scroll. */
    public class StateTracker {
        public long lastScrollTime = 0;

        public void update(String reason, boolean animate) {
            tabCountText.setText(String.valueOf(tabManager.getTabCount()));
        }

        public void notifyScroll(String reason) {
            lastScrollTime = TimeUtils.now();
        }
    }

    /** When the user last touched the browser. */
    public class BrowserState {
        public long lastInteractionTime = 0;

        public boolean hasRecentGesture() {
            // Recent means less than 1000 ms since the last touch: a touch at t followed by a
            // check at t+999 gives true, and at t+1000 gives false.
            return TimeUtils.now() - lastInteractionTime < 1000;
        }
    }

    /** Times a browsing session while the browser is in front and unlocked. */
    public class SessionTimer {
        private long startedAt = 0;

        public void start() {
            startedAt = TimeUtils.now();
        }

        public void stop(String reason) {
            // startedAt 0 means the timer is not running, so a stop without a start adds nothing.
            // Started at 10 000 and stopped at 70 000, it adds 60 000 ms to the stored total.
            if (startedAt > 0) {
                preferences.edit().putLong("sessionMillis", preferences.getLong("sessionMillis", 0) + TimeUtils.now() - startedAt).apply();
            }
            startedAt = 0;
        }
    }

    /** The menus that float over the page. */
    public class FloatingMenu {
        public void close(boolean animate, String reason) {
            BrowserTab tab = getCurrentTab();
            if (tab != null) {
                tab.pageContextMenu.hideMenu();
            }
            // The tag popup is dismissed whether or not there is a current tab.
            tagPopup.dismiss();
        }
    }

    /**
     * Runs the selection's search, dictionary and translate actions and pins addresses. A run
     * that is not once only stays on, so the next plain-text selection runs it at once.
     */
    public class ActionRouter {
        public boolean enabled = false;
        public String action;

        public void submit(String value, String action, boolean onceOnly) {
            // A repeating run remembers its action; a once-only run leaves the remembered setting
            // as it was.
            if (!onceOnly) {
                enabled = true;
                this.action = action;
            }
            switch (action) {
                case "search":
                    openUrl(UrlUtils.toSearchUrl(value, Browser.this, null), true, "otherTab", true);
                    break;
                case "dictionary":
                    // Dictionary uses the same search engine as search, with "define " put in
                    // front of the text.
                    openUrl(UrlUtils.toSearchUrl("define " + value, Browser.this, null), true, "otherTab", true);
                    break;
                case "translate":
                    // The text is URL-encoded before it goes into the query.
                    openUrl("https://translate.google.com/?sl=auto&op=translate&text=" + UrlUtils.encode(value), true, "otherTab", true);
                    break;
                case "customurl":
                    // The text becomes an address saved as a favourite and is then pinned. Nothing
                    // is pinned when saving fails.
                    Bookmark pinned = BookmarkDao.saveItem(Browser.this, 0, UrlUtils.toUrl(value), null, 0, true, true, 1, null, database, null, null, null);
                    if (pinned != null) {
                        BookmarkDao.pin(Browser.this, pinned.id);
                        showSnackbar(getString(R.string.pinned), null);
                    }
                    break;
            }
        }

        public void clear(boolean animate) {
            enabled = false;
            action = null;
        }
    }

    /** The search engine of the settings. */
    public class SearchEngineInfo {
        /** first: the engine's name, second: its address; for the engine of the settings when text is empty. */
        public StringPair lookupTitle(String engineUrl, boolean unused) {
            String url = engineUrl.isEmpty() ? settings.getSearchEngine() : engineUrl;
            String[] names = getResources().getStringArray(R.array.search_engine_names);
            String[] urls = getResources().getStringArray(R.array.search_engine_values);
            StringPair engine = new StringPair();
            engine.second = url;
            // An address not in the list gets a readable title made from the URL; a match in the
            // resource list replaces it. The name and value arrays must be parallel.
            engine.first = UrlUtils.getReadableTitle(url);
            for (int i = 0; i < urls.length; i++) {
                if (urls[i].equals(url)) {
                    // The loop has no break, so when several entries match, the last one wins.
                    engine.first = names[i];
                }
            }
            return engine;
        }

        public String getUrl() {
            return settings.getSearchEngine();
        }
    }

    /** Makes typed text into an address: itself when it is one, else a search; nothing gives the home page, if one is set. */
    public class UrlBuilder {
        public String build(String text) {
            // Null or blank text gives the home page, or null when none is set; callers treat null
            // as nothing to open.
            if (text == null || text.trim().isEmpty()) {
                String home = settings.getCustomHomePage();
                return home.isEmpty() ? null : UrlUtils.toUrl(home);
            }
            // Text that looks like an address is normalised; anything else becomes a search with
            // the chosen engine.
            return UrlUtils.isUrl(text) ? UrlUtils.normalizeUrl(text, true) : UrlUtils.toSearchUrl(text, Browser.this, null);
        }
    }

    /** The navigation buttons, each running the action the settings give it. */
    public class BottomBar {
        public final View view;
        private final ImageButton[] buttons;

        BottomBar(View view) {
            this.view = view;
            // Four buttons, numbered 1 to 4 in the settings.
            buttons = new ImageButton[]{view.findViewById(R.id.nav_button_1), view.findViewById(R.id.nav_button_2),
                    view.findViewById(R.id.nav_button_3), view.findViewById(R.id.nav_button_4)};
            for (int i = 0; i < buttons.length; i++) {
                // A final copy of the number lets each listener capture its own button.
                final int button = i + 1;
                buttons[i].setOnClickListener(v -> runNavAction(settings.getNavButtonAction(button)));
                buttons[i].setOnLongClickListener(v -> {
                    runNavAction(settings.getNavButtonLongPressAction(button));
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                });
            }
        }

        public void update() {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // The bar height follows the compact setting, and the icons follow each button's
            // current action.
            params.height = DialogUtils.getNavBarHeight(settings.isCompactNavBar(), Browser.this);
            view.setLayoutParams(params);
            String iconSet = settings.resolveIcons(null, true).first;
            for (int i = 0; i < buttons.length; i++) {
                ThemeUtils.applyButtonIcon(settings.getNavButtonAction(i + 1), buttons[i], iconSet, "navBar", false);
            }
        }
    }
}

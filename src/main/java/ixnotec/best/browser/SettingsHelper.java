/*
 * Wraps the app's default SharedPreferences with one typed getter per setting, each supplying its
 * own default when the key is absent. Numbers that settings screens save as strings go through
 * getInt, which also accepts a stored int, while night-mode, power-saving and history values are
 * written and read as real ints or floats. Per-site checks take a Bookmark and fall back to the
 * global key only when the site or its value is null. The theme name is the only cached value and
 * needs invalidateCache after it changes.
 */
package ixnotec.best.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.util.StringUtils;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads and writes the app's settings. The keys are those of the settings screens' XML; list
 * preferences store their values as strings. A site's own value (from its Bookmark, null when it
 * has none) wins over the global one.
 */
public class SettingsHelper {
    /**
     * Used to resolve the string resources that serve as defaults, such as the search engine and
     * the nav button actions.
     */
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Filled on the first getThemeName call; null means not read yet.
     */
    private String themeName;

    public SettingsHelper(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Parses the stored string first; a key saved as an int makes getString throw
     * ClassCastException, and the int is read instead. Example: "120" gives 120, an int 120 gives
     * 120 by the second path, and a missing key turns the default into a string and parses it
     * back.
     */
    private int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(preferences.getString(key, String.valueOf(defaultValue)));
        } catch (ClassCastException | NumberFormatException e) {
            return preferences.getInt(key, defaultValue);
        }
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Returns a new editor on each call; nothing is written until the caller calls apply or commit
     * on it.
     */
    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }

    // privacy and content

    /** "basic", "serious", "extreme" or "lite". */
    public String getPrivacyLevel(boolean current) {
        return getString("privacyModeLevel", "basic");
    }

    /** Marks that open tabs must take up changed settings when the browser comes back. */
    public void markDirty(boolean dirty) {
        // Written with apply, so the flag is in memory at once and reaches disk in the background.
        preferences.edit().putBoolean("settingsDirty", dirty).apply();
    }

    public boolean isDirty() {
        return getBoolean("settingsDirty", false);
    }

    public boolean isThirdPartyBlocked() {
        return getBoolean("blockThirdPartyCookies", true);
    }

    /** True while the incognito profile is on. */
    public boolean isPrivateMode() {
        return getBoolean("privateMode", false);
    }

    public boolean isDoNotTrackEnabled() {
        return getBoolean("doNotTrack", false);
    }

    /** "always", "never" or "onlyOnWiFi". */
    public String getImageLoadPolicy() {
        return getString("imageLoadPolicy", "always");
    }

    public boolean isAdBlockEnabled(Bookmark site) {
        // A site value of 1 blocks and any other stored value does not; with no site or no site
        // value, the global "blockAds" decides, true when unset. isGdprBlockEnabled and
        // isDesktopModeEnabled follow the same pattern.
        return site != null && site.blockAds != null ? site.blockAds == 1 : getBoolean("blockAds", true);
    }

    public boolean storeAdBlockPerSite() {
        return getBoolean("storeAdBlockPerSite", false);
    }

    public boolean isGdprBlockEnabled(Bookmark site) {
        return site != null && site.blockGdpr != null ? site.blockGdpr == 1 : getBoolean("blockGdprWarnings", true);
    }

    public boolean isDesktopModeEnabled(Bookmark site) {
        return site != null && site.desktopMode != null ? site.desktopMode == 1 : getBoolean("desktopMode", false);
    }

    public boolean isGpsBlocked(Bookmark site) {
        // The site column stores a permission, so 0 there means blocked and 1 allowed, while the
        // global key stores the block itself.
        return site != null && site.gpsAllowed != null ? site.gpsAllowed == 0 : getBoolean("blockLocation", false);
    }

    public boolean shouldAskBeforeOpening() {
        return getBoolean("askBeforeOpeningApps", true);
    }

    public String getUserAgent() {
        // Passes no site, so desktop mode here comes from the global setting only.
        return BrowserWebViewClient.userAgentFor(null, isDesktopModeEnabled(null));
    }

    public boolean clearOnExit() {
        return getBoolean("clearOnExit", false);
    }

    public boolean isDownloadsEnabled() {
        return getBoolean("showDownloads", true);
    }

    /** The prefix of the search engine's address, to which the query is appended. */
    public String getSearchEngine() {
        return getString("defaultTextSearchEngine", context.getString(R.string.default_search_engine));
    }

    /** The page new tabs open, "" for the start page. */
    public String getCustomHomePage() {
        return getString("customHomePage", "");
    }

    /** Base address of the suggestion and trending service; "" for the public suggestion service. */
    public String getServiceAddress() {
        return getString("serviceAddress", "");
    }

    // page display

    public int getTextZoom() {
        return getInt("textZoom", 100);
    }

    public boolean isZoomAllowed() {
        return getBoolean("forceZoom", true);
    }

    public int getMinimumFontSize() {
        return getInt("minimumFontSize", 8);
    }

    public boolean isScaleScriptEnabled() {
        return getBoolean("reflowTextOnZoom", false);
    }

    public String getLayoutSetting() {
        return getString("layout", "default");
    }

    public String getThemeName() {
        // Reads the key once and then serves the cached name, so a theme written through edit() is
        // not seen until invalidateCache clears the cache.
        if (themeName == null) {
            themeName = getString("themeName", "classic");
        }
        return themeName;
    }

    public String getNightModeTheme() {
        return getString("nightModeTheme", "dark");
    }

    public void invalidateCache() {
        themeName = null;
    }

    // night mode

    /** 0 off, 1 dim, 2 lights off. */
    public int getNightModeLevel() {
        // Read with preferences.getInt, not the string-parsing helper, so the key must hold an int
        // as setNightModeLevel writes it.
        return preferences.getInt("nightModeLevel", 0);
    }

    public void setNightModeLevel(int level, Browser browser) {
        // apply updates the in-memory preferences before returning, so refreshTint already reads
        // the new level.
        preferences.edit().putInt("nightModeLevel", level).apply();
        browser.nightModeTint.refreshTint();
    }

    public void toggleNightMode(Browser browser) {
        // Any nonzero level turns night mode off and 0 turns it on at dim; lights-off level 2 goes
        // to 0, not back to 1.
        setNightModeLevel(getNightModeLevel() == 0 ? 1 : 0, browser);
        browser.showNightModeOptions();
    }

    /** When the dim panel shows itself: "onResumeOrFirstEnabled" or "never". */
    public String getNightModeDialogTrigger() {
        return getString("nightModeEngine", "onResumeOrFirstEnabled");
    }

    public float getDimLevel() {
        return preferences.getFloat("dimLevel", 0.3f);
    }

    public float getTintLevel() {
        return preferences.getFloat("tintLevel", 0.3f);
    }

    public float getLightsOffDimLevel() {
        return preferences.getFloat("lightsOffDimLevel", 0.6f);
    }

    public float getLightsOffTintLevel() {
        return preferences.getFloat("lightsOffTintLevel", 0.5f);
    }

    /** The levels are given as progress from 0 to 100; apply writes them at once. */
    public SharedPreferences.Editor setDimLevel(int progress, boolean apply) {
        return putLevel("dimLevel", progress, apply);
    }

    public SharedPreferences.Editor setTintLevel(int progress, boolean apply) {
        return putLevel("tintLevel", progress, apply);
    }

    public SharedPreferences.Editor setLightsOffDimLevel(int progress, boolean apply) {
        return putLevel("lightsOffDimLevel", progress, apply);
    }

    public SharedPreferences.Editor setLightsOffTintLevel(int progress, boolean apply) {
        return putLevel("lightsOffTintLevel", progress, apply);
    }

    private SharedPreferences.Editor putLevel(String key, int progress, boolean apply) {
        // Progress is scaled to a fraction, 30 becoming 0.3f, matching the float defaults of the
        // getters. With apply false the put is only staged, and the caller must apply or commit
        // the returned editor, which lets several levels share one write.
        SharedPreferences.Editor editor = preferences.edit().putFloat(key, progress / 100f);
        if (apply) {
            editor.apply();
        }
        return editor;
    }

    // nav buttons and toolbar

    public String getNavButton1Action() {
        return getNavButtonAction(1);
    }

    public String getNavButton2Action() {
        return getNavButtonAction(2);
    }

    public String getNavButton3Action() {
        return getNavButtonAction(3);
    }

    public String getNavButton4Action() {
        return getNavButtonAction(4);
    }

    /** What a tap on nav button 1 to 4 runs. */
    public String getNavButtonAction(int button) {
        int[] defaults = {R.string.defaultNavButton1Action, R.string.defaultNavButton2Action,
                R.string.defaultNavButton3Action, R.string.defaultNavButton4Action};
        // button must be 1 to 4: defaults[button - 1] throws ArrayIndexOutOfBoundsException for
        // any other number. Button 2 reads the key "quickPressNavBtn2Action" and falls back to the
        // second default string.
        return getString("quickPressNavBtn" + button + "Action", context.getString(defaults[button - 1]));
    }

    public String getNavButtonLongPressAction(int button) {
        int[] defaults = {R.string.defaultNavButton1LongPressAction, R.string.defaultNavButton2LongPressAction,
                R.string.defaultNavButton3LongPressAction, R.string.defaultNavButton4LongPressAction};
        // Same layout as getNavButtonAction with "longPressNavBtn" keys, and the same 1 to 4
        // range.
        return getString("longPressNavBtn" + button + "Action", context.getString(defaults[button - 1]));
    }

    public boolean isCompactNavBar() {
        return getBoolean("compactNavBar", false);
    }

    public boolean isHideSystemNavBar() {
        return getBoolean("hideSystemNavBar", false);
    }

    public boolean isShowTimeEnabled() {
        return getBoolean("showTime", false);
    }

    /** Lets the browser rebuild its bottom bar from the changed button actions. */
    public void persistNavLayout() {
        // Only raises the dirty flag; the bar is rebuilt where isDirty is checked.
        markDirty(true);
    }

    /** The icon set (first) of the requested one or the one in settings. */
    public Pair<String, Boolean> resolveIcons(String requested, boolean forToolbar) {
        // The second value is forToolbar passed through unchanged; a null request takes "iconSet",
        // which defaults to "default".
        return new Pair<>(requested != null ? requested : getString("iconSet", "default"), forToolbar);
    }

    public boolean isSpeedDialMapped() {
        return isMapped("speedDial");
    }

    public boolean isPageMenuMapped() {
        return isMapped("pageMenu");
    }

    private boolean isMapped(String action) {
        // An action counts as mapped when any button runs it on long press or, through
        // isToolbarAction, on tap; matching is exact string equality.
        for (int button = 1; button <= 4; button++) {
            if (getNavButtonLongPressAction(button).equals(action)) {
                return true;
            }
        }
        return isToolbarAction(action);
    }

    /** True when a nav button's tap runs the action. */
    public boolean isToolbarAction(String action) {
        for (int button = 1; button <= 4; button++) {
            if (getNavButtonAction(button).equals(action)) {
                return true;
            }
        }
        return false;
    }

    /** "top" or "btm". */
    public String getToolbarPosition() {
        return getString("toolbarPosition", "top");
    }

    /** "refresh" or "none". */
    public String getSwipeDownAction() {
        return getString("swipeDownAction", "refresh");
    }

    // listen mode

    public String getListenModeLanguage() {
        return getString("listenModeLanguage", context.getString(R.string.automatic_option));
    }

    public void setListenModeLanguage(CharSequence language) {
        preferences.edit().putString("listenModeLanguage", language.toString()).apply();
    }

    public Locale getSpeechLocale() {
        // The stored name goes through StringUtils.toLocale, including the automatic option string
        // used as the default.
        return StringUtils.toLocale(getListenModeLanguage());
    }

    /** 1 is normal speed. */
    public float getSpeechRate() {
        // The list stores the rate as a string such as "1.5", giving 1.5f; a value that is not a
        // number makes parseFloat throw NumberFormatException.
        return Float.parseFloat(getString("speechRate", "1"));
    }

    // power saving

    public int getPowerSavingBatteryLevel() {
        return getInt("powerSavingBatteryLevel", 15);
    }

    /** 0 off, 1 on, 2 switched on automatically at low battery. */
    public int getPowerSavingMode() {
        // Read as a real int like the night-mode level; setPowerSavingMode writes it with putInt.
        return preferences.getInt("powerSavingMode", 0);
    }

    public boolean isAutoPowerSavingEnabled() {
        return getBoolean("autoPowerSaving", true);
    }

    public void setPowerSavingMode(int mode, Browser browser) {
        preferences.edit().putInt("powerSavingMode", mode).apply();
    }

    public void setWildcardMode(int mode, boolean apply) {
        putMode("wildcardMode", mode, apply);
    }

    /** 0 stops recording the browsing history. */
    public void setHistoryMode(int mode, boolean apply) {
        putMode("historyMode", mode, apply);
    }

    public int getHistoryMode() {
        // Defaults to 1, so history is recorded until historyMode is set to 0.
        return preferences.getInt("historyMode", 1);
    }

    private void putMode(String key, int mode, boolean apply) {
        // apply returns at once and writes to disk in the background, while commit blocks until
        // the write has finished.
        SharedPreferences.Editor editor = preferences.edit().putInt(key, mode);
        if (apply) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    // tabs

    public int getSavedTabPosition() {
        return preferences.getInt("savedTabPosition", 0);
    }

    public boolean shouldExitOnLastTabClose() {
        return getBoolean("exitOnLastTabClose", false);
    }

    /** Every setting as "key = value" lines, sorted by key, for a problem report. */
    public String getSettingsAsString() {
        StringBuilder text = new StringBuilder();
        // Copying into a TreeMap sorts the entries by key; each value goes through append(Object),
        // so a string set prints in its own toString form.
        for (Map.Entry<String, ?> entry : new TreeMap<>(preferences.getAll()).entrySet()) {
            text.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
        }
        return text.toString();
    }
}

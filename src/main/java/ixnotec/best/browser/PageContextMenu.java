/*
 * Shows a per-tab horizontal row of page actions in place of the toolbar, and fades it in and out.
 * The row's layout is inflated on the first showMenu call, which also binds its buttons. Each
 * showMenu call then looks up the page's favourite and read-later bookmarks, picks which buttons
 * suit the current URL, sets their icon states and fades the row in. The click listeners are
 * fields built with the object and read the tab's URLs through getTabUrl; many of them close the
 * row with hideMenu. faveEntry and readLaterEntry are shared between showMenu and the fave and
 * read-later handlers. autoHideTimer closes the row 800 ms after the fave or read-later buttons
 * are used.
 */
package ixnotec.best.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import ixnotec.best.browser.db.BrowserDatabaseHelper;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.util.DialogUtils;
import ixnotec.best.browser.util.DownloadHandler;
import ixnotec.best.browser.util.DownloadRequest;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.UrlUtils;
import ixnotec.best.browser.util.WebPageHelper;

public class PageContextMenu {
    /**
     * The button fields here are assigned only in bindViews, so they stay null until showMenu has
     * inflated the layout once.
     */
    public ConstraintLayout readLaterButton;
    public ConstraintLayout textToSpeechButton;
    public ConstraintLayout settingsButton;
    public ConstraintLayout findInPageButton;
    public ConstraintLayout translateButton;
    public ConstraintLayout shareButton;
    public ConstraintLayout faveButton;
    public ConstraintLayout downloadButton;
    public ConstraintLayout pinTabButton;
    /**
     * The owning tab, which supplies the browser activity, the web view, the listen-mode state and
     * the page URLs used by every handler.
     */
    public BrowserTab tab;
    /**
     * Set true in showMenu before the fade-in and false in hideMenu; hideMenu checks it so that a
     * second hide does not start a second fade-out.
     */
    private boolean menuShown = false;
    public ConstraintLayout menuRoot;
    private ConstraintLayout hideButton;
    /**
     * Read-later bookmark for the current online URL, looked up again on each showMenu and passed
     * to saveBookmark; null when no row was found.
     */
    private Bookmark readLaterEntry;
    /**
     * Favourite bookmark for the current online URL; refreshed on each showMenu and replaced by
     * createFaveEntry when the favourite is toggled. A null value counts as not favourite
     * everywhere it is checked.
     */
    private Bookmark faveEntry;
    private TextView downloadCaption;
    private HorizontalScrollView scrollView;

    private ConstraintLayout nightModeButton;

    /**
     * Closes the row, then returns whatever showNightModeOptions returns as the long click's
     * consumed flag.
     */
    private View.OnLongClickListener nightModeLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            hideMenu();
            return tab.browser.showNightModeOptions();
        }
    };
    /**
     * Runs hideMenu once 800 ms after start(); onTick is empty, so the 1 ms tick interval has no
     * visible effect. The text-to-speech handler cancels it so the row stays open while speech
     * plays.
     */
    public CountDownTimer autoHideTimer = new CountDownTimer(800, 1) {
        @Override
        public void onFinish() {
            hideMenu();
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    };
    /**
     * Translates inside the page: shows a toast, injects the language picker script into the web
     * view and records the current web view URL as the client's last host.
     */
    protected View.OnClickListener translateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideMenu();
            Toast.makeText(tab.browser, R.string.translating, Toast.LENGTH_LONG).show();
            WebPageHelper.injectLanguagePicker(tab.getWebView());
            tab.getWebViewClient().setLastHost(tab.getWebView().getUrl());
        }
    };
    /**
     * Long press loads a translation URL built from the online URL into this tab instead of using
     * the in-page picker; returning true consumes the press, so the click handler does not also
     * run.
     */
    protected View.OnLongClickListener translateLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            hideMenu();
            String translateUrl = UrlUtils.getTranslateUrl(tab.getTabUrl("getOnlineUrl"), tab.getBrowser());
            tab.loadUrl(translateUrl, false);
            return true;
        }
    };
    protected View.OnClickListener findInPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideMenu();
            tab.findInPage.show();
        }
    };
    /**
     * Closes the row and submits the offline URL to the browser's action router with the
     * "customurl" action name.
     */
    protected View.OnClickListener pinTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideMenu();
            tab.getBrowser().actionRouter.submit(tab.getTabUrl("getOfflineUrl"), "customurl", true);
        }
    };
    protected View.OnClickListener hideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideMenu();
            SiteSettingsDialog.showInspectionDialog(tab, false);
        }
    };

    /**
     * Restarts the auto-hide timer first, so the row closes 800 ms after the tap whichever branch
     * runs. If the page is already a favourite and the tag popup is closed, the tap opens the
     * popup to show the tags. Otherwise the tap toggles the favourite through createFaveEntry.
     */
    protected View.OnClickListener faveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            restartAutoHideTimer();
            if (faveEntry != null && faveEntry.isFavourite() && !tab.browser.tagPopup.isShowing()) {
                // Puts the popup just below the row: the toolbar's bottom plus the
                // context_menu_height dimension in pixels, e.g. a toolbar bottom of 200 px plus a
                // 112 px height gives a top of 312.
                int bookmarkTagPopupTop = (int) (DialogUtils.getViewBottom(tab.browser.getToolbarView(), tab.browser) + tab.browser.getResources().getDimension(R.dimen.context_menu_height));
                tab.browser.tagPopup.show(faveEntry, tab.browser.getString(R.string.tag_header) + ": " + faveEntry.tags, bookmarkTagPopupTop, true);
            } else {
                // A tap while the popup is open dismisses it and then falls through to
                // createFaveEntry, so the same tap also resolves the bookmark again.
                if (faveEntry != null && faveEntry.isFavourite() && tab.browser.tagPopup.isShowing()) {
                    tab.browser.tagPopup.dismiss();
                }
                faveEntry = createFaveEntry(v);
            }
        }
    };

    /**
     * Hands the current read-later entry and the button to saveBookmark so that call can update
     * them; the row stays open until the auto-hide timer fires.
     */
    protected View.OnClickListener readLaterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String onlineUrl = tab.getTabUrl("getOnlineUrl");
            String title = tab.getTitle();

            tab.browser.saveBookmark(onlineUrl, readLaterEntry, readLaterButton, tab, title, tab.getWebView());
            restartAutoHideTimer();
        }
    };

    /**
     * Toggles night mode without closing the row.
     */
    protected View.OnClickListener nightModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tab.browser.settings.toggleNightMode(tab.browser);
        }
    };
    protected View.OnClickListener downloadClickListener = new View.OnClickListener() {
        // Runs on a background thread. A download starts on the UI thread only when
        // fetchDownloadInfo returns a request whose MIME type is non-null and non-empty; otherwise
        // the click has no effect.
        private void fetchAndDownload(String onlineUrl, String cookie, String userAgent) {
            DownloadRequest request = DownloadHandler.fetchDownloadInfo(onlineUrl, cookie, userAgent, null);
            if (request != null) {
                if (request.mimeType != null && !request.mimeType.isEmpty()) {
                    tab.browser.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadHandler.startDownload(request.url, request.userAgent, request.contentDisposition, request.mimeType, request.contentLength, tab.browser);
                        }
                    });
                }

            }
        }

        @Override
        public void onClick(View v) {
            String onlineUrl = tab.getTabUrl("getOnlineUrl");
            // Proxy and about URLs need their download details queried over the network first,
            // which happens off the UI thread; any other URL goes straight to browser.download.
            if (UrlUtils.isProxyUrl(onlineUrl) || UrlUtils.isAboutUrl(onlineUrl)) {
                // Cookie and user agent are read here because they have to be read on the UI thread
                String cookie = CookieManager.getInstance().getCookie(onlineUrl);
                String userAgent = tab.getWebView().getSettings().getUserAgentString();

                // The lambda captures the cookie and user agent read above; the thread is not
                // joined, so onClick returns at once and the row stays open.
                new Thread(() -> fetchAndDownload(onlineUrl, cookie, userAgent)).start();
            } else {
                tab.browser.download(onlineUrl);
            }
        }
    };
    /**
     * Marks the settings button active, then toggles the site settings panel when that panel is
     * already showing or the URL is non-empty. Example: a blank tab whose URL is "" with the panel
     * closed opens the general settings instead.
     */
    protected View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ThemeUtils.setButtonActive(tab.browser, settingsButton.findViewById(R.id.context_settings_icon), settingsButton.findViewById(R.id.context_settings_caption));
            String onlineUrl = tab.getTabUrl("getOnlineUrl");
            if (tab.siteSettings.isShowing() || (onlineUrl != null && !onlineUrl.equals(""))) {
                tab.siteSettings.toggle();
            } else {
                tab.browser.openSettings();
            }
        }
    };
    /**
     * Forces the fave icon on. It creates an entry, with the save animation, only when the page is
     * not yet a favourite; then saveFave stores the entry and closes the row. An existing
     * favourite is saved again without animation. menuRoot is passed because createFaveEntry finds
     * the icon and caption by id under the view it is given.
     */
    protected View.OnLongClickListener faveLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ThemeUtils.setFaveIcon(true, v.findViewById(R.id.fave_btn_icon), tab.getBrowser(), "contextMenu");
            boolean showAnimation = false;
            if (faveEntry == null || !faveEntry.isFavourite()) {
                faveEntry = createFaveEntry(menuRoot);
                showAnimation = true;
            }
            saveFave(showAnimation);
            return true;
        }
    };
    protected View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideMenu();
            tab.runAction("sharePageUrl");
        }
    };
    /**
     * Long press opens the listen-mode settings screen and consumes the press.
     */
    protected View.OnLongClickListener listenModeLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Intent intent = new Intent(tab.browser, ListenModeSettingsActivity.class);
            tab.browser.startActivity(intent);
            return true;
        }
    };

    protected View.OnClickListener textToSpeechClickListener = new View.OnClickListener() {
        private void showOfflineDialog() {
            AlertDialog.Builder alert = new AlertDialog.Builder(tab.browser);
            alert.setTitle(tab.browser.getString(R.string.listen_mode_not_available_for_offline_pages));
            // "Go online" runs the tab's refresh action; the cancel button only closes the dialog.
            alert.setPositiveButton(R.string.go_online, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    tab.runAction("refresh");
                }
            });
            alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (dialog != null) {
                        dialog.cancel();
                    }
                }
            });
            alert.show();
        }

        @Override
        public void onClick(View view) {
            String offlineUrl = tab.getTabUrl("getOfflineUrl");
            if (offlineUrl != null && offlineUrl.startsWith("offline://")) {
                showOfflineDialog();
            } else {
                // This flag is shared with showMenu, which draws the button from it, and with
                // stopTextToSpeech, which clears it.
                if (tab.listenMode.playing) {
                    stopTextToSpeech();
                } else {
                    // Starting playback marks the button active, installs the speech scripts into
                    // the page and cancels the auto-hide timer so the row stays up.
                    tab.listenMode.playing = true;
                    ThemeUtils.setButtonActive(tab.browser, textToSpeechButton.findViewById(R.id.context_play_text_to_speech_icon), textToSpeechButton.findViewById(R.id.context_play_text_to_speech_caption));
                    WebPageHelper.installSpeechScripts(tab);
                    if (autoHideTimer != null) {
                        autoHideTimer.cancel();
                    }
                }
            }
        }
    };
    /**
     * Long press skips the site settings panel and opens the general settings directly.
     */
    private View.OnLongClickListener settingsLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            tab.browser.openSettings();
            return true;
        }
    };

    public PageContextMenu(BrowserTab tab) {
        this.tab = tab;
    }

    /**
     * Runs a 200 ms alpha fade on menuRoot. A reveal makes the root visible when the fade starts
     * and scrolls the row back to its leading edge when it ends. A hide sets the root to GONE and
     * its alpha to 0 at the end, so the hidden row takes no space in the layout.
     */
    private void animateMenu(boolean reveal) {
        Animation animation;
        if (reveal) {
            animation = new AlphaAnimation(0f, 1f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    menuRoot.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuRoot.setAlpha(1f);
                    if (tab.browser.isRightToLeft()) {
                        // HorizontalScrollView clamps the target to its maximum scroll, so 10000
                        // reaches the right end, which is the start of the row in right-to-left
                        // layouts.
                        scrollView.smoothScrollTo(10000, 0);
                    } else {
                        scrollView.smoothScrollTo(0, 0);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            animation = new AlphaAnimation(1f, 0f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    menuRoot.setAlpha(1f);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuRoot.setVisibility(View.GONE);
                    menuRoot.setAlpha(0f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        animation.setDuration(200);
        menuRoot.startAnimation(animation);
    }

    /**
     * Finds each button by id in the freshly inflated layout and attaches its listeners. It is
     * called once per inflation from showMenu and must run before updateVisibility, which uses
     * these fields.
     */
    private void bindViews(ConstraintLayout layout) {
        shareButton = layout.findViewById(R.id.context_share);
        faveButton = layout.findViewById(R.id.context_fave);
        readLaterButton = layout.findViewById(R.id.context_read_later);
        nightModeButton = layout.findViewById(R.id.context_night_mode);
        findInPageButton = layout.findViewById(R.id.context_find_in_page);
        translateButton = layout.findViewById(R.id.context_translate);
        downloadButton = layout.findViewById(R.id.context_download);
        downloadCaption = layout.findViewById(R.id.pageCtxDownloadBtnCaption);
        settingsButton = layout.findViewById(R.id.context_settings);
        pinTabButton = layout.findViewById(R.id.context_pin_tab);
        textToSpeechButton = layout.findViewById(R.id.context_play_text_to_speech);
        hideButton = layout.findViewById(R.id.context_hide_crap_btn);
        scrollView = layout.findViewById(R.id.contextMenuHorizScrollView);

        findInPageButton.setOnClickListener(findInPageClickListener);
        translateButton.setOnClickListener(translateClickListener);
        translateButton.setOnLongClickListener(translateLongClickListener);
        shareButton.setOnClickListener(shareClickListener);
        faveButton.setOnClickListener(faveClickListener);
        readLaterButton.setOnClickListener(readLaterClickListener);
        nightModeButton.setOnClickListener(nightModeClickListener);
        nightModeButton.setOnLongClickListener(nightModeLongClickListener);
        faveButton.setOnLongClickListener(faveLongClickListener);
        downloadButton.setOnClickListener(downloadClickListener);
        settingsButton.setOnClickListener(settingsClickListener);
        settingsButton.setOnLongClickListener(settingsLongClickListener);
        pinTabButton.setOnClickListener(pinTabClickListener);
        textToSpeechButton.setOnClickListener(textToSpeechClickListener);
        textToSpeechButton.setOnLongClickListener(listenModeLongClickListener);
        hideButton.setOnClickListener(hideClickListener);
    }

    /**
     * Resolves the bookmark for the online URL through the browser, passing the icon view along,
     * and sets the caption from the favourite state of the result; a null result gets the
     * not-favourite caption.
     */
    private Bookmark createFaveEntry(View v) {
        ImageView button = v.findViewById(R.id.fave_btn_icon);
        TextView buttonText = v.findViewById(R.id.fave_btn_caption);
        Bookmark entry = tab.getBrowser().resolveBookmark(button, tab.getTabUrl("getOnlineUrl"), null, "pageContextMenu", null, null, null);
        ThemeUtils.setFaveCaption(buttonText, entry != null && entry.isFavourite(), tab.browser);
        return entry;
    }

    /**
     * Chooses buttons by URL kind. System and about pages show download, pin, read later and
     * settings, and hide translate, find and speech; night mode and the hide button appear only on
     * system pages. Proxy pages show only download and settings. All other pages show everything
     * except download.
     */
    private void updateVisibility() {
        String url = tab.getTabUrl("getOnlineUrl");
        boolean systemPage = UrlUtils.isSystemUrl(url);
        boolean aboutPage = UrlUtils.isAboutUrl(url);
        if (aboutPage || systemPage) {
            downloadButton.setVisibility(View.VISIBLE);
            pinTabButton.setVisibility(View.VISIBLE);
            readLaterButton.setVisibility(View.VISIBLE);
            translateButton.setVisibility(View.GONE);
            findInPageButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.VISIBLE);
            nightModeButton.setVisibility(aboutPage ? View.GONE : View.VISIBLE);
            textToSpeechButton.setVisibility(View.GONE);
            hideButton.setVisibility(aboutPage ? View.GONE : View.VISIBLE);
        } else {
            boolean proxyPage = UrlUtils.isProxyUrl(url);
            if (proxyPage) {
                downloadButton.setVisibility(View.VISIBLE);
                pinTabButton.setVisibility(View.GONE);
                translateButton.setVisibility(View.GONE);
                readLaterButton.setVisibility(View.GONE);
                findInPageButton.setVisibility(View.GONE);
                settingsButton.setVisibility(View.VISIBLE);
                nightModeButton.setVisibility(View.GONE);
                hideButton.setVisibility(View.GONE);
                textToSpeechButton.setVisibility(View.GONE);
            } else {
                downloadButton.setVisibility(View.GONE);
                pinTabButton.setVisibility(View.VISIBLE);
                translateButton.setVisibility(View.VISIBLE);
                readLaterButton.setVisibility(View.VISIBLE);
                findInPageButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                nightModeButton.setVisibility(View.VISIBLE);
                hideButton.setVisibility(View.VISIBLE);
                textToSpeechButton.setVisibility(View.VISIBLE);
            }
        }
        // System pages get an asterisk after the download caption, so a caption string X reads X*.
        downloadCaption.setText(systemPage ? tab.browser.getString(R.string.download_ABBR) + "*" : tab.browser.getString(R.string.download_ABBR));
        // Share is dropped from the row when the same action is already on the toolbar.
        boolean hideShare = tab.browser.settings.isToolbarAction("sharePageUrl");
        shareButton.setVisibility(hideShare ? View.GONE : View.VISIBLE);
        Browser.applyNightModeButton(tab.browser.settings.getNightModeLevel(), (ImageView) nightModeButton.findViewById(R.id.context_night_mode_icon), nightModeButton.findViewById(R.id.context_night_btn_caption));
    }

    /**
     * Clears the playing flag, marks the button inactive, calls document.fpHideMasks in the page
     * and closes the row. textToSpeechButton must already be bound, so showMenu must have run at
     * least once.
     */
    public void stopTextToSpeech() {
        tab.listenMode.playing = false;
        ThemeUtils.setButtonInactive(tab.browser, textToSpeechButton.findViewById(R.id.context_play_text_to_speech_icon), textToSpeechButton.findViewById(R.id.context_play_text_to_speech_caption));
        tab.webView.evaluateJavascript("document.fpHideMasks();", null);
        hideMenu();
    }

    /**
     * Schedules hideMenu through autoHideTimer, 800 ms after this call.
     */
    public void restartAutoHideTimer() {
        autoHideTimer.start();
    }

    public void hideMenu() {
        if (menuShown) {
            menuShown = false;
            animateMenu(false);
        }
    }

    public boolean isMenuShown() {
        return menuShown;
    }

    /**
     * Passes the current faveEntry and the online URL to editFave, then closes the row.
     */
    public void saveFave(boolean showAnimation) {
        String onlineUrl = tab.getTabUrl("getOnlineUrl");
        tab.browser.editFave(faveEntry, onlineUrl, showAnimation);
        hideMenu();
    }

    /**
     * Hides the toolbar and marks the row shown before anything else, so callers see isMenuShown()
     * as true even while the layout is still being set up.
     */
    public void showMenu() {
        tab.browser.setToolbarVisible(false);
        menuShown = true;
        String onlineUrl = tab.getTabUrl("getOnlineUrl");

        // For an AMP address, shows a snackbar and loads the non-AMP page. The rest of this method
        // still uses the old onlineUrl, so the bookmark lookups below match the AMP address.
        String nonAmpUrl = UrlUtils.getNonAmpUrl(onlineUrl);
        if (nonAmpUrl != null) {
            tab.browser.showSnackbar(tab.browser.getString(R.string.leaving_google_amp), null);
            tab.loadUrl(nonAmpUrl, true);
        }

        // Both lookups query the readable database on the UI thread each time the row opens, so
        // the icons reflect bookmarks changed elsewhere since the last showing.
        faveEntry = BookmarkDao.findBookmark(onlineUrl, 1, null, BrowserDatabaseHelper.getInstance(tab.browser).getReadableDatabase(), false);
        readLaterEntry = BookmarkDao.findReadLater(onlineUrl, BrowserDatabaseHelper.getInstance(tab.browser).getReadableDatabase());

        // Inflates the layout only on the first call. Without an inflater service the method
        // returns with menuShown already true and the toolbar already hidden.
        if (menuRoot == null) {
            LayoutInflater inflater = (LayoutInflater) tab.browser.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return;
            }

            menuRoot = (ConstraintLayout) inflater.inflate(R.layout.page_context_menu, null);
            ViewGroup holder = tab.tabLayout.findViewById(R.id.page_context_menu_holder);
            // Empties the holder so that it contains only this row, then inserts the row at index
            // 0, sized to fill the holder.
            holder.removeAllViewsInLayout();
            holder.addView(menuRoot, 0, // Index 0
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            bindViews(menuRoot);
        }

        updateVisibility();
        // Only when BrowserDatabaseHelper.created is set, the row first jumps to its far end
        // (100000 is clamped to the maximum), so the fade-in's end scrolls the buttons back to the
        // start.
        if (BrowserDatabaseHelper.created) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    if (tab.browser.isRightToLeft()) {
                        scrollView.scrollTo(0, 0);
                    } else {
                        scrollView.scrollTo(100000, 0);
                    }
                }
            });
        }
        // Draws the fave and read-later icons and captions from the fresh lookups; a null entry
        // draws the off state.
        boolean hasFaved = faveEntry != null && faveEntry.isFavourite();
        ThemeUtils.setFaveIcon(hasFaved, faveButton.findViewById(R.id.fave_btn_icon), tab.browser, "contextMenu");
        ThemeUtils.setFaveCaption(faveButton.findViewById(R.id.fave_btn_caption), hasFaved, tab.browser);

        boolean hasBookmarked = readLaterEntry != null && readLaterEntry.isReadLater();
        ThemeUtils.setReadLaterIcon(hasBookmarked, readLaterButton.findViewById(R.id.context_read_later_icon), tab.browser, "contextMenu");
        ThemeUtils.setReadLaterCaption(onlineUrl, readLaterButton.findViewById(R.id.context_read_later_caption), hasBookmarked, tab.browser);
        // Settings is reset to inactive because its click handler leaves it active; the speech
        // button follows the shared playing flag.
        ThemeUtils.setButtonInactive(tab.browser, settingsButton.findViewById(R.id.context_settings_icon), settingsButton.findViewById(R.id.context_settings_caption));
        if (tab.listenMode.playing) {
            ThemeUtils.setButtonActive(tab.browser, textToSpeechButton.findViewById(R.id.context_play_text_to_speech_icon), textToSpeechButton.findViewById(R.id.context_play_text_to_speech_caption));
        } else {
            ThemeUtils.setButtonInactive(tab.browser, textToSpeechButton.findViewById(R.id.context_play_text_to_speech_icon), textToSpeechButton.findViewById(R.id.context_play_text_to_speech_caption));
        }

        // Starts the fade-in, refreshes the page's og metadata for this tab and updates the bottom
        // bar.
        animateMenu(true);
        WebPageHelper.refreshOgMeta(tab);

        tab.browser.bottomBar.update();
    }
}

/*
 * Runs the overlay shown over fullscreen video: lock, favourite, download and rotate buttons plus
 * a hold-to-unlock hint. The layout is inflated from a ViewStub on the first showControls call,
 * and until then hideOverlay, refreshControls and showHoldHint return early. Each interaction
 * calls refreshControls, which restarts a 2750 ms auto-hide timer and fades the controls in.
 * Button clicks act only when controlsReady, which becomes true when a fade-in finishes. Locking
 * hides the other buttons, pins the orientation and sets brightness to 0; touches then bring back
 * brightness and the hint, and a long press on the lock button unlocks.
 */
package ixnotec.best.browser;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ixnotec.best.browser.db.BrowserDatabaseHelper;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.UrlUtils;
import ixnotec.best.browser.util.WebPageHelper;

class VideoControls {
    private final Browser browser;
    private final ViewStub stub;
    private ConstraintLayout controlsLayout;
    private ImageView lockButton;
    private ImageView faveButton;
    private ImageView downloadButton;
    private ImageView rotateButton;
    private TextView holdHint;
    /**
     * True while a 150 ms fade runs; fade requests made during a fade are dropped, not queued.
     */
    private boolean animating = false;
    /**
     * The state the last fade was started towards, not the current alpha.
     */
    private boolean controlsShown = false;
    /**
     * False during fades and until the first fade-in finishes, so taps on half-visible buttons are
     * ignored.
     */
    private boolean controlsReady = false;
    /**
     * Set by showControls and cleared by hideOverlay; the touch, long-press and rotate handlers
     * check it.
     */
    private boolean controlsEnabled = false;
    private boolean inflated = false;
    private boolean screenLocked = false;
    /**
     * Window brightness saved before locking; refreshControls restores it on each interaction
     * while locked.
     */
    private float savedBrightness;

    /**
     * While locked, a click only shows the hint, because unlocking needs a long press.
     */
    private final View.OnClickListener lockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (browser.isVideoFullscreen()) {
                if (controlsReady) {
                    if (screenLocked) {
                        showHoldHint(false);
                    } else {
                        lockScreen();
                    }
                }
            }

            refreshControls();
        }
    };
    private final View.OnClickListener faveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (browser.isVideoFullscreen()) {
                if (controlsReady) {
                    BrowserTab tab = browser.getCurrentTab();
                    int index = tab.getTabIndex();
                    // A negative index is skipped because tabManager.getTabEntry needs a valid
                    // position to supply the title.
                    if (index >= 0) {
                        TabEntry entry = browser.tabManager.getTabEntry(index);
                        String url = WebPageHelper.getPreviewImageUrl(tab.getTabUrl("getOnlineUrl"), tab);
                        // The value 4 matches the one passed to BookmarkDao.findBookmark in
                        // refreshControls, so the icon reflects the same bookmark kind that is
                        // toggled here.
                        browser.resolveBookmark(faveButton, tab.getTabUrl("getOnlineUrl"), entry.title, "videoControls", 4, null, url);
                    }
                }
            }

            refreshControls();
        }
    };
    /**
     * Leaves fullscreen through the chrome client before opening the downloader for the page's
     * online URL.
     */
    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (browser.isVideoFullscreen()) {
                if (controlsReady) {
                    BrowserTab tab = browser.getCurrentTab();
                    tab.getChromeClient().onHideCustomView();
                    browser.openVideoDownloader(tab.getTabUrl("getOnlineUrl"));
                }
            }

            refreshControls();
        }
    };
    private final View.OnLongClickListener lockLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (controlsEnabled) {
                refreshControls();
                if (screenLocked) {
                    unlockScreen(true);
                    return true;
                }
            }
            return false;
        }
    };
    /**
     * While locked, touches on the layout return true so they do not reach the video, and the lock
     * button flashes. When unlocked it returns false and touches pass through.
     */
    private final View.OnTouchListener lockTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (controlsEnabled) {
                refreshControls();
                if (screenLocked) {
                    showHoldHint(true);
                    return true;
                }
            }
            return false;
        }
    };
    /**
     * Switches to the fixed orientation opposite the current configuration, replacing the SENSOR
     * orientation set on entering fullscreen.
     */
    private final View.OnClickListener rotateClickListener = new View.OnClickListener() {
        @SuppressLint("SourceLockedOrientationActivity")
        @Override
        public void onClick(View v) {
            if (controlsEnabled) {
                if (controlsReady) {
                    if (browser.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        browser.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        browser.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
            }
            refreshControls();
        }
    };
    /**
     * Fades the controls out after 2750 ms; the 1 ms ticks are ignored.
     */
    private CountDownTimer autoHideTimer = new CountDownTimer(2750, 1) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Ignore
        }

        @Override
        public void onFinish() {
            animateControls(false);
        }
    };

    public VideoControls(Browser browser) {
        this.browser = browser;
        stub = browser.findViewById(R.id.video_controls_stub);
    }

    /** Fades the media controls layout in or out. */
    private void animateControls(final boolean show) {
        if (animating) {
            return;
        }
        if (show == controlsShown) {
            return; // already shown or hidden
        }
        controlsShown = show;
        animating = true;
        controlsReady = false;
        new CountDownTimer(150, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: when showing, 120 ms left gives percent 0.8 and alpha 0.2, and 30 ms
                // left gives 0.8. onFinish sets the exact end value because ticks may not land on
                // 0 ms.
                float percent = millisUntilFinished / 150.0F;
                float alpha = show ? 1 - percent : percent;
                controlsLayout.setAlpha(alpha);
            }

            @Override
            public void onFinish() {
                controlsLayout.setAlpha(show ? 1 : 0);
                if (show) {
                    autoHideTimer.start();
                    controlsReady = true;
                } else {
                    // While locked, brightness is raised only while the controls are visible, so
                    // each fade-out returns the screen to black.
                    if (isScreenLocked()) {
                        setScreenBrightness(0f);
                    }
                }
                animating = false;
            }
        }.start();
    }

    /**
     * The non-animated path sets the state and alpha directly without checking or changing
     * animating.
     */
    private void hideControls(boolean animate) {
        if (animate) {
            animateControls(false);
        } else {
            controlsShown = false;
            controlsLayout.setAlpha(0f);
        }
    }

    /** Hide media controls layout. */
    public void hideOverlay() {
        if (controlsLayout == null) {
            return;
        }

        // Clearing controlsEnabled stops the touch and long-press handlers before the layout is
        // removed from view.
        controlsEnabled = false;
        hideControls(false);
        controlsLayout.setVisibility(View.GONE);
    }

    public float getScreenBrightness() {
        return browser.getWindow().getAttributes().screenBrightness;
    }

    public void hideHoldHint() {
        holdHint.setVisibility(View.GONE);
    }

    public boolean isScreenLocked() {
        return screenLocked;
    }

    /**
     * Lock screen mode.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public void lockScreen() {
        screenLocked = true;
        browser.floatingMenu.close(false, "lock screen");
        browser.sessionTimer.stop("lock screen");

        lockButton.setImageResource(R.drawable.ic_video_screen_locked_big);
        rotateButton.setVisibility(View.INVISIBLE);
        downloadButton.setVisibility(View.INVISIBLE);
        faveButton.setVisibility(View.INVISIBLE);

        browser.setBrowserUiHidden(true);

        browser.showSnackbar(browser.getString(R.string.screen_locked_you_can_now_sleep_phone), null);

        // Hold screen orientation
        if (browser.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            browser.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            browser.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Set screen to black
        savedBrightness = getScreenBrightness();
        setScreenBrightness(0f);
    }

    public void showControls() {
        controlsEnabled = true;
        // A ViewStub can be inflated only once, so the flag guards inflation and the one-time
        // listener setup.
        if (!inflated) {
            inflated = true;
            controlsLayout = (ConstraintLayout) stub.inflate();
            lockButton = controlsLayout.findViewById(R.id.lock_screen_btn);
            rotateButton = controlsLayout.findViewById(R.id.rotate_screen_btn);
            holdHint = controlsLayout.findViewById(R.id.hold_to_unlock_text_hint);
            faveButton = controlsLayout.findViewById(R.id.fave_video_btn);
            downloadButton = controlsLayout.findViewById(R.id.open_video_download_btn);

            rotateButton.setOnClickListener(rotateClickListener);
            lockButton.setOnClickListener(lockClickListener);
            faveButton.setOnClickListener(faveClickListener);
            downloadButton.setOnClickListener(downloadClickListener);
            lockButton.setOnLongClickListener(lockLongClickListener);
            controlsLayout.setOnTouchListener(lockTouchListener);
        }
        controlsLayout.setVisibility(View.VISIBLE);
        refreshControls();
    }

    /**
     * Changes only this window's brightness; 0 is the darkest level.
     */
    public void setScreenBrightness(float brightness) {
        WindowManager.LayoutParams attrs = browser.getWindow().getAttributes();
        attrs.screenBrightness = brightness;
        browser.getWindow().setAttributes(attrs);
    }

    /**
     * Called on every interaction: it restarts the auto-hide timer and fades the controls in.
     * While locked it restores brightness so the hint is visible. Favourite and download buttons
     * are shown only for web URLs while unlocked. The favourite icon comes from a database lookup
     * with kind 4 on each call.
     */
    public void refreshControls() {
        if (controlsLayout == null) {
            return;
        }

        // Reset auto-hide timer
        autoHideTimer.cancel();
        autoHideTimer.start();
        animateControls(true);

        if (isScreenLocked()) {
            setScreenBrightness(savedBrightness);
        }

        BrowserTab tab = browser.getCurrentTab();
        if (tab != null) {
            String onlineUrl = tab.getTabUrl("getOnlineUrl");

            if (UrlUtils.isWebUrl(onlineUrl) && !screenLocked) {
                BrowserDatabaseHelper db = BrowserDatabaseHelper.getInstance(browser);
                Bookmark favorite = BookmarkDao.findBookmark(onlineUrl, 4, null, db.getReadableDatabase(), false);

                boolean fave = favorite != null && favorite.isFavourite();
                ThemeUtils.setFaveIcon(fave, faveButton, browser, "videoControls");
                faveButton.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.VISIBLE);
            } else {
                faveButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
            }
        }
    }

    public void showHoldHint(boolean flashToast) {
        if (controlsLayout == null) {
            return;
        }
        holdHint.setVisibility(View.VISIBLE);
        if (flashToast) {
            // Flashes the lock button to point at where the user must hold.
            browser.flashView(lockButton, false);
        }
    }

    /**
     * Unlock screen mode.
     */
    public void unlockScreen(boolean notify) {
        screenLocked = false;

        hideHoldHint();
        rotateButton.setVisibility(View.VISIBLE);
        lockButton.setImageResource(R.drawable.ic_video_screen_unlocked_big);

        browser.setBrowserUiHidden(false); // show browser UI
        if (notify) {
            // show notification we unlocked it
            browser.showSnackbar(browser.getString(R.string.screen_unlocked), null);
        }

        // If the video left fullscreen while locked, onHideCustomView skipped hiding the overlay
        // and restoring the browser UI, so that cleanup happens here.
        if (!browser.isVideoFullscreen()) {
            hideOverlay();
            browser.restoreBrowserUi();
        }
    }
}

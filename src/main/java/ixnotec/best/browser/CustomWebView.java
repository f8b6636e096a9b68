package ixnotec.best.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ixnotec.best.browser.util.DialogUtils;
import ixnotec.best.browser.util.DownloadHandler;
import ixnotec.best.browser.util.TimeUtils;
import ixnotec.best.browser.util.UrlUtils;
import ixnotec.best.browser.util.WebPageHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CustomWebView extends WebView {


    /**
     * clearStateFiles removes only files in the app files directory whose names start with this
     * prefix.
     */
    public static String stateFilePrefix = "wvstate_";
    public int tabId = -1;
    public BrowserTab tab;
    /**
     * This stays null until the first loadUrlAndMark, and isLoadedRecently returns false while it
     * is null.
     */
    private Long lastLoadTime = null;
    public GestureDetector gestureDetector;
    public boolean overScrolledDown = false;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    /**
     * The loop lists the files directory and deletes each entry that has the prefix. The catch
     * only logs an exception from File, so one failure does not stop the loop.
     */
    public static void clearStateFiles(Context context)
    {
        File filesDir = context.getFilesDir();
        if(filesDir.isDirectory())
        {
            String[] children = filesDir.list();
            if(children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i] == null) {
                        continue;
                    }
                    if (children[i].startsWith(stateFilePrefix)) {
                        try {
                            new File(filesDir, children[i]).delete();
                        }
                        catch(Exception ex)
                        {
                            Log.e("IXNOTEC", "Unable to clear web view cache for " + children[i]);
                        }
                    }
                }
            }
        }
    }

    /**
     * When asked, this removes the page's focus highlight through WebPageHelper before the view
     * gives up focus.
     */
    public void releaseFocus(boolean clearHighlight)
    {

        if(clearHighlight)
        {
            WebPageHelper.clearFocusHighlight(this);
        }

        super.clearFocus();
    }


    public void loadUrlAndMark(String url) {
        // The time is recorded before loading, so it is set even when loadUrl returns early on a
        // null or unresolvable URL.
        lastLoadTime = TimeUtils.now();
        loadUrl(url);
    }

    // Intentionally does nothing
    public void pause() {
    }

    public int getContentHeightInPixels() {
        // The vertical scroll range is the full scrollable content height, not the height of the
        // view.
        return computeVerticalScrollRange();
    }

    public void resumeAll() {
        onResume();
        // WebView timers are process-wide, so resuming them affects every WebView, not only this
        // one.
        resumeTimers();
    }

    public void parseUrl(Context context, int tabIndex) {

        try {
            Uri.parse(getUrl());
        }
        catch (Exception ex) {

        }

    }

    public void setPrivateBrowsing(boolean value, SettingsHelper settingsHelper) {

        // Turning private mode on disables the cache, the app cache and form saving. Turning it
        // off restores only the cache mode, so the app cache and form-saving settings stay as
        // private mode left them.
        WebSettings settings = getSettings();

        if(value) {
            Log.d("PRIVBROWSING", "ENABLED PRIVATE BROWSING");
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setAppCacheEnabled(false);
            settings.setSaveFormData(false);
        }
        else {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT); // Default
            Log.d("PRIVBROWSING", "DISABLED PRIVATE BROWSING");
        }
    }

    public void saveThumbnail(final Browser browser, final int tabId, boolean runOnThread, final Runnable onComplete)
    {
        final int position = browser.tabManager.indexOfTab(tabId);

        Log.d("TABTHUMBB", "Taking screenshot of #" + tabId + " of " + this.getUrl());

        // A tab missing from the tab manager, or a page with no URL, returns without ever calling
        // onComplete.
        if (position <= -1) {
            return;
        }

        if (this.getUrl() == null) {
            return;
        }

        Runnable saveThumbnailRunnable = new Runnable() {
            public void run() {
                try {
                    // The bitmap is the browser content width by the root view height minus the
                    // bottom bar.
                    Bitmap bitmap = Bitmap
                            .createBitmap(getBrowserWidth(browser), getVisibleHeight(browser),
                                    Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bitmap);
                    Matrix matrix = new Matrix();
                    // Shifting by the negative scroll offsets maps the visible viewport onto the
                    // bitmap's origin.
                    matrix.setTranslate(-getScrollX(), -getScrollY());
                    canvas.setMatrix(matrix);

                    // Draws the currently visible part of the page
                    draw(canvas);

                    // resize it down
                    float scale = CustomWebView.getThumbScale();
                    // For example, a 1080×1920 measured view gives a 432×768 thumbnail, since the
                    // cast truncates.
                    int width = (int) (getMeasuredWidth() * scale);
                    int height = (int) (getMeasuredHeight() * scale);

                    // A zero-size view skips the save but still runs onComplete.
                    if (width > 0 && height > 0) {
                        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, width, height, false);

                        // Save
                        DownloadHandler.saveBitmap(thumbnail, DownloadHandler.getTabThumbnailPath(tabId, false), "jpg", browser);
                    }
                    if (onComplete != null) onComplete.run();
                } catch (Throwable e) {
                    // Any Throwable, including out-of-memory during bitmap allocation, is logged,
                    // and onComplete is then not run.
                    Browser.logException(e, browser);
                    return;
                }
            }

        };

        // With runOnThread the call returns before the file is written, so callers rely on
        // onComplete. The save is posted to the UI thread, the only thread that may draw the page.
        if (runOnThread) {
            post(saveThumbnailRunnable);
        } else {
            saveThumbnailRunnable.run();
        }
    }

    public boolean isLoadedRecently() {
        // Using the absolute difference means a clock that moved backwards still counts as recent
        // while within 1000.
        return lastLoadTime != null && Math.abs(TimeUtils.now()-lastLoadTime) < 1000;
    }


    public static int getVisibleHeight(Browser browser) {

        // For example, a 1920 root height with a 144 bottom bar gives 1776.
        return browser.rootView.getHeight() - DialogUtils.getBarHeight(browser.getBottomBar(), browser);
    }

    public static int getBrowserWidth(Browser browser) {
        return browser.getContentWidth();
    }

    /**
     * The width is 0.4 times the content width, truncated, so 1080 gives 432.
     */
    public static int getThumbWidth(Browser browser) { return (int) (CustomWebView.getThumbScale() * getBrowserWidth(browser)); }

    public static float getThumbScale() {
        return 0.4f;
    }

    @Override
    public void loadUrl(String url) {
        if(url == null) return;
        if(url.startsWith("offline://")) {
            url = UrlUtils.resolveOfflineUrl(url, this.getContext());
            if(url == null) return;
        }

        // The header is only added when the view belongs to a tab. Without a tab the plain load
        // runs.
        if(tab != null && tab.browser.settings.isDoNotTrackEnabled())
        {
            // Send the Do Not Track header
            Map<String, String> headers = new HashMap<>();
            headers.put("dnt", "1");
            super.loadUrl(url, headers);
        }
        else {
            super.loadUrl(url);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // This is recomputed on each callback, and it is true only when clamped at a positive
        // scrollY.
        overScrolledDown = scrollY > 0 && clampedY;

        // The toolbar is shown only at scrollY 0 with no overlay open. Vertical clamping takes
        // priority over horizontal.
        if(tab != null && clampedY) {
            tab.overScrolledVertically = true;
            if ((!overScrolledDown || tab.pullFromBottomEnabled) &&
                    !tab.browser.isOverlayOpen() && scrollY == 0) {
                tab.setToolbarVisible(true);
                tab.refreshLayout();
            }
        } else
        if(tab != null && clampedX) {
            // Horizontal over-scroll is reported only when the vertical axis was not clamped.
            tab.onHorizontalOverScroll(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The gesture detector sees each event first. When it consumes the event, WebView's own
        // touch handling is skipped.
        return (gestureDetector != null && gestureDetector.onTouchEvent(ev)) || super.onTouchEvent(ev);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }
}

/*
 * Handles the WebView's browser-chrome events for the tab view held in host: fullscreen video,
 * popup windows, geolocation prompts, titles, progress, focus requests and file uploads.
 * Fullscreen video goes through onShowCustomView and onHideCustomView, which share customView,
 * customViewCallback and previousOrientation and use one of two container layouts depending on
 * host.isPreviousWindow(). Geolocation answers are cached per bookmark in gpsAllowed and reused
 * only when the app already holds location permission or the cached answer is deny. The upload
 * callback is kept in a public field, and any earlier pending callback is answered with null
 * before it is replaced.
 */
package ixnotec.best.browser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import ixnotec.best.browser.db.BrowsingHistoryDao;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.util.DownloadHandler;
import ixnotec.best.browser.util.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BrowserChromeClient extends WebChromeClient {
    /**
     * Static, so every instance shares it; onShowFileChooser sets it to "file:" followed by the
     * absolute path of the camera output file.
     */
    public static String photoPath;
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Requested orientation captured on entering fullscreen; onHideCustomView restores it only
     * when customViewCallback is set.
     */
    private int previousOrientation;
    private View customView; // view hosting video over browser content
    /**
     * Non-null only between onShowCustomView and onHideCustomView; onHideCustomView uses it to
     * tell the WebView the view is gone and then clears it.
     */
    private CustomViewCallback customViewCallback;
    public BrowserViews host;

    public BrowserChromeClient(BrowserViews host) {
        this.host = host;
    }

    /**
     * Creates the camera output file in the public Pictures directory, named "JPEG_" plus a
     * yyyyMMdd_HHmmss timestamp; createTempFile adds a unique part before ".jpg", so two calls in
     * the same second still get distinct files. An IOException reaches the caller, which then
     * drops the camera option.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Returns a 1x1 opaque black bitmap, so a video without its own poster shows as black instead
     * of the WebView's default image.
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(255, 0, 0, 0);
        return bitmap;
    }

    /**
     * Closes the tab at the current index when the page closes its window, then leaves any
     * fullscreen video before passing the event to super. If tabManager has an entry at that index
     * but the entry has no tab attached, it returns and closes nothing.
     */
    @Override
    public void onCloseWindow(WebView window) {
        int newPosition = host.getBrowser().getCurrentTabIndex(false);

        // keep the window open if the entry at the new position has no tab attached
        if (host.getBrowser().tabManager.hasEntry(newPosition)) {
            TabEntry nextVisible = host.getBrowser().tabManager.getEntries().get(newPosition);
            if (nextVisible.tab == null) {
                return;
            }
        }

        host.getBrowser().closeTab(newPosition, false, false, false);
        onHideCustomView();
        super.onCloseWindow(window);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return super.onConsoleMessage(consoleMessage);
    }

    /**
     * The URL comes from the element last hit-tested in the opener view. A download MIME type
     * starts a download, and returning false tells the WebView that no window was created.
     * Otherwise the transport and resultMsg go to openPopupWindow, which is asked to insert the
     * popup right after the current tab index.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        String url = view.getHitTestResult().getExtra();
        if (UrlUtils.isDownloadMimeType(UrlUtils.getMimeType(url))) {
            // download mime type >> it is a download
            DownloadHandler.startDownload(url, null, null, null, 0, host.getBrowser());
            return false;
        } else {
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            host.getBrowser().openPopupWindow(host.getBrowser().getCurrentTabIndex(false) + 1, true, host.getBrowser().tabManager.getSelectedEntry(), transport, view, resultMsg, url);
            return true;
        }
    }

    /**
     * A cached gpsAllowed of 1 means allow and any other value means deny. A cached deny is
     * answered at once. A cached allow is used only when the app has the Android location
     * permission: with gpsAllowed 1 and no permission, the dialog is shown again. The dialog title
     * is the normalized URL of host's current page, not origin.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        final Bookmark bookmark = BookmarkDao.getForUrl(origin, true, host.getBrowser());
        if (bookmark != null && bookmark.gpsAllowed != null) {
            boolean allow = bookmark.gpsAllowed.equals(1);
            if (host.getBrowser().hasLocationPermission() || !allow) {
                Log.d("FPGPS", "Using Allow gps cache:" + bookmark.gpsAllowed);
                callback.invoke(origin, allow, false);
                return;
            } else {
                Log.d("FPGPS", "Skipping using gps cache as they don't yet have android app permission. Maybe they disabled it manually?");
            }
        }

        // ask permission and optionally save result
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getBrowser());
        builder.setTitle(UrlUtils.normalizeUrl(host.getWebView().getUrl(), true, true, false));
        builder.setMessage(R.string.the_page_would_like_to_access_your_location);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
            // Without the app permission, this branch only requests it; callback is not invoked
            // and nothing is saved. The bookmark is updated only when permission is already held.
            public void onClick(DialogInterface dialog, int id) {
                // Save result if there is a bookmark existing
                if (!host.getBrowser().hasLocationPermission()) {
                    // the app has no location permission yet, so ask for it
                    Log.d("FPGPS", "Requesting app permissions");
                    // The request code identifies this request when the activity receives the
                    // permission result.
                    ActivityCompat.requestPermissions(host.getBrowser(), new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 583459);
                } else {
                    // Response to web browser
                    callback.invoke(origin, true, false);

                    if (bookmark != null) {
                        Log.d("FPGPS", "Saving allow=1");
                        bookmark.gpsAllowed = 1;
                        BookmarkDao.save(bookmark, host.getBrowser().database);
                    }
                    // Refresh GPS view
                    host.getWebView().reload();
                }
            }
        });
        // A saved 0 makes later prompts from the same bookmarked origin deny without a dialog,
        // because a cached deny skips the permission check.
        builder.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (bookmark != null) {
                    Log.d("FPGPS", "Saving allow=0");
                    bookmark.gpsAllowed = 0;
                    BookmarkDao.save(bookmark, host.getBrowser().database);
                }
                callback.invoke(origin, false, false);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Tears down fullscreen video. Removing the container view runs on every call. Restoring the
     * UI and orientation, notifying the WebView and calling onFullscreenVideoHidden run only when
     * customViewCallback is set. While the screen is locked, the overlay and browser UI are left
     * as they are, and unlockScreen finishes that cleanup later.
     */
    @Override
    public void onHideCustomView() {
        Browser browser = host.getBrowser();

        // hide our video controls unless the screen is locked
        if (!browser.videoControls.isScreenLocked()) {
            browser.videoControls.hideOverlay();
        }

        FrameLayout videoViewLayout = browser.findViewById(host.isPreviousWindow() ? R.id.prev_window_fullscreen_video_container : R.id.fullscreen_video_container);
        videoViewLayout.removeView(customView);
        videoViewLayout.setVisibility(View.GONE);
        customView = null;
        if (customViewCallback != null) {
            if (!browser.videoControls.isScreenLocked()) {
                browser.restoreBrowserUi();
            }
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            browser.onFullscreenVideoHidden();
            browser.setRequestedOrientation(previousOrientation);
        }
        // Runs whenever host has a tab state, even if no video was shown. The 100 ms sleep happens
        // on a new thread so the UI thread is not blocked, and the layout update is then posted
        // back to the UI thread.
        if (host.getTabState() != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(100);
                    host.getBrowser().runOnUiThread(new Runnable() {
                        public void run() {
                            // refresh the tab layout once the video view is gone
                            host.getTabState().updateLayout(host.getBrowser().settings.getLayoutSetting(), true);
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // The progress value is not passed on; updateProgress(null) reads its state elsewhere.
        super.onProgressChanged(view, progress);
        host.getWebViewClient().updateProgress(null);
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        super.onReceivedTitle(webView, title);
        host.getWebViewClient().updateProgress(null);
        // set the title on the last added history entry as well
        // lastEntry is static, so the title goes to whichever history entry was added last.
        if (BrowsingHistoryDao.lastEntry != null) {
            BrowsingHistoryDao.lastEntry.first = title;
        }
        // The tabManager title is set only when the tab has a valid index, 0 or higher.
        if (host.getTabState() != null) {
            int index = host.getTabState().getTabIndex();
            if (index >= 0) {
                host.getBrowser().tabManager.setTitle(index, title);
            }
        }
        // The stored history title is matched by the current URL of host's WebView.
        BrowsingHistoryDao.updateTitle(title, host.getWebView().getUrl(), host.getBrowser());
    }

    @Override
    public void onRequestFocus(WebView view) {
        int newTabId = ((CustomWebView) view).tabId;
        boolean done = false;
        for (TabEntry entry : host.getBrowser().tabManager.getEntries()) {
            // Only positive tab ids can match. An id of 0 or less always falls through to
            // opening the URL in another tab.
            if (entry != null && newTabId > 0 && entry.id == newTabId) {
                // Only scrolls the tab list to the matching tab; selection is left unchanged.
                int position = host.getBrowser().tabManager.indexOfTab(entry.id);
                host.getBrowser().tabRecyclerView.scrollToPosition(position);
                done = true;
                break;
            }
        }

        if (!done) {
            // no matching tab: open the page in another tab
            String onlineUrl = view.getUrl();
            host.getBrowser().openUrl(onlineUrl, true, "otherTab", true);
        }
        super.onRequestFocus(view);
    }

    /**
     * If a video is already fullscreen, a second request only hides the current one and returns:
     * the new view and callback are not kept. For the previous window, the view is only added to
     * its container. The main window also saves the orientation and switches it to SENSOR, hides
     * the bars, keeps the screen on, enters fullscreen and shows the video controls.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) {
            onHideCustomView();
            return;
        }
        customView = view;
        previousOrientation = host.getBrowser().getRequestedOrientation();
        customViewCallback = callback;

        Activity context = host.getBrowser();

        FrameLayout videoViewLayout = context.findViewById(host.isPreviousWindow() ? R.id.prev_window_fullscreen_video_container : R.id.fullscreen_video_container);
        videoViewLayout.setVisibility(View.VISIBLE);

        if (host.isPreviousWindow()) {
            videoViewLayout.addView(customView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {

            host.getBrowser().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            videoViewLayout.addView(customView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            host.getBrowser().hideBrowserBars();
            customView.setKeepScreenOn(true); // prevent screen from sleeping when watching fullscreen
            host.getBrowser().enterFullscreen();

            host.getBrowser().videoControls.showControls();
        }
    }

    /**
     * Returning true promises the WebView a later answer through filePathCallback. Returning
     * false, after ActivityNotFoundException, clears the field and tells the WebView that no
     * chooser was shown. The chooser always offers generic content of any type. A camera capture
     * intent is also offered unless its output file could not be created.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {

        // A still-pending earlier callback is answered with null so that WebView request is
        // completed before it is replaced.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
        }
        this.filePathCallback = filePathCallback;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(webView.getContext().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", photoPath);
            } catch (IOException e) {
                Log.e("FPERROR", "Unable to create Image File", e);
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The output file is given to the camera as a file Uri through EXTRA_OUTPUT.
                photoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } else {
                takePictureIntent = null;
            }
        }

        // Then the normal file dialog
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, webView.getContext().getString(R.string.upload_from));
        // The initial intents add the camera option beside the content picker; the array is empty
        // when takePictureIntent was dropped.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        try {
            // The request code identifies this chooser's result when it returns to the activity.
            host.getBrowser().startActivityForResult(chooserIntent, 3956291);
            return true;
        } catch (ActivityNotFoundException e) {
            this.filePathCallback = null;
            Toast.makeText(host.getBrowser(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
            return false;
        }
    }
}

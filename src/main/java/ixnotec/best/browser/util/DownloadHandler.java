/*
 * Gathers the browser's file work in static helpers. A normal address goes to the system
 * DownloadManager through download, or first waits in browser.pendingDownload while the permission
 * dialog is open. A blob address takes neither path: a script in the current tab reads the blob
 * and hands its base64 bytes to fpandroid.getBase64FromBlobData, and saveBase64Data writes such
 * data to disk. The id returned by enqueue is stored with the saved item, so queryDownload and
 * openDownload can find the transfer again. The other helpers read and write the app's private
 * files (thumbnails, saved pages, text) and open the system document pickers.
 */
package ixnotec.best.browser.util;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.BrowserTab;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads go to the platform's DownloadManager and are listed as items of type 5. Page blobs,
 * which DownloadManager cannot fetch, are read by the page and saved here.
 */
public class DownloadHandler {

    /**
     * Starts the download once storage may be written; until then it waits in
     * browser.pendingDownload for the permission result 1232399.
     */
    public static void startDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength, Browser browser) {
        DownloadRequest request = new DownloadRequest();
        request.url = url;
        request.userAgent = userAgent;
        request.contentDisposition = contentDisposition;
        request.mimeType = mimeType;
        request.contentLength = contentLength;
        // Only the page that made a blob address can read it, so DownloadManager cannot fetch it.
        // This branch never stores a pending request, and nothing happens when there is no current
        // tab.
        if (url.startsWith("blob:")) {
            BrowserTab tab = browser.getCurrentTab();
            if (tab != null) {
                // The script fetches the blob with responseType 'blob' and reads it with
                // readAsDataURL, which gives "data:<type>;base64,<data>". split(',')[1] keeps only
                // the base64 part. The file name is guessed here in Java and embedded in the
                // script as a string literal.
                tab.webView.evaluateJavascript("(function(){var x=new XMLHttpRequest();x.open('GET','" + url + "',true);x.responseType='blob';"
                        + "x.onload=function(){var r=new FileReader();r.onloadend=function(){fpandroid.getBase64FromBlobData(r.result.split(',')[1],x.response.type,'"
                        + URLUtil.guessFileName(url, contentDisposition, mimeType) + "');};r.readAsDataURL(x.response);};x.send();})()", null);
            }
            // The early return keeps a blob from also reaching the permission check and
            // DownloadManager.
            return;
        }
        // The request is stored before the permission check so the permission result handler can
        // resume it. download clears it again.
        browser.pendingDownload = request;
        // The call returns true at once when permission is already held. Otherwise the system
        // dialog opens and the download waits for its result.
        if (requestStoragePermission(browser, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1232399)) {
            download(request, browser);
        }
    }

    /** Hands the file to DownloadManager and lists it with the downloads. */
    public static void download(DownloadRequest request, Browser browser) {
        // Cleared first, so the same request is not left behind for a later permission result.
        browser.pendingDownload = null;
        // guessFileName prefers the Content-Disposition name, then the address and the MIME type.
        // The one name serves as the notification title, the file name in Downloads and the title
        // of the saved item.
        String fileName = URLUtil.guessFileName(request.url, request.contentDisposition, request.mimeType);
        DownloadManager.Request download = new DownloadManager.Request(Uri.parse(request.url));
        if (request.mimeType != null) {
            download.setMimeType(request.mimeType);
        }
        if (request.userAgent != null) {
            download.addRequestHeader("User-Agent", request.userAgent);
        }
        // DownloadManager fetches the file outside the WebView, so the page's cookies for this
        // address are copied into the request to keep a logged-in session.
        String cookie = CookieManager.getInstance().getCookie(request.url);
        if (cookie != null) {
            download.addRequestHeader("Cookie", cookie);
        }
        download.setTitle(fileName);
        download.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes to the shared Downloads folder, which is why startDownload asks for write
        // permission first.
        download.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = manager.enqueue(download);
        // The download id goes in as the last value so queryDownload and openDownload can later
        // look up this transfer from the saved item.
        BookmarkDao.saveItem(browser, 0, request.url, fileName, 0, false, false, 5, null, null, 0, request.mimeType, downloadId);
        browser.showSnackbar(browser.getString(R.string.downloading_xxxx, fileName), null);
    }

    /** Asks the server about the file with a HEAD request; null when it cannot be reached. */
    public static DownloadRequest fetchDownloadInfo(String url, String cookie, String userAgent, String referer) {
        try {
            // openConnection does not connect yet. The first header read, getContentType, sends
            // the HEAD request. This is network access, so callers must run it off the main
            // thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (referer != null) {
                connection.setRequestProperty("Referer", referer);
            }
            DownloadRequest request = new DownloadRequest();
            request.url = url;
            request.userAgent = userAgent;
            // The raw Content-Type header, which may carry parameters such as "; charset=utf-8".
            // It is null when the server sends none.
            request.mimeType = connection.getContentType();
            request.contentDisposition = connection.getHeaderField("Content-Disposition");
            // This is -1 when the server gives no length.
            request.contentLength = connection.getContentLengthLong();
            connection.disconnect();
            return request;
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes a file that the page read from a blob into the app's downloads folder. */
    public static void saveBase64Data(Browser browser, String base64, String mimeType, String name) {
        // This folder belongs to the app and needs no storage permission, so the blob path never
        // asks for one.
        File folder = browser.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // With no name, a name is guessed from the MIME type alone.
        File file = new File(folder, name != null ? name : URLUtil.guessFileName("blob", null, mimeType));
        // FileOutputStream truncates, so a file of the same name is overwritten.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(base64, Base64.DEFAULT));
            browser.showSnackbar(browser.getString(R.string.saved_xxxx, file.getName()), null);
        } catch (IOException | IllegalArgumentException e) {
            Browser.logException(e, browser);
        }
    }

    /**
     * A plain-text share. The chooser with the share_with title opens even when one app is the
     * default.
     */
    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_with)));
    }

    /** True when the permission is held; otherwise it is requested with the code. */
    public static boolean requestStoragePermission(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer arrives later in the activity's onRequestPermissionsResult with this
        // requestCode. The caller has to repeat its action there.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    /**
     * Opens the picker for HTML documents only when read permission is already held; otherwise it
     * only asks, and the caller must call again after the grant. The chosen document comes back in
     * onActivityResult under resultCode.
     */
    public static void openFile(Activity activity, int permissionCode, int resultCode) {
        if (requestStoragePermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCode)) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/html");
            activity.startActivityForResult(intent, resultCode);
        }
    }

    /**
     * Like openFile, but it asks for write permission and opens the create-document picker. The
     * suggested file name is filled in and the MIME type is the given one.
     */
    public static void createFile(Activity activity, int permissionCode, int resultCode, String mimeType, String name) {
        if (requestStoragePermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionCode)) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_TITLE, name);
            activity.startActivityForResult(intent, resultCode);
        }
    }

    /** The text of a file in the app's private folder, or "" when there is none. */
    public static String readPrivateFile(String name, Context context) {
        try (FileInputStream in = context.openFileInput(name)) {
            // For a local file, available() is its remaining length, so one read fills the buffer.
            // Math.max keeps a -1 from read from becoming a negative length.
            byte[] bytes = new byte[in.available()];
            int read = in.read(bytes);
            return new String(bytes, 0, Math.max(read, 0), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Saves into the app's private folder as name.extension. */
    public static void saveBitmap(Bitmap bitmap, String name, String extension, Context context) throws IOException {
        try (OutputStream out = context.openFileOutput(name + "." + extension, Context.MODE_PRIVATE)) {
            // Any extension other than "png" gives JPEG, so "jpg" and "jpeg" both work. The
            // quality of 80 affects only JPEG, because PNG is lossless.
            bitmap.compress(extension.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    /** The private file of a tab's thumbnail; saveBitmap adds the extension when saving. */
    public static String getTabThumbnailPath(int tabId, boolean withExtension) {
        // Tab 7 gives "tabThumb7", the name passed to saveBitmap with "jpg", or "tabThumb7.jpg",
        // the name loadThumbnail needs.
        return "tabThumb" + tabId + (withExtension ? ".jpg" : "");
    }

    public static Bitmap loadThumbnail(String name, Context context) {
        // getFilesDir is the folder openFileOutput writes to, so the name must include the
        // extension. The result is null when the file is missing or cannot be decoded.
        File file = new File(context.getFilesDir(), name);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** The download's row, or null when DownloadManager no longer knows it. */
    public static Cursor queryDownload(Browser browser, long downloadId) {
        DownloadManager manager = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
        // On success the cursor is returned already on its row, and the caller owns it and must
        // close it. Otherwise it is closed here.
        if (cursor != null && cursor.moveToFirst()) {
            return cursor;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public static void openDownload(Browser browser, long downloadId) {
        DownloadManager manager = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = manager.getUriForDownloadedFile(downloadId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, manager.getMimeTypeForDownloadedFile(downloadId));
        // Lets the receiving app read the content address DownloadManager handed out.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            browser.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(browser, R.string.no_compatible_app_found, Toast.LENGTH_LONG).show();
        }
    }

    public static void retryDownload(Bookmark item, Browser browser) {
        // The old entry is deleted first, so startDownload saves a fresh one with the new download
        // id. Only the address is kept: the file name is guessed from it alone, and the cookies
        // are added again in download.
        BookmarkDao.deleteDownload(item, browser);
        startDownload(item.address, null, null, null, 0, browser);
    }

    public static boolean savedPageExists(Context context, String path) {
        return new File(path).exists();
    }

    /** Where the saved copy of an item's page is kept, as a path or as a file address. */
    public static String getSavedPagePath(int itemId, Context context, boolean asUrl) {
        String path = new File(context.getFilesDir(), "savedPage" + itemId + ".mht").getPath();
        return asUrl ? "file://" + path : path;
    }
}

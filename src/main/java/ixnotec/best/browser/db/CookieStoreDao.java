/*
 * Keeps one cookie string per origin in the CookieStore table, tagged with a browsing profile id.
 * Queries and deletes run on the caller's thread through the shared helper's writable database,
 * while saves are queued onto one background thread.
 */
package ixnotec.best.browser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import ixnotec.best.browser.Browser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CookieStoreDao {
    /**
     * One static worker shared by every save, so writes never run in parallel with each other.
     */
    private static final ExecutorService SAVER = Executors.newSingleThreadExecutor();

    public static void clearCookiesForProfile(final Browser browser, final int browsingProfileId){
        BrowserDatabaseHelper helper = BrowserDatabaseHelper.getInstance(browser);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("CookieStore", "browsingProfileId=?", new String[]{""+browsingProfileId});
    }

    public static Cursor queryCookiesForProfile(int browsingProfileId, Context context){
        BrowserDatabaseHelper helper = BrowserDatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Returns an open cursor with urlWithoutQuery and cookieString columns; the caller must
        // close it.
        return db.query("CookieStore", new String[] { "urlWithoutQuery", "cookieString"}, "browsingProfileId=?",new String[] {String.valueOf(browsingProfileId)}, null, null, null);
    }

    public static void saveCookie(final String url, final String cookieString, final int browsingProfileId,final Context context){
        if( url.startsWith("http://") || url.startsWith("https://") ) {
            // Saves run in order on one worker thread, so this returns before the row is written
            // and a query straight after may not see it.
            SAVER.execute(() -> {
                Uri uri = Uri.parse(url);
                String urlWithoutQuery = uri.getScheme() + "://" + uri.getAuthority();

                if( urlWithoutQuery != null ) {
                    BrowserDatabaseHelper helper = BrowserDatabaseHelper.getInstance(context);
                    SQLiteDatabase db = helper.getWritableDatabase();
                    ContentValues values = new ContentValues(1);
                    values.put("urlWithoutQuery", urlWithoutQuery);
                    values.put("browsingProfileId", browsingProfileId);
                    // A null cookie string is stored as "" because the column is NOT NULL.
                    values.put("cookieString", cookieString == null ? "" : cookieString);
                    try {
                        // Replace overwrites the existing row with the same origin instead of
                        // failing on the primary key.
                        db.replaceOrThrow("CookieStore", null, values);
                    } catch (SQLException ex) {
                        Browser.logException(ex, context);
                    }
                } else {
                    Log.e("COOKIESTORE", "Error parsing url: " + url);
                }
            });
        }
    }

    public static void clearAllCookies(Context context){
        BrowserDatabaseHelper helper = BrowserDatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("DELETE FROM CookieStore");
    }
}

/*
 * Searches history and bookmarks in the background and replaces the adapter's primaryItems with
 * the matches. Category -8 searches bookmarks only and -4 searches history only, each with limit
 * -1. Any other category appends history with limit 8, plus bookmarks with limit 5 when the query
 * is empty.
 */
package ixnotec.best.browser.speeddial.loader;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.db.BookmarkQueries;
import ixnotec.best.browser.db.BrowserDatabaseHelper;
import ixnotec.best.browser.db.BrowsingHistoryDao;
import ixnotec.best.browser.speeddial.adapter.SpeedDialAdapter;
import ixnotec.best.browser.util.ItemList;

import java.lang.ref.WeakReference;

public class PageSearchTask extends AsyncTask<String, Void, ItemList> {
    private final WeakReference<Browser> browserRef;
    private final WeakReference<SpeedDialAdapter> adapterRef;

    public PageSearchTask(Browser browser, SpeedDialAdapter adapter) {
        browserRef = new WeakReference<>(browser);
        adapterRef = new WeakReference<>(adapter);
    }

    protected ItemList doInBackground(String... params) {
        Browser browser = browserRef.get();
        ItemList result = new ItemList();
        if(browser == null) {
            return result;
        }
        // Gets the database from the helper instance, unlike the other loaders, which use
        // browser.database.
        BrowserDatabaseHelper dbHelper = BrowserDatabaseHelper.getInstance(browser);
        SQLiteDatabase db = dbHelper.getReadableDatabase();


        String query = params[0];
        int filterCategory = 0;

        if(params.length > 1) {
            filterCategory =  Integer.parseInt(params[1]);
        }

        switch(filterCategory) {
            case -8:
                BookmarkQueries.findBookmarks(db, browser, query, result, -1);
                break;
            case -4:
                BrowsingHistoryDao.appendHistory(db, browser, query, result, -1);
                break;
            default:
                BrowsingHistoryDao.appendHistory(db, browser, query, result, 8);
                // Bookmarks join the default view only when there is no query. For example, query
                // "" gives history then bookmarks, while query "news" gives history alone.
                if (query == null || query.equals("")) {
                    BookmarkQueries.findBookmarks(db, browser, query, result, 5);
                }
        }


        return result;
    }

    protected void onPostExecute(ItemList result) {
        SpeedDialAdapter adapter = adapterRef.get();
        if(adapter == null) { return; }

        adapter.primaryItems = result;
        adapter.notifyDataSetChanged();
    }
}

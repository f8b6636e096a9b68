/*
 * Loads history items in the background and replaces the adapter's primaryItems with them. With no
 * query and no URL filter it loads a history page for the category. Otherwise it runs a history
 * query with the query, category and URL filter.
 */
package ixnotec.best.browser.speeddial.loader;

import android.os.AsyncTask;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.db.BrowsingHistoryDao;
import ixnotec.best.browser.speeddial.adapter.SpeedDialAdapter;
import ixnotec.best.browser.util.ItemList;

import java.lang.ref.WeakReference;

public class HistoryLoadTask extends AsyncTask<String, Void, ItemList> {
    private final WeakReference<Browser> browserRef;
    private final WeakReference<SpeedDialAdapter> adapterRef;

    public HistoryLoadTask(Browser browser, SpeedDialAdapter adapter) {
        browserRef = new WeakReference<>(browser);
        adapterRef = new WeakReference<>(adapter);
    }

    protected ItemList doInBackground(String... params) {
        Browser browser = browserRef.get();
        if(browser == null) { return new ItemList(); }

        String query = params[0];
        int filterCategory = 0;
        // The category defaults to 0 when absent, but params[2] is read regardless, so callers
        // must pass three values.
        if(params.length > 1) {
            filterCategory = Integer.parseInt(params[1]);
        }
        String filterUrl = params[2];

        // An empty-string URL filter with a positive category still takes the query path. For
        // example, query "", filterUrl "" and category 5 calls queryHistory, while filterUrl null
        // with category 5 calls loadHistoryPage.
        if((query == null || query.equals("")) && (filterUrl == null || filterUrl.equals("")) && !(filterCategory > 0 && filterUrl != null)) {
            return BrowsingHistoryDao.loadHistoryPage(browser.database, browser, filterCategory, filterUrl);
        }

        return BrowsingHistoryDao.queryHistory(browser.database, browser, query, filterCategory, filterUrl);
    }

    protected void onPostExecute(ItemList result) {
        SpeedDialAdapter adapter = adapterRef.get();
        if(adapter == null) { return; }

        adapter.primaryItems = result;
        adapter.notifyDataSetChanged();
    }
}

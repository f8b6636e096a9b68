/*
 * Fetches trending items in the background for an empty query and puts them in the adapter's
 * secondaryItems, below the primary list. A non-empty query gives an empty list, which still
 * replaces secondaryItems.
 */
package ixnotec.best.browser.speeddial.loader;

import android.os.AsyncTask;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.speeddial.adapter.SpeedDialAdapter;
import ixnotec.best.browser.util.ItemList;
import ixnotec.best.browser.util.WebPageHelper;

import java.lang.ref.WeakReference;

public class HotLoadTask extends AsyncTask<String, Void, ItemList> {
    private final WeakReference<Browser> browserRef;
    private final WeakReference<SpeedDialAdapter> adapterRef;


    public HotLoadTask(SpeedDialAdapter adapter, Browser browser) {
        browserRef = new WeakReference<>(browser);
        adapterRef = new WeakReference<>(adapter);
    }

    protected ItemList doInBackground(String... params) {
        String query = params[0];
        ItemList result = new ItemList();

        // Checked before the browser reference; only a null or empty query loads trending items.
        if(query != null && !query.equals("")) { return result; }

        Browser browser = browserRef.get();
        if(browser == null) { return result; }

        // The last argument comes from browser.currentCategory at run time; the category in
        // params[1] is never read.
        WebPageHelper.addTrendingItems(query, result, browser, browser.currentCategory == -11);
        return result;
    }

    protected void onPostExecute(ItemList result) {
        SpeedDialAdapter adapter = adapterRef.get();
        if(adapter == null) { return; }

        adapter.secondaryItems = result;
        adapter.notifyDataSetChanged();
        super.onPostExecute(result);
    }
}

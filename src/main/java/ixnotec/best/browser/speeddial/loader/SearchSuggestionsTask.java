/*
 * Builds search suggestions for a non-empty query in the background and puts them in the adapter's
 * secondaryItems. The list starts with a heading and grows in stages: history matches, then
 * bookmark suggestions, then fetched suggestions. Each stage runs only while the list is still
 * short. If only the heading remains, one plain search item is added. A null or empty query gives
 * an empty list, which clears secondaryItems.
 */
package ixnotec.best.browser.speeddial.loader;

import android.os.AsyncTask;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkQueries;
import ixnotec.best.browser.db.BrowsingHistoryDao;
import ixnotec.best.browser.speeddial.adapter.SpeedDialAdapter;
import ixnotec.best.browser.util.ItemList;
import ixnotec.best.browser.util.UrlUtils;
import ixnotec.best.browser.util.WebPageHelper;

import java.lang.ref.WeakReference;

public class SearchSuggestionsTask extends AsyncTask<String, Void, ItemList> {
    private final WeakReference<Browser> browserRef;
    private final WeakReference<SpeedDialAdapter> adapterRef;


    public SearchSuggestionsTask(SpeedDialAdapter adapter, Browser browser) {
        browserRef = new WeakReference<>(browser);
        adapterRef = new WeakReference<>(adapter);
    }

    protected ItemList doInBackground(String... params) {
        String query = params[0];
        ItemList result = new ItemList();

        Browser browser = browserRef.get();
        if(browser == null) { return result; }

        SpeedDialAdapter adapter = adapterRef.get();
        // The adapter is read here on the background thread for its dial type and primaryItems.
        if(adapter == null || query == null || query.equals("")) { return result; }


        // Add browser search option
        Bookmark headingWrapper = new Bookmark();
        headingWrapper.type = -3;
        headingWrapper.title = browser.getString(R.string.search_suggestions_header);
        result.add(headingWrapper);

        // Dial type 3 and queries containing a space skip history matches.
        if (adapter.getDialType() != 3 && !query.contains(" ")) {
            ItemList historyItems = BrowsingHistoryDao.searchHistoryMatches(browser.database, browser, query, null);
            result.addAll(historyItems);
        }

        // The thresholds count the heading. At most 3 history matches still allow bookmark
        // suggestions; heading plus 4 matches makes 5 and skips them.
        if (result.size() <= 4) {
            BookmarkQueries.addBookmarkSuggestions(browser.database, browser, query, result);
        }

        // Fetched suggestions run while 6 or fewer items exist, and the adapter's primaryItems are
        // passed in as well.
        if (result.size() <= 6) {
            WebPageHelper.fetchSuggestions(query, result, browser, adapter.primaryItems);
        }

        // Nothing matched, offer a plain search for the query
        if (result.size() <= 1) {
            // Type -9 uses the raw query as its address. A query that is not a URL gets a quoted
            // title; for example, cats becomes "cats".
            Bookmark wrapper = new Bookmark();
            wrapper.type = -9;
            if(UrlUtils.isUrl(query)) {
                wrapper.title = query;
            } else {
                wrapper.title = "\"" + query + "\"";
            }
            wrapper.address = query;
            result.add(wrapper);
        }

        return result;
    }

    protected void onPostExecute(ItemList result) {
        SpeedDialAdapter adapter = adapterRef.get();
        if(adapter == null) { return; }

        // This always replaces secondaryItems, so an empty query clears earlier suggestions.
        adapter.secondaryItems = result;
        adapter.notifyDataSetChanged();
        super.onPostExecute(result);
    }
}

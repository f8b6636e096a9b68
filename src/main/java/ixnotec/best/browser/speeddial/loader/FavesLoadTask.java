/*
 * Builds the favourites item list off the main thread and hands it to the adapter. Parameters
 * arrive as strings: the query, a category number and a JSON array of tag ids. Category 0 gives
 * the home layout of several sections. Other handled categories give a single section with a
 * breadcrumb heading, and unhandled ones give an empty list. The result replaces primaryItems and,
 * when asked for, becomes FavesAdapter.cachedFaves.
 */
package ixnotec.best.browser.speeddial.loader;

import android.os.AsyncTask;
import android.util.Log;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.db.TagManager;
import ixnotec.best.browser.speeddial.adapter.FavesAdapter;
import ixnotec.best.browser.speeddial.adapter.SpeedDialAdapter;
import ixnotec.best.browser.util.ItemList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FavesLoadTask extends AsyncTask<String, Void, ItemList> {
    /**
     * Weak references let the browser and adapter be collected while the task runs; each is
     * checked for null before use.
     */
    private final WeakReference<Browser> browserRef;
    private final WeakReference<SpeedDialAdapter> adapterRef;
    private final boolean shouldCache;

    public FavesLoadTask(Browser browser, SpeedDialAdapter adapter, boolean shouldCache) {
        browserRef = new WeakReference<>(browser);
        adapterRef = new WeakReference<>(adapter);
        this.shouldCache = shouldCache;
    }

    protected ItemList doInBackground(String... params) {
        Browser browser = browserRef.get();
        ItemList result = new ItemList();
        if(browser == null) {
            return result;
        }
        String query = params[0];
        // params[1] must be an integer string; anything else throws NumberFormatException.
        int filterCategory = Integer.parseInt(params[1]);
        ArrayList<Integer> tagIds = new ArrayList<>();
        try {
            // Each element is read as a string and parsed, so numbers and numeric strings both
            // work. A JSONException leaves tagIds empty or partly filled.
            JSONArray ja = new JSONArray(params[2]);
            for (int i = 0; i < ja.length(); i++) {
                tagIds.add(Integer.parseInt(ja.getString(i)));
            }
        } catch (JSONException e) {
            // Failed to parse selected tags array
        }
        // Replacing null with an empty string keeps the equals checks below from throwing.
        if(query == null) { query = ""; }

        String heading1 = browser.getString(R.string.fave_pages_header);
        String heading2 = browser.getString(R.string.fave_images_header);
        String heading3 = browser.getString(R.string.fave_quotes_header);
        String heading4 = browser.getString(R.string.fave_videos_header);
        // limit -1, isFilter true and showAddLinks true are the defaults for single-category
        // views; category 0 overrides all three.
        int limit = -1;
        boolean isFilter = true;
        boolean showAddLinks = true;
        switch(filterCategory) {
            case 0:
                // The home view starts with a category 1 section, limit 8, with add links and
                // filter mode on.
                BookmarkDao.addSection(browser, query, 8, result, 1, heading1, true, true, null);

                if (!query.equals("")) {
                    // Only the links section is shown while searching
                    return result;
                }
                TagManager.addTagItems(result, browser, null, browser.getString(R.string.tags), true);
                isFilter = false;
                showAddLinks = false;
                // Setting tagIds to null means the closing quotes section ignores any selected
                // tags on the home view.
                tagIds = null;

                BookmarkDao.addSection(browser, query, 1, result, 2, heading2, false, false, null);
                BookmarkDao.addSection(browser, query, 1, result, 4, heading4, false, false, null);

                // Together with the quotes header still in heading3, this makes the shared call
                // after the switch add a category 3 section capped at 3.
                limit = 3;
                filterCategory = 3;
                break;
            case -16:
                heading3 = browser.getString(R.string.faves_header) + " > " + browser.getString(R.string.tags);
                // Keeps the selected tagIds but passes category 0 to addSection, under a tags
                // breadcrumb heading.
                filterCategory = 0;
                break;
            case 1:
                heading3 = browser.getString(R.string.faves_header) + " > " + heading1;
                break;
            case 2:
                heading3 = browser.getString(R.string.faves_header) + " > " + heading2;
                break;
            case 3:
                heading3 = browser.getString(R.string.faves_header) + " > " + browser.getString(R.string.tags);
                break;
            case 4:
                heading3 = browser.getString(R.string.faves_header) + " > " + heading4;
                break;
            default:
                // Unhandled filter category
                return result;
        }
        // For category 0 this adds the capped closing section. For the other handled categories it
        // is the only section, with limit -1, add links and filter mode on.
        BookmarkDao.addSection(browser, query, limit, result, filterCategory, heading3, showAddLinks, isFilter, tagIds);

        return result;
    }

    protected void onPostExecute(ItemList result) {
        // The cache is updated even if the adapter has been collected, so a later unfiltered load
        // can still reuse it.
        if (shouldCache) {
            Log.d("FPSPEEDDIAL", "Updating fave home cache (" + result.size() + ")");
            FavesAdapter.cachedFaves = result;
        }
        SpeedDialAdapter adapter = adapterRef.get();
        if(adapter == null) { return; }

        adapter.primaryItems = result;
        adapter.notifyDataSetChanged();
    }
}

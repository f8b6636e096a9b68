/*
 * Loads the favourites list for a speed dial, reusing a shared cached result when the request has
 * no query, category, tags or URL filter. Otherwise it starts a FavesLoadTask and a
 * SearchSuggestionsTask. The FavesLoadTask fills primaryItems and refreshes the cache when the
 * request was unfiltered. The SearchSuggestionsTask fills secondaryItems.
 */
package ixnotec.best.browser.speeddial.adapter;

import android.util.Log;
import android.view.View;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.speeddial.loader.FavesLoadTask;
import ixnotec.best.browser.speeddial.loader.SearchSuggestionsTask;
import ixnotec.best.browser.util.ItemList;

import java.util.ArrayList;

import org.json.JSONArray;

public class FavesAdapter extends SpeedDialAdapter {
    /**
     * Shared by every FavesAdapter instance. Only FavesLoadTask.onPostExecute writes it, when its
     * shouldCache flag is set. loadItems compares it by reference against primaryItems.
     */
    public static ItemList cachedFaves;

    public FavesAdapter(Browser browser, View rootView, int dialType) {
        super(browser, rootView, dialType);
    }

    @Override
    public void loadItems(String query, int filterCategory, ArrayList<Integer> tagIds, String filterUrl) {
        // query must not be null, because trim is called on it. A query of only spaces counts as
        // unfiltered.
        boolean shouldCache = filterCategory == 0 && query.trim().equals("") && (tagIds == null || tagIds.isEmpty()) && (filterUrl == null || filterUrl.equals(""));

        if (cachedFaves != null && shouldCache) {
            boolean dirty = false;
            if (cachedFaves != primaryItems) {
                Log.d("FPSPEEDDIAL", "Loading faves FROM CACHE");
                primaryItems = cachedFaves;
                dirty = true;
            }
            // A cache hit starts no SearchSuggestionsTask, so any leftover suggestions are cleared
            // here.
            if (secondaryItems != null && secondaryItems.size() > 0) {
                secondaryItems = new ItemList();
                dirty = true;
            }
            if(dirty) {
                notifyDataSetChanged();
            }
            Log.d("FPSPEEDDIAL", "Faves already loaded, skipping");
            return;
        }

        Log.d("FPSPEEDDIAL", "Loading faves");
        FavesLoadTask task = new FavesLoadTask(browser, this, shouldCache);
        // AsyncTask parameters here are all Strings, so the tag ids go to the task as JSON text,
        // which it parses back into integers.
        JSONArray jsTags = new JSONArray(tagIds);
        task.execute(query, filterCategory + "", jsTags.toString());
        new SearchSuggestionsTask(this, browser).execute(query);
    }

}

/*
 * Loads browsing history into a speed dial. Each call starts a HistoryLoadTask for primaryItems,
 * passing query, category and URL filter as strings, and a SearchSuggestionsTask for
 * secondaryItems. tagIds are ignored.
 */
package ixnotec.best.browser.speeddial.adapter;

import android.util.Log;
import android.view.View;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.speeddial.loader.HistoryLoadTask;
import ixnotec.best.browser.speeddial.loader.SearchSuggestionsTask;

import java.util.ArrayList;

public class HistoryAdapter extends SpeedDialAdapter {
    public HistoryAdapter(Browser browser, View rootView, int dialType) {
        super(browser, rootView, dialType);
    }

    @Override
    public void loadItems(String query, int filterCategory, ArrayList<Integer> tagIds, String filterUrl) {
        Log.d("FPSPEEDDIAL", "Loading history");
        new HistoryLoadTask(browser, this).execute(query, filterCategory + "", filterUrl);
        new SearchSuggestionsTask(this, browser).execute(query);
    }
}

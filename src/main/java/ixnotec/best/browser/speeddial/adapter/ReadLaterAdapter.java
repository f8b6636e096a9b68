/*
 * Loads the read-later speed dial. ReadLaterLoadTask fills primaryItems from query and category,
 * and SearchSuggestionsTask fills secondaryItems. Tag and URL filters are not passed on, and each
 * task notifies the adapter on its own.
 */
package ixnotec.best.browser.speeddial.adapter;

import android.view.View;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.speeddial.loader.ReadLaterLoadTask;
import ixnotec.best.browser.speeddial.loader.SearchSuggestionsTask;

import java.util.ArrayList;

public class ReadLaterAdapter extends SpeedDialAdapter {
    public ReadLaterAdapter(Browser browser, View rootView, int dialType) {
        super(browser, rootView, dialType);
    }

    @Override
    public void loadItems(String query, int filterCategory, ArrayList<Integer> tagIds, String filterUrl) {
        new ReadLaterLoadTask(browser, this).execute(query, filterCategory + "");
        new SearchSuggestionsTask(this, browser).execute(query);
    }
}

/*
 * Loads the trending speed dial. Category -11 clears primaryItems and leaves the list to
 * HotLoadTask. Other categories run a PageSearchTask for primaryItems. Unfiltered requests and
 * category -11 load trending items into secondaryItems, while any other request fills
 * secondaryItems with search suggestions.
 */
package ixnotec.best.browser.speeddial.adapter;

import android.util.Log;
import android.view.View;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.speeddial.loader.HotLoadTask;
import ixnotec.best.browser.speeddial.loader.PageSearchTask;
import ixnotec.best.browser.speeddial.loader.SearchSuggestionsTask;
import ixnotec.best.browser.util.ItemList;

import java.util.ArrayList;

public class HotAdapter extends SpeedDialAdapter {
    public HotAdapter(Browser browser, View rootView, int dialType) {
        super(browser, rootView, dialType);
    }

    @Override
    public void loadItems(String query, int filterCategory, ArrayList<Integer> tagIds, String filterUrl) {
        Log.d("FPSPEEDDIAL", "Loading hot");
        boolean shouldEnableHotLayout = filterCategory == -11;
        if(shouldEnableHotLayout) {
            // No notifyDataSetChanged is called here; the view refreshes when HotLoadTask
            // finishes.
            primaryItems = new ItemList();
        } else {
            new PageSearchTask(browser, this).execute(query, filterCategory + "");
        }
        // query is not trimmed here, so a query of only spaces takes the suggestions branch.
        if((filterCategory == 0 && query.equals("")) || shouldEnableHotLayout) {
            new HotLoadTask(this, browser).execute(query, filterCategory + "");
        } else {
            new SearchSuggestionsTask(this, browser).execute(query);
        }
    }
}

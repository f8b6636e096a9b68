/*
 * Base RecyclerView adapter for the speed dial lists, showing two item lists back to back:
 * primaryItems first, then secondaryItems. Subclasses implement loadItems to start background
 * tasks, which replace one list and call notifyDataSetChanged. The constructor adds a loading
 * placeholder, wires the RecyclerView with a wrapping flexbox layout, then calls loadItems with no
 * filter. A subclass's loadItems therefore runs before the subclass's own constructor body. Each
 * item's type selects its view holder, and its id is the item id.
 */
package ixnotec.best.browser.speeddial.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.speeddial.item.ChipHolder;
import ixnotec.best.browser.speeddial.item.HeadingViewHolder;
import ixnotec.best.browser.speeddial.item.HistoryGroupViewHolder;
import ixnotec.best.browser.speeddial.item.HistoryLinkHolder;
import ixnotec.best.browser.speeddial.item.ImageChipViewHolder;
import ixnotec.best.browser.speeddial.item.ImportHintHolder;
import ixnotec.best.browser.speeddial.item.LoadingHolder;
import ixnotec.best.browser.speeddial.item.NewTabHolder;
import ixnotec.best.browser.speeddial.item.ShowMoreHolder;
import ixnotec.best.browser.speeddial.item.SpeedDialItemRecyclerView;
import ixnotec.best.browser.speeddial.item.SpeedDialViewHolder;
import ixnotec.best.browser.speeddial.item.TabChipHolder;
import ixnotec.best.browser.speeddial.item.TagFilterHolder;
import ixnotec.best.browser.speeddial.item.TextChipViewHolder;
import ixnotec.best.browser.util.ItemList;

import java.util.ArrayList;

public abstract class SpeedDialAdapter extends RecyclerView.Adapter<SpeedDialViewHolder> {
    /**
     * Loader tasks replace this list whole rather than changing it in place. Positions below its
     * size map here.
     */
    public ItemList primaryItems = new ItemList();
    public ItemList secondaryItems = new ItemList();
    public Browser browser;

    /**
     * Passed to every bound holder. SearchSuggestionsTask reads it and skips history matches when
     * it is 3.
     */
    private final int dialType;
    private FlexboxLayoutManager layoutManager;

    public SpeedDialAdapter(Browser browser, View rootView, int dialType) {
        this.browser = browser;
        this.dialType = dialType;

        // Placeholder item shown while loading
        Bookmark bookmark = new Bookmark();
        // Type -5 maps to LoadingHolder in onCreateViewHolder. The placeholder stays until the
        // first task result replaces primaryItems.
        bookmark.id = 0;
        bookmark.type = -5;
        primaryItems.add(bookmark);

        // setupRecyclerView reads browser.speedDialListsAdapter, so browser must already be
        // assigned above.
        setupRecyclerView(rootView);

        loadItems("", 0, null, null);
    }

    /**
     * Falls back to secondaryItems when primaryItems.get throws IndexOutOfBoundsException. For
     * example, with 3 primary items, index 4 reads secondaryItems index 1.
     */
    private Bookmark getItem(int index) {
        try {
            return primaryItems.get(index);
        } catch (IndexOutOfBoundsException e) {
            return secondaryItems.get(index-primaryItems.size());
        }
    }

    public void setupRecyclerView(View rootView) {
        SpeedDialItemRecyclerView featuredRecyclerView = rootView.findViewById(R.id.speed_dial_vertical_list_recycler_view);
        featuredRecyclerView.setNestedScrollingEnabled(false);
        // Sharing the pool from browser.speedDialListsAdapter lets view holders be reused across
        // the dial lists.
        featuredRecyclerView.setRecycledViewPool(browser.speedDialListsAdapter.viewPool);
        layoutManager = new FlexboxLayoutManager(browser);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        featuredRecyclerView.configure(layoutManager, SpeedDialAdapter.this, this.browser);
        featuredRecyclerView.setNestedScrollingEnabled(true);

    }

    @Override
    public void onBindViewHolder(SpeedDialViewHolder holder, int position) {
        // dialType is passed through so a holder can vary by list.
        holder.bind(getItem(position), position, dialType);
    }

    @Override
    public SpeedDialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types are the Bookmark.type values returned by getItemViewType. Types 2 and 4 both
        // use image chips, and any type not listed falls back to a text chip.
        switch (viewType) {
            case 2:
             return new ImageChipViewHolder(browser, parent);

            case 4:
                return new ImageChipViewHolder(browser, parent);

            case -17:
                return new TabChipHolder(browser, parent);

            case -13:
                return new ImportHintHolder(browser, parent);

            case -5:
                return new LoadingHolder(browser, parent);

            case -12:
                return new NewTabHolder(browser, parent);

            case -10:
                return new HistoryLinkHolder(browser, parent);

            case -7:
                return new HistoryGroupViewHolder(browser, parent);

            case -16:
                return new TagFilterHolder(browser, parent);

            case -3:
                return new HeadingViewHolder(browser, parent);

            case -6:
                return new ShowMoreHolder(browser, parent);

            case -2:
                return new ChipHolder(browser, parent);

        }

        return new TextChipViewHolder(browser, parent);
    }

    /////////////////
    // Data Loader //
    /////////////////

    public abstract void loadItems(String query, int category, ArrayList<Integer> tags, String filterUrl);

    /**
     * The sum of both lists, matching the index split in getItem.
     */
    public int getItemCount() {
        return primaryItems.size() + secondaryItems.size();
    }

    // Return the stable ID for the item at position
    @Override
    public long getItemId(int position) {
        // Comes from Bookmark.id; the loading placeholder has id 0.
        return getItem(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    public FlexboxLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public int getDialType() { return dialType; }
}

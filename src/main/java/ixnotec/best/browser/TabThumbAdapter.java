/*
 * Binds thumbnails over one combined index space: position 0 is the full-history entry, then the
 * open tabs from the TabManager, then the browser's closedTabs list, and getItemCount sums all
 * three.
 */
package ixnotec.best.browser;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The overview's thumbnails: the full-history entry first, then the open tabs, then the closed
 * ones.
 */
class TabThumbAdapter extends RecyclerView.Adapter<TabThumbViewHolder> {
    private final Browser browser;

    TabThumbAdapter(Browser browser) {
        this.browser = browser;
    }

    @Override
    public TabThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TabThumbViewHolder(LayoutInflater.from(browser).inflate(R.layout.tab_thumb, parent, false), browser);
    }

    @Override
    public void onBindViewHolder(TabThumbViewHolder holder, int position) {
        if (position == 0) {
            holder.bindTab(null, false, true);
            return;
        }
        int open = browser.tabManager.getTabCount();
        // With three open tabs, positions 1 to 3 are tabs 0 to 2 and position 4 is closed tab 0.
        TabEntry entry = position <= open ? browser.tabManager.getTabEntry(position - 1) : browser.closedTabs.get(position - 1 - open);
        holder.bindTab(entry, false, false);
    }

    @Override
    public int getItemCount() {
        return 1 + browser.tabManager.getTabCount() + browser.closedTabs.size();
    }
}

/*
 * Horizontal tab strip that carries two positions other code reads and writes while a switch or
 * close is pending; TabManager.setCurrentTab sets scrollTargetPosition before each scroll.
 */
package ixnotec.best.browser;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The tab strip: one page-wide item per open tab.
 */
public class TabRecyclerView extends RecyclerView {
    /** The position a switch is heading for, -1 once the strip has settled. */
    public int scrollTargetPosition = -1;
    /** A tab to close once the strip settles, -1 for none. */
    public int pendingClosePosition = -1;

    public TabRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void scrollTabsBy(int dx) {
        // Scrolls horizontally only, by dx pixels.
        scrollBy(dx, 0);
    }
}

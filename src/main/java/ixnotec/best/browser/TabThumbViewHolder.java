/*
 * Binds one cell of the tab overview grid: a tab thumbnail with its display title, a blank
 * placeholder, or a full-history cell. Taps on the thumbnail border switch to, restore or open the
 * tab, a long press copies its URL, and taps elsewhere in the cell close the overview. The
 * listeners read the tab and fullHistory fields set by the latest bindTab call.
 */
package ixnotec.best.browser;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ixnotec.best.browser.util.DownloadHandler;
import ixnotec.best.browser.util.StringUtils;
import ixnotec.best.browser.util.UrlUtils;

class TabThumbViewHolder extends RecyclerView.ViewHolder {

    public TabEntry tab;
    private boolean fullHistory;

    private final Browser browser;

    public TabThumbViewHolder(View container, final Browser browser) {
        super(container);

        this.browser = browser;
        itemView.setOnClickListener(dismissClickListener);
    }

    public void bindTab(TabEntry tab, boolean empty, boolean fullHistory) {
        this.tab = tab;
        this.fullHistory = fullHistory;

        View border = itemView.findViewById(R.id.tab_overview_thumb_border);
        // An empty cell hides the border, which carries all the thumbnail listeners, and leaves
        // tab null, so those listeners cannot fire for it.
        if (empty) {
            this.tab = null;
            border.setVisibility(View.INVISIBLE);
            return;
        } else {
            border.setVisibility(View.VISIBLE);
            border.setOnClickListener(thumbClickListener);
            border.setOnLongClickListener(thumbLongClickListener);
        }


        if (fullHistory) {

            ((TextView) itemView.findViewById(R.id.tab_thumb_page_title)).setText(R.string.full_history);
            return;
        } else {

            String title;

            if (tab.url == null) {
                title = browser.getString(R.string.new_tab);
            } else {
                title = UrlUtils.formatForDisplay(tab.url, null, false);
            }

            ((TextView) itemView.findViewById(R.id.tab_thumb_page_title)).setText(title);

        }


        String thumbFile = DownloadHandler.getTabThumbnailPath(tab.id, true);
        // The thumbnail file is named from the tab id. When none loads, the image is cleared so
        // that a recycled cell does not keep another tab's picture.
        Bitmap thumb = DownloadHandler.loadThumbnail(thumbFile, browser);

        ImageView tabThumb = itemView.findViewById(R.id.tab_overview_thumb_image_view);
        if (thumb != null) {
            tabThumb.setImageBitmap(thumb);
        } else {
            tabThumb.setImageBitmap(null);
            Log.d("TABTHUMBB", "tabThumb NOT FOUND: " + thumbFile);
        }
    }


    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            browser.tabOverview.close(false);
        }
    };


    /**
     * tab onClick events.
     */
    private View.OnClickListener thumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Subtracts one to turn the adapter position into a tab index, so the cell at adapter
            // position 3 selects tab 2.
            final int pos = getAdapterPosition() - 1;

            if (fullHistory) {
                browser.showStartPage(false, 0L, false, true, true, "triggerShowSpeedDIal", true);
                browser.speedDialListsAdapter.selectList(3, false);
            } else if (tab.closedTabId > 0) {
                browser.restoreClosedTab(tab);
            } else {

                // A pending page switch is cancelled before the current tab changes. Tapping the
                // tab that is already current skips both steps.
                if (pos != browser.getCurrentTabIndex(false)) {
                    browser.tabPager.cancelPendingSwitch();
                    browser.tabManager.setCurrentTab(pos);
                }
                browser.tabOverview.close(true);

                if (tab.url == null) {
                    browser.showStartPage(false, 0L, false, true, true, "clicking on an empty tab from thumb overview", false);
                } else {
                    browser.tabPager.showCurrentTab();
                }

                // Stores the chosen index under savedTabPosition, for example 2 for the cell
                // above.
                browser.settings.edit().putInt("savedTabPosition", pos)
                        .apply();

                browser.addressBar.setFocused(false);
            }
        }
    };

    private View.OnLongClickListener thumbLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(!fullHistory && tab.url != null)
                Browser.copyText(browser, tab.url, String.format(browser.getString(R.string.copied_xxxx), StringUtils.truncate(tab.url, 50, "..." )));
            // Returning true consumes the long press so the click listener does not also run, even
            // when nothing was copied.
            return true;
        }
    };
}

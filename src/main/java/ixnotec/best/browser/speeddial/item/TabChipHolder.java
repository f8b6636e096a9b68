/*
 * A speed-dial chip for an open tab, found by matching the bound item's id with
 * tabManager.indexOfTab. A tap hides the start page and switches to that tab. Before switching, it
 * records the current tab as previousTab when that tab's URL is null or empty. A long press closes
 * the tab at the looked-up index and clears the address bar text.
 */
package ixnotec.best.browser.speeddial.item;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ixnotec.best.browser.BrowserTab;
import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;

public class TabChipHolder extends SpeedDialViewHolder {

    private Bookmark historyItem;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This guard runs before the focus is cleared, so a tap on an unbound chip leaves the
            // address bar as it was.
            if(historyItem == null) return;
            browser.addressBar.clearFocus();
            browser.hideStartPage(false);
            int tabIndex = browser.tabManager.indexOfTab(historyItem.id);
            if (tabIndex >= 0) {
                BrowserTab curTab = browser.getCurrentTab();
                // getTabUrl(null) is called once for each check. The test is true when the URL is
                // null or equal to "".
                if(curTab != null && (curTab.getTabUrl(null)==null || curTab.getTabUrl(null).equals(""))) {
                    browser.tabPager.previousTab = browser.getCurrentTabInfo(false);
                }
                browser.tabPager.showTab(tabIndex);
            }
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int tabIndex = browser.tabManager.indexOfTab(historyItem.id);
            browser.tabManager.closeTab(tabIndex);
            // The address bar text is cleared after the close call.
            browser.addressBar.setText("");
            return true;
        }
    };

    public TabChipHolder(Browser browser, ViewGroup parent){
        super(
                browser,
                browser.getLayoutInflater().inflate(R.layout.chip_view, parent, false)
        );

        itemView.setOnClickListener(clickListener);
        itemView.setOnLongClickListener(longClickListener);
    }

    @Override
    public void bind(Bookmark item, int itemPosition, int dialType) {
        this.historyItem = item;
        TextView chipTextView = itemView.findViewById(R.id.chip_view);
        chipTextView.setText(item.title);
    }
}

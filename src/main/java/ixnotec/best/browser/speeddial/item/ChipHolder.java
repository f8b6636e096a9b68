/*
 * A chip on the speed dial that reopens a closed tab. bind stores the Bookmark and shows its
 * title, and the click handler reads that stored item. A tap inserts a tab for the item's address
 * at the current tab index, passing the item's id. It then hides the start page, resumes any
 * closed-tab WebView filed under that id, removes the id from the closed tabs and shows the tab at
 * that index. A tap before bind only clears the address bar focus.
 */
package ixnotec.best.browser.speeddial.item;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.CustomWebView;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;

public class ChipHolder extends SpeedDialViewHolder {

    private Bookmark historyItem;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            browser.addressBar.clearFocus();

            if (historyItem == null) return;

            final int curIndex = browser.tabManager.getCurrentIndex();
            browser.insertTab(curIndex, historyItem.address, true, historyItem.id, "speedDial", true, true);
            browser.hideStartPage(false);

            // The WebView is looked up by id before the remove call that uses the same id.
            CustomWebView undoneTab = browser.closedTabs.getWebView(historyItem.id);
            if (undoneTab != null) undoneTab.resumeAll();

            browser.closedTabs.remove(historyItem.id, true);
            browser.tabPager.showTab(curIndex);
        }
    };

    public ChipHolder(Browser browser, ViewGroup parent) {
        super(
                browser,
                browser.getLayoutInflater().inflate(R.layout.chip_view, parent, false)
        );

        itemView.setOnClickListener(clickListener);
    }

    @Override
    public void bind(Bookmark item, int itemPosition, int dialType) {
        this.historyItem = item;
        TextView chipTextView = itemView.findViewById(R.id.chip_view);
        chipTextView.setText(item.title);
    }
}

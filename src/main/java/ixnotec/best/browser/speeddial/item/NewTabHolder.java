/*
 * A speed-dial chip that opens a new tab. bind does nothing, so each instance acts the same
 * whatever item it is bound to.
 */
package ixnotec.best.browser.speeddial.item;

import android.view.View;
import android.view.ViewGroup;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;

public class NewTabHolder extends SpeedDialViewHolder {

    private View.OnClickListener newTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The new tab's address is whatever urlBuilder builds from an empty string.
            browser.openNewTab(browser.urlBuilder.build(""), true, "speedDial", true);
        }
    };

    public NewTabHolder(Browser browser, ViewGroup parent){
        super(
                browser,
                browser.getLayoutInflater().inflate(R.layout.new_tab_chip_view, parent, false)
        );

        itemView.setOnClickListener(newTabListener);

    }

    @Override
    public void bind(Bookmark item, int itemPosition, int dialType) {
    }
}

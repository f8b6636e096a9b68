package ixnotec.best.browser.speeddial.item;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.speeddial.list.SpeedDialListsAdapter;

import java.util.ArrayList;

/**
 * Row that opens a fuller list. Its target comes from the bound item's url.
 */
public class ShowMoreHolder extends SpeedDialViewHolder {

    TextView hintView;
    private int count = 0;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            browser.addressBar.clearFocus();
            // count fills the same first argument of showList that other holders fill with a list
            // id.
            browser.speedDialListsAdapter.reloadCurrentList(count, new ArrayList<>(),null);
        }
    };

    public ShowMoreHolder(Browser browser, ViewGroup parent){
        super(
                browser,
                browser.getLayoutInflater().inflate(R.layout.speed_dial_list_show_more, parent, false)
        );

        itemView.setOnClickListener(clickListener);
        hintView = itemView.findViewById(R.id.speed_dial_list_hint_tv);
    }

    @Override
    public void bind(Bookmark item, int itemPosition, int listCount) {
        hintView.setTextColor(
                SpeedDialListsAdapter.getListThemeColor(listCount, browser)
        );

        // url must hold a decimal integer. A null url becomes the text "null", and parseInt then
        // throws NumberFormatException.
        count = Integer.parseInt(""+item.address);
    }
}

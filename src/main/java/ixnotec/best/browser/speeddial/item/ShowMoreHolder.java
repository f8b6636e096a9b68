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
 * Row that opens a fuller list. Its target comes from the bound item's address.
 */
public class ShowMoreHolder extends SpeedDialViewHolder {

    TextView hintView;
    private int listId = 0;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            browser.addressBar.clearFocus();
            browser.speedDialListsAdapter.reloadCurrentList(listId, new ArrayList<>(),null);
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
    public void bind(Bookmark item, int itemPosition, int dialType) {
        hintView.setTextColor(
                SpeedDialListsAdapter.getListThemeColor(dialType, browser)
        );

        // The address must hold a decimal integer. A null address becomes the text "null", and
        // parseInt then throws NumberFormatException.
        listId = Integer.parseInt(""+item.address);
    }
}

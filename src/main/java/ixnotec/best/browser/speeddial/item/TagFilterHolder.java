/*
 * A speed-dial tag filter button. bind parses the tag id from the item's address and colours the
 * label by the item's selected flag. A tap adds the tag to, or removes it from, the active tag
 * filter and reloads the current category. When the category is 0, the reload uses -16 instead. A
 * long press opens the TagManager menu for the tag, titled with the label's text. Deleting the tag
 * from that menu resets the list to 0 with no tags.
 */
package ixnotec.best.browser.speeddial.item;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.TagManager;
import ixnotec.best.browser.util.ListUtils;
import ixnotec.best.browser.util.ThemeUtils;

import java.util.ArrayList;

public class TagFilterHolder extends SpeedDialViewHolder {

    private int tagId = 0;
    TextView labelView;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // tag filter button has been tapped. filter speed dial by tag
            browser.addressBar.clearFocus();
            ArrayList<Integer> filteringByTagsNow = new ArrayList<>();

            // In a non-zero category, the add and remove below change browser.currentTagIds itself
            // before the reload. In category 0 a new list is used, so earlier tags are dropped:
            // tapping tag 5 there gives [5].
            if (browser.currentCategory != 0) filteringByTagsNow = browser.currentTagIds;

            if (filteringByTagsNow.contains(tagId)) {
                // On an ArrayList<Integer>, remove(tagId) would select the remove-by-index
                // overload, so a helper that removes by value is used.
                ListUtils.removeValue(filteringByTagsNow, tagId);
            } else {
                filteringByTagsNow.add(tagId);
            }

            int listId = browser.currentCategory;

            // For example, a tap while currentCategory is 0 reloads list -16 with the new tag
            // list.
            if (listId==0) listId = -16;
            browser.speedDialListsAdapter.reloadCurrentList(listId, filteringByTagsNow, null);
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            browser.addressBar.clearFocus();
            Runnable onTagDeleted = new Runnable() {
                @Override
                public void run() {
                    // reset filters, reload
                    browser.speedDialListsAdapter.reloadCurrentList(0, new ArrayList<>(), null);
                }
            };
            TagManager.showTagMenu(
                    browser,
                    tagId,
                    String.format(
                            browser.getString(R.string.edit_tag_xxxx),
                            labelView.getText()
                    ),
                    onTagDeleted,
                    labelView
            );
            return true;
        }
    };

    public TagFilterHolder(Browser browser, ViewGroup parent) {
        super(
                browser,
                browser.getLayoutInflater().inflate(R.layout.speed_dial_list_tag_filter_button, parent, false)
        );
        itemView.setOnClickListener(clickListener);
        itemView.setOnLongClickListener(longClickListener);
        labelView = itemView.findViewById(R.id.tag_filter_btn_text_view);
    }

    @Override
    public void bind(Bookmark item, int itemPosition, int dialType) {
        labelView.setText(item.title);
        // The address must hold a decimal integer. A null address becomes "null", and parseInt
        // then throws NumberFormatException.
        tagId = Integer.parseInt(""+item.address);

        // Selected tags take the speedDialListFaveTheme colour. Others take
        // speedDialTagBackground.
        labelView.setBackgroundColor(
                item.selected ? ThemeUtils.getColorFromAttr(R.attr.speedDialListFaveTheme, browser) :
                        ThemeUtils.getColorFromAttr(R.attr.speedDialTagBackground, browser)
        );
    }
}

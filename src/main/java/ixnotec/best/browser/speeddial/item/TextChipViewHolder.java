/*
 * Binds a plain text chip and sends taps and long presses to the shared onChipClick and
 * onChipLongClick with the last bound item.
 */
package ixnotec.best.browser.speeddial.item;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;

public class TextChipViewHolder extends SpeedDialViewHolder {
    private Bookmark item;
    View.OnClickListener clickListener;
    View.OnLongClickListener longClickListener;

    public TextChipViewHolder(Browser b, ViewGroup parent) {
        super(b, b.getLayoutInflater().inflate(R.layout.chip_view, parent, false));
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChipClick(item, b, v);
            }
        };
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onChipLongClick(item, b, v);
            }
        };
        this.itemView.setOnClickListener(clickListener);
        this.itemView.setOnLongClickListener(longClickListener);
    }

    @Override
    public void bind(Bookmark bookmark, int position, int dialType) {
        this.item = bookmark;
        TextView textView = this.itemView.findViewById(R.id.chip_view);
        String title = bookmark.title;
        // A savedState of exactly 2 prefixes the title with a check mark; any other saved state
        // shows the bare title.
        if (bookmark.savedState != null && bookmark.savedState == 2) {
            title = "\u2714 " + title;
        }
        textView.setText(title);
        // Both branches set the line mode and the typeface, so a recycled view never keeps the
        // italic multi-line style of a type 3 item.
        if (bookmark.type == 3) {
            textView.setSingleLine(false);
            textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
        } else {
            textView.setSingleLine(true);
            textView.setTypeface(null, Typeface.NORMAL);
        }
        // The hint marks items whose tap expands the list instead of opening them.
        if (bookmark.hasMore) {
            this.itemView.findViewById(R.id.chip_view_show_more_hint).setVisibility(View.VISIBLE);
        } else {
            this.itemView.findViewById(R.id.chip_view_show_more_hint).setVisibility(View.GONE);
        }
    }
}

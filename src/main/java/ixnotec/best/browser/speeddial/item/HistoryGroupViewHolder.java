/*
 * Binds a chip that stands for one site's browsing history group. A tap clears address bar focus,
 * asks the browser to show history for the chip's address, and reloads the list as category -2
 * filtered by that address. A long press on a valid URL asks whether to delete that site's
 * history. Both listeners read item, which bind sets, so they follow the row the recycled holder
 * currently shows.
 */
package ixnotec.best.browser.speeddial.item;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BrowsingHistoryDao;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.UrlUtils;

import java.util.ArrayList;

public class HistoryGroupViewHolder extends SpeedDialViewHolder {
    private Bookmark item;
    /**
     * Both listeners are built in the constructor and capture its Browser parameter directly.
     */
    View.OnClickListener clickListener;
    View.OnLongClickListener longClickListener;

    public HistoryGroupViewHolder(Browser b, ViewGroup parent) {
        super(b, b.getLayoutInflater().inflate(R.layout.chip_history_group, parent, false));
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b.addressBar.clearFocus();
                // Guards taps made before the first bind, when item is still null.
                if (item == null) {
                    return;
                }
                String address = item.address;
                b.showHistoryFor(address);
                b.speedDialListsAdapter.reloadCurrentList(-2, new ArrayList<Integer>(), address);
            }
        };
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (item == null) {
                    return true;
                }
                // A null or invalid address gets no dialog, but the long press is still consumed
                // by returning true.
                if (item.address != null && UrlUtils.isValidUrl(item.address)) {
                    // The same normalized domain is shown in the prompt and passed to the delete,
                    // so the user confirms exactly what is removed.
                    final String domain = UrlUtils.normalizeUrl(item.address, true, true, false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(b);
                    String message = String.format(b.getString(R.string.remove_DOMAIN_from_browsing_history), domain);
                    builder.setMessage(message);
                    // Yes is on the negative button; confirming deletes the domain's history
                    // through the database held by the browser.
                    builder.setNegativeButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            BrowsingHistoryDao.deleteHistoryForDomain(domain, b, b.database);
                        }
                    });
                    builder.setPositiveButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (dialog != null) {
                                dialog.cancel();
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    ThemeUtils.applyDialogTheme(dialog, null, b);
                    dialog.show();
                }
                return true;
            }
        };
        this.itemView.setOnClickListener(clickListener);
        this.itemView.setOnLongClickListener(longClickListener);
    }

    @Override
    public void bind(Bookmark bookmark, int i, int dialType) {
        this.item = bookmark;
        // Looked up on each bind rather than cached in a field.
        TextView tv = itemView.findViewById(R.id.chip_view_history_group_tv);
        String title = bookmark.title;
        tv.setText(title);
    }
}

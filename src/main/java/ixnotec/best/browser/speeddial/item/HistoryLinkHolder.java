/*
 * A speed-dial row for one history entry, showing the entry's title and time. A tap on an entry
 * whose listId is -17 reloads the speed-dial list, passing -2, an empty tag list and the entry's
 * address as the third argument. A tap on any other entry opens its address. A long press shows a
 * dialog to open, delete or copy the address. The dialog appears only when the address is non-null
 * and UrlUtils accepts it as a URL. Both listeners read the item stored by bind, so before bind
 * they do nothing.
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
import ixnotec.best.browser.util.StringUtils;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.UrlUtils;

import java.util.ArrayList;

public class HistoryLinkHolder extends SpeedDialViewHolder {

    private Bookmark historyItem;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            browser.addressBar.clearFocus();

            // Focus is cleared before this guard, so even an unbound row drops the address bar
            // focus.
            if (historyItem == null) return;

            // These entries replace the visible list instead of loading a page.
            if (historyItem.listId == -17) {
                browser.speedDialListsAdapter.reloadCurrentList(
                        -2,
                        new ArrayList<>(),
                        historyItem.address
                );
            } else {
                browser.openUrl(historyItem.address, true, "speedDial", false);
            }
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(historyItem == null) return true;
            if (historyItem.address != null && UrlUtils.isUrl(historyItem.address)) {
                // The message shows the address cut by StringUtils.truncate at a limit of 150,
                // with "..." as the suffix.
                String dialogTitle = StringUtils.truncate(historyItem.address, 150, "...");
                final AlertDialog.Builder historyOptionsDialogBuilder = new AlertDialog.Builder(browser);
                historyOptionsDialogBuilder.setMessage(dialogTitle);
                historyOptionsDialogBuilder.setNegativeButton(R.string.open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        browser.openUrl(historyItem.address, true, "speedDial", false);
                    }
                });
                historyOptionsDialogBuilder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is deleted by id, then the list is reloaded with -2 and
                        // browser.currentFilter, so the refreshed list keeps the filter that is
                        // active.
                        BrowsingHistoryDao.delete(browser, historyItem.id);
                        browser.speedDialListsAdapter.reloadCurrentList(-2, new ArrayList<>(), browser.currentFilter);
                    }
                });
                historyOptionsDialogBuilder.setPositiveButton(R.string.copy_ABBR, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface v, int i) {
                        Browser.copyText(browser, historyItem.address, String.format(browser.getString(R.string.address_copied)));
                    }
                });
                AlertDialog historyOptionsDialog = historyOptionsDialogBuilder.create();
                // The theme is applied to the created dialog before show, so the dialog is already
                // themed when it first appears.
                ThemeUtils.applyDialogTheme(historyOptionsDialog, null, browser);
                historyOptionsDialog.show();
            }
            return true;
        }
    };

    public HistoryLinkHolder(Browser browser, ViewGroup parent){
        super(
                browser,
                browser.getLayoutInflater().inflate(R.layout.chip_history_link, parent, false)
        );

        itemView.setOnClickListener(clickListener);
        itemView.setOnLongClickListener(longClickListener);
    }

    @Override
    public void bind(Bookmark item, int itemPosition, int dialType) {
        this.historyItem = item;
        TextView chipTextView = itemView.findViewById(R.id.history_link_text);
        chipTextView.setText(item.title);

        TextView timeView = itemView.findViewById(R.id.history_link_time);
        timeView.setText(item.time);
    }
}

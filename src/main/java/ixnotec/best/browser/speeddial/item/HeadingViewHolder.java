/*
 * Binds a heading row of the speed dial list and turns taps on it into list navigation or a
 * history-deletion prompt. bind stores the Bookmark in item, and both listeners read that field
 * when an event arrives, so they act on whatever row the recycled holder currently shows. A tap
 * outside category 0 returns to category 0. Inside category 0, a tap opens the category whose
 * number is held in the heading's address. A long press acts only when the adapter's current
 * position is 3: it reads the address as a time in seconds and offers to delete that day's
 * browsing history, narrowed to the current filter's site when one is set.
 */
package ixnotec.best.browser.speeddial.item;

import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BrowsingHistoryDao;
import ixnotec.best.browser.speeddial.list.SpeedDialListsAdapter;
import ixnotec.best.browser.util.StringUtils;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.TimeUtils;
import ixnotec.best.browser.util.UrlUtils;

import java.util.ArrayList;

public class HeadingViewHolder extends SpeedDialViewHolder {
    /**
     * Last bound bookmark; null until bind runs, and replaced each time the holder is recycled.
     */
    private Bookmark item;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int category = browser.currentCategory;
            if (category != 0) {
                // outside the home category, a heading click returns to category 0
                browser.speedDialListsAdapter.reloadCurrentList(0, new ArrayList<Integer>(), null);
            } else {
                // Addresses of nine characters or fewer are ignored, so a heading whose address is
                // "12" does nothing on tap; longer ones must still parse as a positive int.
                if (item.address == null || item.address.length() <= 9) {
                    return;
                }
                // Stays 0 when parsing fails, so the check below rejects non-numeric addresses
                // without a crash.
                int value = 0;
                try {
                    value = Integer.parseInt(item.address);
                } catch (NumberFormatException nfe) {
                }
                if (value <= 0) {
                    return;
                }
                // Passes an empty filter, where the return-to-home branch passes null, along with
                // a fresh empty tag list.
                browser.speedDialListsAdapter.reloadCurrentList(value, new ArrayList<Integer>(), "");
            }
        }
    };
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (browser.speedDialListsAdapter.getCurrentPosition() != 3) {
                return true;
            }
            if (item.address != null) {
                int seconds = Integer.parseInt(item.address);
                // The address holds seconds, and multiplying as long keeps large values intact:
                // 3000000 seconds becomes 3000000000 ms, which is above the int maximum of
                // 2147483647.
                long millis = (long) seconds * 1000;
                String date = "";
                if (DateUtils.isToday(millis)) {
                    date = browser.getString(R.string.today).toLowerCase();
                } else if (DateUtils.isToday(millis + DateUtils.DAY_IN_MILLIS)) {
                    date = browser.getString(R.string.yesterday).toLowerCase();
                } else {
                    date = TimeUtils.formatDate(seconds, browser);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(browser);
                // The current filter, with null read as empty, decides whether the prompt and the
                // deletion cover one site or all history for the day.
                final String domain = StringUtils.nullToEmpty(browser.currentFilter);
                final String title = UrlUtils.normalizeUrl(domain, true, true, false);
                String message;
                if (title.equals("")) {
                    message = String.format(browser.getString(R.string.remove_DATE_from_browsing_history), date);
                } else {
                    message = String.format(browser.getString(R.string.remove_browsing_history_on_WEBSITE_for_DATE), title, date);
                }
                builder.setMessage(message);
                // Yes sits on the negative button and No on the positive one; only Yes deletes,
                // then the list reloads with the same category, tags and normalized filter.
                builder.setNegativeButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        BrowsingHistoryDao.deleteHistoryForDate(seconds, browser, browser.database, title);
                        browser.speedDialListsAdapter.reloadCurrentList(browser.currentCategory, browser.currentTagIds, title);
                        browser.showSnackbar(browser.getString(R.string.deleted), null);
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
                AlertDialog dial = builder.create();
                ThemeUtils.applyDialogTheme(dial, null, browser);
                dial.show();
            }
            return true;
        }
    };
    private TextView headingView;

    public HeadingViewHolder(Browser b, ViewGroup parent) {
        super(b, b.getLayoutInflater().inflate(R.layout.speed_dial_heading, parent, false));
        headingView = this.itemView.findViewById(R.id.speed_dial_heading_tv);
        headingView.setOnLongClickListener(longClickListener);
        headingView.setOnClickListener(clickListener);
    }

    @Override
    public void bind(Bookmark bookmark, int position, int dialType) {
        item = bookmark;
        // Text color follows the list theme color for this dial type and is set on every bind, so
        // a recycled row takes the color of its new dial type.
        int textColor = SpeedDialListsAdapter.getListThemeColor(dialType, browser);
        headingView.setTextColor(textColor);
        // Concatenating with an empty string yields a String even when title is null, which then
        // displays as "null".
        headingView.setText("" + bookmark.title);
    }
}

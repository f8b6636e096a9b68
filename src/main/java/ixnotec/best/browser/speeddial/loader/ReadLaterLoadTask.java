/*
 * Builds the read-later and downloads lists in the background and replaces the adapter's
 * primaryItems. Category 0 shows both sections, with read later capped at 5. Category -14 shows
 * read later with no cap, and -18 shows downloads in filter mode. With no query, empty sections
 * show intro text; when a query matches nothing, they are left out.
 */
package ixnotec.best.browser.speeddial.loader;

import android.os.AsyncTask;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.speeddial.adapter.SpeedDialAdapter;
import ixnotec.best.browser.util.ItemList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ReadLaterLoadTask extends AsyncTask<String, Void, ItemList> {
    private final WeakReference<Browser> browserRef;
    private final WeakReference<SpeedDialAdapter> adapterRef;

    public ReadLaterLoadTask(Browser browser, SpeedDialAdapter adapter) {
        browserRef = new WeakReference<>(browser);
        adapterRef = new WeakReference<>(adapter);
    }

    protected ItemList doInBackground(String... params) {
        String query = params[0];
        int filterCategory = 0;
        if (params.length > 1) {
            filterCategory = Integer.parseInt(params[1]);
        }
        Browser browser = browserRef.get();

        ItemList result = new ItemList();
        if (browser == null) {
            return result;
        }

        // A boxed Integer, so null can mean no limit for category -14.
        Integer limit = 5;

        if(filterCategory == -14) {
            limit = null;
        }

        if (filterCategory == 0 || filterCategory == -14) {
            ArrayList<Bookmark> readLaterItems = BookmarkDao.loadReadLaterItems(query, limit, browser, false);
            // query must not be null here. With a query and no matches, the whole section, heading
            // included, is left out. With no query the heading appears, followed by the items or
            // the intro text and two spacers.
            if (query.equals("") || readLaterItems.size() > 0) {
                result.add(BookmarkDao.createHeading(browser.getString(R.string.saved_for_later_heading)));
                if (readLaterItems.size() > 0) {
                    result.addAll(readLaterItems);
                } else {
                    String infoText = browser.getString(R.string.read_later_intro_text);
                    result.add(BookmarkDao.createInfoText(infoText, 0));
                    result.add(BookmarkDao.createSpacer(false));
                    result.add(BookmarkDao.createSpacer(false));
                }

                // A trailing spacer ends the section in both cases.
                result.add(BookmarkDao.createSpacer(false));
            }
        }

        // Downloads appear only when settings enable them, and never on category -14.
        if (browser.settings.isDownloadsEnabled() && (filterCategory == 0 || filterCategory == -18)) {
            boolean isFilter = filterCategory == -18;
            ArrayList<Bookmark> downloads = BookmarkDao.loadDownloads(browser, isFilter, query);
            if(downloads.size() > 0) {
                result.add(BookmarkDao.createHeading(browser.getString(R.string.downloads)));
                result.addAll(downloads);
            } else {
                // downloads is already known to be empty in this branch, so the query check alone
                // decides whether the empty-state heading and text appear.
                if(downloads.size() == 0 && query.equals("")) {
                    String infoText = browser.getString(R.string.your_downloads_will_appear_here);
                    result.add(BookmarkDao.createHeading(browser.getString(R.string.downloads)));
                    result.add(BookmarkDao.createInfoText(infoText, 0));
                }
            }
        }

        return result;
    }

    protected void onPostExecute(ItemList result) {
        SpeedDialAdapter adapter = adapterRef.get();
        if (adapter == null) {
            return;
        }

        adapter.primaryItems = result;
        adapter.notifyDataSetChanged();
    }
}

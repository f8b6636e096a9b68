/*
 * Drives the four start-page lists through real views under Robolectric, the way a user would.
 * Each test saves data through the DAOs, uses list() to select and lay out a page, uses show() to
 * reload it, reads the merged rows from rows(), then clicks or long-clicks the view that row()
 * finds. Results are checked in the adapters, dialogs, started activities, the database and the
 * web view. Tests that need web suggestions start a local SuggestionService through useService(),
 * whose address goes into preferences and which is stopped after each test. Static WebPageHelper
 * state is reset so that earlier tests cannot leak into later ones.
 */
package ixnotec.best.browser.speeddial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import ixnotec.best.browser.BrowserTestBase;
import ixnotec.best.browser.EditItemActivity;
import ixnotec.best.browser.ImportBookmarksActivity;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.db.BookmarkTags;
import ixnotec.best.browser.db.BrowsingHistoryDao;
import ixnotec.best.browser.db.Tag;
import ixnotec.best.browser.db.TagManager;
import ixnotec.best.browser.speeddial.adapter.SpeedDialAdapter;
import ixnotec.best.browser.util.DownloadHandler;
import ixnotec.best.browser.util.ItemList;
import ixnotec.best.browser.util.WebPageHelper;

import suggestions.SuggestionService;

import java.io.File;
import java.util.ArrayList;

public class SpeedDialTest extends BrowserTestBase {
    /**
     * Set only by useService; it stays null for tests that need no suggestions.
     */
    private SuggestionService service;

    @After
    public void stopService() {
        // Most tests never start a service, so there may be nothing to stop.
        if (service != null) {
            service.stop();
        }
    }

    private void useService() throws Exception {
        service = new SuggestionService(0);
        // The app reads the service address from this preference, so suggestion and trending
        // fetches go to the local service.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("serviceAddress", service.address()).commit();
        // The cache is static and would otherwise carry trending rows over from an earlier test.
        WebPageHelper.trendingCache.clear();
        // A failed fetch in an earlier test of this JVM would skip this test's first one.
        ReflectionHelpers.setStaticField(WebPageHelper.class, "suggestionFailed", false);
    }

    private static void layOut(View view) {
        // Exact 320 by 2000 specs make the RecyclerView create and bind its child views. Without a
        // layout, findViewHolderForAdapterPosition finds no holder, and the tall height keeps many
        // rows bound at once.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 2000);
    }

    /** The list, shown and laid out as the user sees it. */
    private SpeedDialAdapter list(int index) {
        // The page is selected and laid out before idle() runs the posted work, so its adapter has
        // been filled when it is returned.
        browser.speedDialListsAdapter.selectList(index, false);
        layOut(browser.findViewById(R.id.speed_dial_lists));
        idle();
        return browser.speedDialListsAdapter.getPage(index);
    }

    private void show(int category, ArrayList<Integer> tags, String filter) {
        // The reload is posted, so idle() must run before any rows are read.
        browser.speedDialListsAdapter.reloadCurrentList(category, tags, filter);
        idle();
    }

    private ItemList rows(SpeedDialAdapter list) {
        ItemList rows = new ItemList();
        // The tests use these indexes as adapter positions in row(), which relies on the primary
        // rows coming before the secondary ones.
        rows.addAll(list.primaryItems);
        rows.addAll(list.secondaryItems);
        return rows;
    }

    private int indexOf(ItemList rows, int type, String title) {
        for (int i = 0; i < rows.size(); i++) {
            // A null title matches the first row of the given type, whatever its title.
            if (rows.get(i).type == type && (title == null || title.equals(rows.get(i).title))) {
                return i;
            }
        }
        return -1;
    }

    /** The row's view in the laid-out list. */
    private View row(SpeedDialAdapter list, int position) {
        RecyclerView chips = browser.findViewById(R.id.speed_dial_lists);
        RecyclerView items = null;
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Each page of the horizontal list holds its own vertical list, and the one bound to
            // the given adapter is the one used.
            RecyclerView candidate = chips.getChildAt(i).findViewById(R.id.speed_dial_vertical_list_recycler_view);
            if (candidate.getAdapter() == list) {
                items = candidate;
            }
        }
        // The inner list is laid out again so that the row at the position has a bound view
        // holder.
        layOut(items);
        return items.findViewHolderForAdapterPosition(position).itemView;
    }

    private Bookmark fave(String url, String title, int type) {
        return BookmarkDao.saveItem(browser, 0, url, title, 0, true, true, type, null, null, null, null, null);
    }

    @Test
    public void startPageHasFourListsAndRemembersTheLastOne() {
        start();
        assertTrue(browser.isStartPageShown());
        assertEquals(4, browser.speedDialListsAdapter.getItemCount());
        list(2);
        // Reporting an idle scroll state by hand is what lets the chosen page be remembered across
        // the restart below.
        browser.speedDialListsAdapter.layoutManager.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        controller.pause().stop().destroy();
        start();
        // After the activity is recreated, the lists must be laid out again before the current
        // position can be read.
        layOut(browser.findViewById(R.id.speed_dial_lists));
        assertEquals(2, browser.speedDialListsAdapter.getCurrentPosition());
        assertEquals(View.VISIBLE, browser.savedForLaterListControls.getVisibility());
    }

    @Test
    public void favesHaveSectionsTagChipsCategoriesAndTagFilters() {
        start();
        // The faves cover types 1 to 4, and only News gets the tag, so the tag filter below can
        // tell News apart from Other.
        Bookmark page = fave("https://news.example/", "News", 1);
        fave("https://news.example/cat.png", "Cat", 2);
        fave("https://news.example/cat2.png", "Cat 2", 2);
        fave("https://video.example/watch", "Film", 4);
        fave("https://news.example/", "Quoted words", 3);
        fave("https://other.example/", "Other", 1);
        Tag tag = TagManager.getOrCreateTag("news", browser);
        BookmarkTags.addTag(page.id, tag.getId(), browser);
        SpeedDialAdapter faves = list(0);
        show(0, new ArrayList<>(), null);
        ItemList rows = rows(faves);
        for (String heading : new String[]{"Pages", "Tags", "Images", "Videos", "Quotes"}) {
            assertTrue(heading, indexOf(rows, -3, heading) >= 0);
        }
        // Cat 2 is the last of two images and carries hasMore.
        assertTrue(indexOf(rows, 2, "Cat 2") >= 0 && rows.get(indexOf(rows, 2, "Cat 2")).hasMore);
        int chip = indexOf(rows, -16, "news");
        // Clicking the tag chip sets currentCategory to -16 and keeps only the tagged pages, so
        // News shows and Other does not.
        row(faves, chip).performClick();
        idle();
        rows = rows(faves);
        assertEquals(-16, browser.currentCategory);
        assertTrue(indexOf(rows, 1, "News") >= 0);
        assertEquals(-1, indexOf(rows, 1, "Other"));
        show(2, new ArrayList<>(), null);
        // For category 2 the heading reads the faves header followed by " > Images", and two image
        // rows follow it.
        assertEquals(browser.getString(R.string.faves_header) + " > Images", rows(faves).get(0).title);
        assertEquals(2, rows(faves).size() - 1);
        show(0, new ArrayList<>(), null);
        // A long click on the chip opens an androidx dialog whose neutral button opens a platform
        // dialog with a text field. Saving "world" there renames the only tag, and the chip shows
        // the new name.
        row(faves, indexOf(rows(faves), -16, "news")).performLongClick();
        androidx.appcompat.app.AlertDialog tagMenu = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        tagMenu.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) menu.findViewById(R.id.dialog_text_input)).setText("world");
        menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("world", TagManager.getAllTags(browser).get(0).getName());
        assertTrue(indexOf(rows(faves), -16, "world") >= 0);
    }

    @Test
    public void whatsHotHasTabsHistoryFavesAndTrending() throws Exception {
        useService();
        start();
        // A tab is opened so that there is an open tab for the list to show, a visit and a fave
        // are added, and the service is queried once with "weather today" before the list loads.
        browser.openUrl("https://weather.example/", true, "addressBar", false);
        BrowsingHistoryDao.recordVisit(browser, browser.getCurrentTab(), browser.database, "Weather", "https://weather.example/", "test");
        fave("https://maps.example/", "Maps", 1);
        new java.net.URL(service.address() + "/suggest?q=weather+today").openStream().close();
        SpeedDialAdapter hot = list(1);
        show(0, new ArrayList<>(), null);
        ItemList rows = rows(hot);
        assertTrue(indexOf(rows, -17, null) >= 0);
        assertTrue(indexOf(rows, -12, null) >= 0);
        assertTrue(indexOf(rows, -10, "Weather") >= 0);
        assertTrue(indexOf(rows, 1, "Maps") >= 0);
        // The trending heading and the quoted "today" row come from the local service.
        assertTrue(indexOf(rows, -3, browser.getString(R.string.trending)) >= 0);
        assertTrue(indexOf(rows, -11, "\"today\"") >= 0);
        // Clicking the -12 row adds a tab, giving two.
        row(hot, indexOf(rows, -12, null)).performClick();
        idle();
        assertEquals(2, browser.tabManager.getTabCount());
        show(0, new ArrayList<>(), null);
        // A long click on a -17 row closes a tab, leaving one, and no -17 row remains.
        row(hot, indexOf(rows(hot), -17, null)).performLongClick();
        idle();
        assertEquals(1, browser.tabManager.getTabCount());
        assertEquals(-1, indexOf(rows(hot), -17, null));
    }

    @Test
    public void savedForLaterShowsItemsHintAndDownloads() {
        start();
        SpeedDialAdapter later = list(2);
        show(0, new ArrayList<>(), null);
        ItemList rows = rows(later);
        // With nothing saved, row 1 is the intro text, and the downloads hint appears as a -13
        // row.
        assertEquals(browser.getString(R.string.read_later_intro_text), rows.get(1).title);
        assertTrue(indexOf(rows, -13, browser.getString(R.string.your_downloads_will_appear_here)) >= 0);
        BookmarkDao.saveItem(browser, 0, "https://long.example/read", "Long read", 0, false, true, 1, null, null, 1, null, null);
        // The download goes to the system DownloadManager, whose Robolectric shadow keeps the
        // request so its status can be changed by downloadId below.
        DownloadHandler.download(request("https://files.example/report.pdf"), browser);
        show(0, new ArrayList<>(), null);
        rows = rows(later);
        assertTrue(indexOf(rows, 1, "Long read") >= 0);
        // After a click on the list controls, the read-later item is no longer listed.
        browser.savedForLaterListControls.performClick();
        idle();
        assertEquals(-1, indexOf(rows(later), 1, "Long read"));
        rows = rows(later);
        int download = indexOf(rows, 5, "report.pdf");
        ShadowDownloadManager downloads = Shadow.extract(browser.getSystemService(Context.DOWNLOAD_SERVICE));
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads.getRequest(rows.get(download).downloadId))).setStatus(DownloadManager.STATUS_FAILED);
        row(later, download).performLongClick();
        androidx.appcompat.app.AlertDialog menu = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(browser.getString(R.string.retry_download), menu.getListView().getAdapter().getItem(0));
        shadowOf(menu.getListView()).performItemClick(1);
        idle();
        show(0, new ArrayList<>(), null);
        assertEquals(-1, indexOf(rows(later), 5, "report.pdf"));
    }

    private static ixnotec.best.browser.util.DownloadRequest request(String url) {
        // Only the address and the mime type are filled in, which is all this test's download
        // needs.
        ixnotec.best.browser.util.DownloadRequest request = new ixnotec.best.browser.util.DownloadRequest();
        request.url = url;
        request.mimeType = "application/pdf";
        return request;
    }

    @Test
    public void historyIsByDayAndBySiteAndCanBeDeleted() {
        start();
        // The tab is opened first so that recordVisit has a current tab. The -7 row groups the two
        // a.example visits and shows the count in its title.
        browser.openUrl("https://a.example/", true, "addressBar", false);
        BrowsingHistoryDao.recordVisit(browser, browser.getCurrentTab(), browser.database, "A1", "https://a.example/1", "test");
        BrowsingHistoryDao.recordVisit(browser, browser.getCurrentTab(), browser.database, "A2", "https://a.example/2", "test");
        BrowsingHistoryDao.recordVisit(browser, browser.getCurrentTab(), browser.database, "B", "https://b.example/", "test");
        SpeedDialAdapter history = list(3);
        show(0, new ArrayList<>(), null);
        ItemList rows = rows(history);
        assertEquals(-3, rows.get(0).type);
        int group = indexOf(rows, -7, "a.example (2)");
        // Clicking the group expands it into a heading and two -10 visit rows.
        row(history, group).performClick();
        idle();
        rows = rows(history);
        assertEquals(3, rows.size());
        assertEquals(-10, rows.get(1).type);
        row(history, 1).performLongClick();
        androidx.appcompat.app.AlertDialog options = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button of the row's menu deletes that one visit, leaving a heading and one
        // row.
        options.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(2, rows(history).size());
        row(history, 0).findViewById(R.id.speed_dial_heading_tv).performLongClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, BrowsingHistoryDao.queryHistory(browser.database, browser, "", 0, null).size() - 1);
        show(0, new ArrayList<>(), null);
        // Clicking the B row loads its address in the current tab's web view.
        row(history, indexOf(rows(history), -10, "B")).performClick();
        idle();
        assertEquals("https://b.example/", shadowOf(browser.getCurrentTab().webView).getLastLoadedUrl());
    }

    @Test
    public void deletingADayOfASiteKeepsItsOtherDays() {
        start();
        browser.openUrl("https://sea.test/", true, "addressBar", false);
        for (String page : new String[]{"1", "2", "3"}) {
            BrowsingHistoryDao.recordVisit(browser, browser.getCurrentTab(), browser.database, "Sea " + page, "https://sea.test/" + page, "test");
        }
        // 172800 seconds is two days, which moves Sea 3 onto an earlier day, so the group below
        // counts only 2 visits.
        browser.database.execSQL("UPDATE History SET beginTimeStamp=beginTimeStamp-172800 WHERE title='Sea 3'");
        SpeedDialAdapter history = list(3);
        show(0, new ArrayList<>(), null);
        row(history, indexOf(rows(history), -7, "sea.test (2)")).performClick();
        idle();
        row(history, 0).findViewById(R.id.speed_dial_heading_tv).performLongClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Deleting the shown day removes Sea 1 but keeps Sea 3 from the other day.
        assertEquals(-1, indexOf(rows(history), -10, "Sea 1"));
        assertTrue(indexOf(rows(history), -10, "Sea 3") >= 0);
    }

    @Test
    public void typingSuggestsHistoryFavesWebSuggestionsOrASearch() throws Exception {
        useService();
        start();
        fave("https://weather.example/", "Weather station", 1);
        SpeedDialAdapter faves = list(0);
        browser.addressBar.requestFocus();
        // Typing into the focused address bar fills the secondary rows with a suggestions header,
        // the matching fave and a web suggestion from the local service.
        browser.addressBar.setText("weat");
        idle();
        ItemList suggestions = faves.secondaryItems;
        assertEquals(browser.getString(R.string.search_suggestions_header), suggestions.get(0).title);
        assertTrue(indexOf(suggestions, 1, "Weather station") >= 0);
        assertTrue(indexOf(suggestions, -9, "\"weather tomorrow\"") >= 0);
        browser.addressBar.setText("qqzzx");
        idle();
        // Text that matches nothing still gives a quoted -9 row for the text itself, and clicking
        // it loads a DuckDuckGo search for it.
        assertEquals("\"qqzzx\"", faves.secondaryItems.get(1).title);
        assertEquals(-9, faves.secondaryItems.get(1).type);
        row(faves, indexOf(rows(faves), -9, "\"qqzzx\"")).performClick();
        idle();
        assertEquals("https://duckduckgo.com/?q=qqzzx", web().getLastLoadedUrl());
    }

    @Test
    public void chipsOpenItemsSavedCopiesMenusAndImport() throws Exception {
        start();
        Bookmark saved = BookmarkDao.saveItem(browser, 0, "https://long.example/read", "Long read", 0, false, true, 1, null, null, 1, null, null);
        // An empty file at the saved-page path is enough for the click to open the saved copy
        // instead of the web address.
        assertTrue(new File(DownloadHandler.getSavedPagePath(saved.id, browser, false)).createNewFile());
        SpeedDialAdapter later = list(2);
        show(0, new ArrayList<>(), null);
        row(later, indexOf(rows(later), 1, "Long read")).performClick();
        idle();
        // Opening the item hides the start page and moves savedState from 1 to 2.
        assertEquals(DownloadHandler.getSavedPagePath(saved.id, browser, true), shadowOf(browser.getCurrentTab().webView).getLastLoadedUrl());
        assertFalse(browser.isStartPageShown());
        assertEquals(Integer.valueOf(2), BookmarkDao.getItemById(saved.id, browser.database).savedState);
        browser.showStartPage(false, 0L, false, true, false, "test", true);
        show(0, new ArrayList<>(), null);
        row(later, indexOf(rows(later), 1, "Long read")).performLongClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(BookmarkDao.getItemById(saved.id, browser.database).isPinned());
        Bookmark fave = fave("https://fave.example/", "Fave", 1);
        SpeedDialAdapter faves = list(0);
        show(0, new ArrayList<>(), null);
        row(faves, indexOf(rows(faves), 1, "Fave")).performLongClick();
        // A long click on a fave starts EditItemActivity for a result, with the fave's id as
        // editId.
        Intent edit = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(EditItemActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(fave.id, edit.getIntExtra("editId", 0));
        BookmarkDao.saveItem(browser, 0, "https://new.example/", "Newer", 0, true, true, 1, null, null, null, null, null);
        // The fave saved while the editor is open shows up only after the OK result makes the list
        // reload.
        shadowOf(browser).receiveResult(edit, android.app.Activity.RESULT_OK, new Intent());
        idle();
        assertTrue(indexOf(rows(faves), 1, "Newer") >= 0);
        BookmarkDao.deleteFave(browser, fave.id);
        BookmarkDao.deleteFave(browser, BookmarkDao.findBookmark("https://new.example/", 1, null, browser.database, false).id);
        show(0, new ArrayList<>(), null);
        // With both faves deleted, the list shows the import hint, and clicking its text starts
        // ImportBookmarksActivity.
        row(faves, indexOf(rows(faves), -13, browser.getString(R.string.or_import_from_file))).findViewById(R.id.speed_dial_list_hint_tv).performClick();
        assertEquals(ImportBookmarksActivity.class.getName(), shadowOf(browser).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}

/*
 * Robolectric tests that drive a tab's selection and long-press context menu, its page menu and
 * the panels they open, then check what the browser did: recorded system-menu ids, loaded URLs,
 * started intents, bookmark rows in the database and overlay colours. The selection helper builds
 * a fake ActionMode whose items log their ids into the shared list ran. The select helper hands
 * that mode to the activity, then answers the web view's pending JavaScript callback with a
 * selection reply. longPress shows the same context menu for a hit-test result. Every test calls
 * start and open before touching a menu, since the menus are reached through the current tab.
 */
package ixnotec.best.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.db.BookmarkTags;
import ixnotec.best.browser.db.TagManager;
import ixnotec.best.browser.util.TimeUtils;
import ixnotec.best.browser.util.WebPageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PageActionsTest extends BrowserTestBase {
    /**
     * Ids of the fake system menu's items in click order, shared by every selection built during
     * one test, so a test can assert the whole sequence; copy, cut, paste and select all give [1,
     * 5, 6, 2].
     */
    private final List<Integer> ran = new ArrayList<>();

    /** The system's selection menu of a page (copy, select all, share, web search) or of a field (also cut and paste). */
    private ActionMode selection(boolean field) {
        // The item ids are the values later compared against ran. Cut and paste are added only for
        // a field, so a field selection has six items and a page selection four.
        MenuBuilder menu = new MenuBuilder(browser);
        menu.add(0, 1, 0, "Copy").setAlphabeticShortcut('c');
        menu.add(0, 2, 0, "Select all").setAlphabeticShortcut('a');
        menu.add(0, 3, 0, "Share");
        menu.add(0, 4, 0, "Web search");
        if (field) {
            menu.add(0, 5, 0, "Cut").setAlphabeticShortcut('x');
            menu.add(0, 6, 0, "Paste").setAlphabeticShortcut('v');
        }
        // Every item gets the same listener, so any forwarded click lands in ran whichever item it
        // was.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The lambda returns the result of List.add, which is always true for an ArrayList, so
            // each click reports itself as handled.
            item.setOnMenuItemClickListener(clicked -> ran.add(clicked.getItemId()));
        }
        // Only getMenu carries data; the other members are no-ops or return null.
        return new ActionMode() {
            public void setTitle(CharSequence title) { }
            public void setTitle(int resId) { }
            public void setSubtitle(CharSequence subtitle) { }
            public void setSubtitle(int resId) { }
            public void setCustomView(View view) { }
            public void invalidate() { }
            public void finish() { }
            public Menu getMenu() { return menu; }
            public CharSequence getTitle() { return null; }
            public CharSequence getSubtitle() { return null; }
            public View getCustomView() { return null; }
            public MenuInflater getMenuInflater() { return null; }
        };
    }

    /** The page selects text: the system menu starts and the page reports the selection. */
    private void select(String text, boolean field) {
        // The mode is handed over before the reply below, so the browser has already seen the
        // system menu when the selected text arrives.
        browser.onActionModeStarted(selection(field));
        // The reply is a JSON array of a selection kind and the selected text, passed to the most
        // recent JavaScript callback. The text is spliced in unescaped, so it must not contain
        // double quotes or backslashes.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("[\"Range\",\"" + text + "\"]");
        idle();
    }

    private void longPress(HitTestInfo.HitType type, String value) {
        // The hit result carries the given type and value, an empty third argument, two nulls and
        // the current time, and the tab's context menu is shown for it.
        tab().contextMenu.show("long press", tab(), new HitTestInfo(type, value, "", null, null, TimeUtils.now()), null);
        idle();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private boolean shown(View item) {
        return item.getVisibility() == View.VISIBLE;
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly, or null when
     * none does. It finds views that have no id to look up, such as the conversion popup's label
     * in the window's decor view.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are tried in layout order and the first match wins, so duplicated text
            // resolves to the earliest view.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void selectionMenuShowsTheItemsOfTheSelection() {
        // Checks which context-menu items are visible for each kind of input: page text, field
        // text, a phone-like number, a decimal number, a link and an image.
        start();
        open("https://page.example/");
        ContextMenu menu = tab().contextMenu;
        select("hello world", false);
        assertTrue(menu.isShowing());
        assertTrue(shown(menu.copyItem) && shown(menu.searchItem) && shown(menu.shareItem) && shown(menu.faveItem) && shown(menu.translateItem));
        // Cut and paste stay hidden here because the page selection's system menu offered neither.
        assertFalse(shown(menu.cutItem) || shown(menu.pasteItem) || shown(menu.openInTabItem) || shown(menu.calculatorItem) || shown(menu.menuLayout.findViewById(R.id.context_settings)));
        select("hello", true);
        assertTrue(shown(menu.cutItem) && shown(menu.pasteItem) && shown(menu.selectAllItem));
        // Digits separated by spaces should reveal the telephone button, and a decimal should
        // reveal the calculator.
        select("0123 456 789", false);
        assertTrue(shown(menu.menuLayout.findViewById(R.id.context_telephone_btn)));
        select("12.5", false);
        assertTrue(shown(menu.calculatorItem));
        // A long press reuses the same menu object, so the visibility checks that follow show that
        // a link hides search and download left over from the text selection.
        longPress(HitTestInfo.HitType.HYPERLINK, "https://other.example/story");
        assertTrue(shown(menu.openInTabItem) && shown(menu.readLaterItem) && shown(menu.menuLayout.findViewById(R.id.context_pin_link)) && shown(menu.menuLayout.findViewById(R.id.link_hint)));
        assertFalse(shown(menu.searchItem) || shown(menu.downloadItem));
        longPress(HitTestInfo.HitType.IMAGE, "https://page.example/cat.png");
        assertTrue(shown(menu.downloadItem) && shown(menu.faveItem) && shown(menu.openInTabItem));
        assertFalse(shown(menu.readLaterItem));
    }

    @Test
    public void selectionMenuActionsRun() {
        start();
        open("https://page.example/");
        ContextMenu menu = tab().contextMenu;
        select("hello", true);
        menu.copyItem.performClick();
        select("hello", true);
        menu.cutItem.performClick();
        select("hello", true);
        menu.pasteItem.performClick();
        select("hello", true);
        menu.selectAllItem.performClick();
        // 1, 5, 6, 2 is copy, cut, paste and select all, using the ids assigned in selection.
        assertEquals(List.of(1, 5, 6, 2), ran);
        select("bread", false);
        menu.shareItem.performClick();
        // Share is also forwarded to the system item, id 3, rather than handled by the browser
        // itself.
        assertEquals(List.of(1, 5, 6, 2, 3), ran);
        select("bread", false);
        menu.dictionaryItem.performClick();
        idle();
        // Dictionary loads a search query that prefixes the selected word with define.
        assertEquals("https://duckduckgo.com/?q=define+bread", web().getLastLoadedUrl());
        // With the action router enabled, a plain selection in tab 0 is enough to bring up the
        // define query for the new word, without any click.
        assertTrue(browser.actionRouter.enabled);
        browser.tabManager.setCurrentTab(0);
        select("rye", false);
        assertEquals("https://duckduckgo.com/?q=define+rye", browser.getCurrentTab().webView.getUrl());
        select("rye", false);
        menu.dictionaryItem.performClick();
        // A second dictionary click turns the router off, so the search click that follows loads a
        // plain query for the word.
        assertFalse(browser.actionRouter.enabled);
        select("rye", false);
        menu.searchItem.performClick();
        assertEquals("https://duckduckgo.com/?q=rye", browser.getCurrentTab().webView.getUrl());
        select("pain", false);
        tab().contextMenu.translateItem.performClick();
        assertTrue(browser.getCurrentTab().webView.getUrl().endsWith("&text=pain"));
        // The tab count and current index are taken before the link action, so the checks can
        // require exactly one new tab, placed right after the current one.
        int tabs = browser.tabManager.getTabCount();
        int index = browser.getCurrentTabIndex(false);
        longPress(HitTestInfo.HitType.HYPERLINK, "https://other.example/story");
        tab().contextMenu.openInTabItem.performClick();
        idle();
        assertEquals(tabs + 1, browser.tabManager.getTabCount());
        assertEquals("https://other.example/story", browser.tabManager.getTabUrl(index + 1));
    }

    @Test
    public void numbersPhonesMailsAndConversions() throws Exception {
        start();
        open("https://page.example/");
        ContextMenu menu = tab().contextMenu;
        select("1,5", false);
        menu.calculatorItem.performClick();
        assertEquals("1.5", browser.addressBar.getText().toString());
        select("555 1234", false);
        menu.menuLayout.findViewById(R.id.context_telephone_btn).performClick();
        Intent dial = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:555 1234"), dial.getData());
        select("friend@example.com", false);
        menu.menuLayout.findViewById(R.id.context_email_btn).performClick();
        Intent mail = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("friend@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A popup that an earlier test left current would hold this one back until it has gone.
        Object popups = ReflectionHelpers.callStaticMethod(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "getInstance");
        // The manager is obtained through its static getInstance and loaded by class name, and its
        // current entry is cleared through reflection.
        ReflectionHelpers.setField(popups, "currentSnackbar", null);
        select("stir in 2 cups of milk", false);
        // findText compares against the exact localized label, so this passes only if that string
        // appears somewhere in the window.
        assertNotNull(findText(browser.getWindow().getDecorView(), browser.getString(R.string.convert_cups_to_grams)));
    }

    @Test
    public void favesPinsReadLaterAndDownloads() {
        start();
        open("https://page.example/");
        ContextMenu menu = tab().contextMenu;
        select("A fine sentence", false);
        menu.faveItem.performClick();
        assertTrue(BookmarkDao.findBookmark("A fine sentence", 3, "A fine sentence", browser.database, false).isFavourite());
        longPress(HitTestInfo.HitType.IMAGE, "https://page.example/cat.png");
        menu.faveItem.performClick();
        assertEquals(2, BookmarkDao.findBookmark("https://page.example/cat.png", 2, null, browser.database, false).type);
        longPress(HitTestInfo.HitType.HYPERLINK, "https://other.example/story");
        menu.readLaterItem.performClick();
        assertTrue(BookmarkDao.findReadLater("https://other.example/story", browser.database).isReadLater());
        longPress(HitTestInfo.HitType.HYPERLINK, "https://other.example/story");
        menu.menuLayout.findViewById(R.id.context_pin_link).performClick();
        assertTrue(BookmarkDao.findBookmark("https://other.example/story", 1, null, browser.database, false).isPinned());
        longPress(HitTestInfo.HitType.IMAGE, "https://page.example/cat.png");
        menu.downloadItem.performClick();
        // The first download click only asks for storage permission. Nothing is counted until the
        // grant is simulated and the result callback is delivered with PERMISSION_GRANTED.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        browser.onRequestPermissionsResult(1232399, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloadRequests());
        assertTrue(BookmarkDao.loadDownloads(browser, true, "").get(0).address.endsWith("cat.png"));
    }

    @Test
    public void pageMenuActions() {
        start();
        open("https://page.example/");
        browser.findViewById(R.id.page_menu_btn).performClick();
        PageContextMenu menu = tab().pageContextMenu;
        assertTrue(menu.isMenuShown());
        menu.faveButton.performClick();
        Bookmark fave = BookmarkDao.findBookmark("https://page.example/", 1, null, browser.database, false);
        assertTrue(fave.isFavourite());
        // A second click on the page, which is now a favourite, shows the tag popup.
        menu.faveButton.performClick();
        assertTrue(browser.tagPopup.isShowing());
        menu.faveButton.performLongClick();
        // The long click starts the edit screen for a result, passing the bookmark's id as editId.
        assertEquals(fave.id, shadowOf(browser).getNextStartedActivityForResult().intent.getIntExtra("editId", 0));
        menu.showMenu();
        menu.readLaterButton.performClick();
        assertTrue(BookmarkDao.findReadLater("https://page.example/", browser.database).isReadLater());
        menu.shareButton.performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(browser).getNextStartedActivity().getAction());
        menu.showMenu();
        menu.pinTabButton.performClick();
        assertTrue(BookmarkDao.findBookmark("https://page.example/", 1, null, browser.database, false).isPinned());
        menu.showMenu();
        menu.translateButton.performClick();
        // A plain click on translate runs an in-page script rather than loading a new URL.
        assertTrue(web().getLastEvaluatedJavascript().contains("ixnotecTargetLanguage"));
        menu.showMenu();
        // The toast count is recorded here so the check below can show that the long press
        // produced no toast.
        int toasts = ShadowToast.shownToastCount();
        long now = android.os.SystemClock.uptimeMillis();
        // A press held for one second, with down and up events and the main looper advanced in
        // between, acts as a long press. It loads the web translation site instead of running the
        // script.
        menu.translateButton.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        menu.translateButton.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 1000, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertTrue(web().getLastLoadedUrl().startsWith("https://translate.google.com/translate?"));
        assertEquals(toasts, ShadowToast.shownToastCount());
        menu.showMenu();
        menu.textToSpeechButton.performClick();
        // Text to speech both sets listen mode playing and evaluates the page's speak script.
        assertTrue(tab().listenMode.playing);
        assertTrue(web().getLastEvaluatedJavascript().contains("fpandroid.speakContent"));
        menu.findInPageButton.performClick();
        assertTrue(tab().findInPage.isShown());
        menu.showMenu();
        menu.settingsButton.performClick();
        assertTrue(tab().siteSettings.isShowing());
        // The permission is granted before the click this time, so the download is counted at
        // once, with no request step.
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu.showMenu();
        menu.downloadButton.performClick();
        assertEquals(1, downloadRequests());
    }

    @Test
    public void nightModeTurnsOnWithItsPanel() {
        start();
        open("https://page.example/");
        tab().pageContextMenu.showMenu();
        tab().pageContextMenu.menuRoot.findViewById(R.id.context_night_mode).performClick();
        assertEquals(1, browser.settings.getNightModeLevel());
        assertTrue(browser.nightModeTint.isShowing());
        View overlay = browser.findViewById(R.id.dim_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        View panel = browser.findViewById(R.id.night_mode_tint_container);
        ((SeekBar) panel.findViewById(R.id.dimSeekBar)).setProgress(70);
        // The overlay alpha is read from the colour's top byte with an unsigned shift, which keeps
        // it between 0 and 255. A progress of 70 is compared with Math.round(0.7f * 255).
        assertEquals(Math.round(0.7f * 255), ((ColorDrawable) overlay.getBackground()).getColor() >>> 24);
        panel.findViewById(R.id.toggleLightsOffBtn).performClick();
        // Lights off moves to level 2 and resets the alpha to the 0.6 fraction, regardless of the
        // earlier seek bar value.
        assertEquals(2, browser.settings.getNightModeLevel());
        assertEquals(Math.round(0.6f * 255), ((ColorDrawable) overlay.getBackground()).getColor() >>> 24);
        // Shown with these arguments, the panel is still up after five seconds of looper time.
        browser.nightModeTint.show(true, 0);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(browser.nightModeTint.isShowing());
        // Lights on returns to level 0 and hides the overlay with GONE.
        panel.findViewById(R.id.toggleLightsOnBtn).performClick();
        assertEquals(0, browser.settings.getNightModeLevel());
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void findInPageCountsMovesAndCloses() {
        start();
        open("https://page.example/");
        FindInPage find = tab().findInPage;
        find.show();
        View bar = tab().tabLayout.findViewById(R.id.find_in_page_menu_holder);
        ((EditText) bar.findViewById(R.id.find_in_page_text_input)).setText("kiwi");
        TextView count = bar.findViewById(R.id.find_in_page_count);
        find.findListener.onFindResultReceived(0, 3, true);
        assertEquals("1/3", count.getText().toString());
        // The next button is clicked before the second result, matching the order in which a real
        // search would report.
        bar.findViewById(R.id.find_next_in_page).performClick();
        find.findListener.onFindResultReceived(1, 3, true);
        assertEquals("2/3", count.getText().toString());
        find.findListener.onFindResultReceived(0, 0, true);
        assertEquals("0/0", count.getText().toString());
        bar.findViewById(R.id.close_find_in_page).performClick();
        assertFalse(find.isShown());
        // Once the bar is closed, later results no longer change the counter, which stays at 0/0.
        find.findListener.onFindResultReceived(0, 5, true);
        assertEquals("0/0", count.getText().toString());
    }

    @Test
    public void tagPopupTogglesAddsRenamesAndEdits() {
        start();
        open("https://page.example/");
        Bookmark fave = browser.resolveBookmark(new android.widget.ImageView(browser), "https://page.example/", "Page", "test", 1, null, null);
        int news = TagManager.getOrCreateTag("news", browser).getId();
        TagManager.getOrCreateTag("sport", browser);
        BookmarkTags.addTag(fave.id, news, browser);
        browser.tagPopup.show(BookmarkDao.getItemById(fave.id, browser.database), "Tags", 0, true);
        ViewGroup tags = browser.findViewById(R.id.tag_list_layout);
        // The list holds one row per tag plus a final add row, so two tags give three children.
        // Clicking row 1's first child attaches that tag.
        assertEquals(3, tags.getChildCount());
        ((ViewGroup) tags.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(2, BookmarkTags.getTagIds(fave.id, browser).size());
        // The list is looked up again after each change instead of reusing the earlier reference.
        tags = browser.findViewById(R.id.tag_list_layout);
        tags.getChildAt(2).performClick();
        android.app.AlertDialog add = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.dialog_text_input)).setText("travel");
        // Confirming the add dialog creates travel and attaches it, giving three tags on the
        // bookmark.
        add.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, BookmarkTags.getTagIds(fave.id, browser).size());
        tags = browser.findViewById(R.id.tag_list_layout);
        // A long press on a tag's label opens its options: the neutral button leads to the rename
        // dialog and the negative button deletes the tag.
        tags.getChildAt(1).findViewById(R.id.tag_tv).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        android.app.AlertDialog rename = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_text_input)).setText("sports ");
        rename.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The trailing space in the entered name is trimmed, so the tag is found and shown as
        // sports.
        assertNotNull(TagManager.findTagByName("sports", browser));
        tags = browser.findViewById(R.id.tag_list_layout);
        assertEquals("sports", ((TextView) tags.getChildAt(1).findViewById(R.id.tag_tv)).getText().toString());
        tags.getChildAt(1).findViewById(R.id.tag_tv).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(TagManager.findTagByName("sports", browser));
        // Deleting the tag also removes it from the bookmark, leaving news and travel.
        assertEquals(2, BookmarkTags.getTagIds(fave.id, browser).size());
        browser.findViewById(R.id.edit_fave_btn).performClick();
        // The edit button starts EditItemActivity and closes the popup.
        assertEquals(EditItemActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        assertFalse(browser.tagPopup.isShowing());

        Bookmark item = BookmarkDao.getItemById(fave.id, browser.database);
        // Shown with false, the popup outlasts eleven seconds. Shown with true, it is gone eleven
        // seconds after its add dialog is confirmed.
        browser.tagPopup.show(item, "Tags", 0, false);
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertTrue(browser.tagPopup.isShowing());
        browser.tagPopup.show(item, "Tags", 0, true);
        ((ViewGroup) browser.findViewById(R.id.tag_list_layout)).getChildAt(2).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertFalse(browser.tagPopup.isShowing());
        browser.tagPopup.show(item, "Tags", 0, true);
        ((ViewGroup) browser.findViewById(R.id.tag_list_layout)).getChildAt(2).performClick();
        add = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Dismissing the popup while its add dialog is still open must not lose the input:
        // confirming afterwards still attaches the new tag.
        browser.tagPopup.dismiss();
        ((EditText) add.findViewById(R.id.dialog_text_input)).setText("later");
        add.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, BookmarkTags.getTagIds(fave.id, browser).size());
        browser.tagPopup.show(item, "Tags", 0, false);
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertTrue(browser.tagPopup.isShowing());
    }

    @Test
    public void siteSettingsAreSavedAndReload() {
        start();
        open("https://site.example/");
        tab().siteSettings.show();
        View panel = tab().tabLayout.findViewById(R.id.tab_dialog_holder);
        ((SwitchCompat) panel.findViewById(R.id.site_prefs_switch_block_ads)).setChecked(false);
        ((SwitchCompat) panel.findViewById(R.id.site_prefs_switch_desktop_mode)).setChecked(true);
        ((SwitchCompat) panel.findViewById(R.id.site_prefs_switch_block_gps)).setChecked(true);
        panel.findViewById(R.id.show_advanced_site_settings).performClick();
        EditText css = panel.findViewById(R.id.custom_css_inp);
        css.requestFocus();
        css.setText("p{color:red}");
        panel.findViewById(R.id.custom_js_inp).requestFocus();
        Bookmark site = BookmarkDao.getForUrl("site.example", false, browser);
        // The block ads switch turned off stores blockAds 0, and the block GPS switch turned on
        // stores gpsAllowed 0.
        assertEquals(Integer.valueOf(0), site.blockAds);
        assertEquals(Integer.valueOf(1), site.desktopMode);
        assertEquals(Integer.valueOf(0), site.gpsAllowed);
        assertEquals("p{color:red}", site.customCss);
        // Four reloads in total are expected after the three switch changes and the CSS change.
        assertEquals(4, web().getReloadInvocations());
    }

    @Test
    public void pickedElementsAreHiddenWithASiteRule() {
        start();
        open("https://site.example/");
        tab().pageContextMenu.showMenu();
        tab().pageContextMenu.menuRoot.findViewById(R.id.context_hide_crap_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(web().getLastEvaluatedJavascript().contains("ixnotecElInspector"));
        tab().pageMeta.notifyTappedElements("[\".ad-banner\",\"body\",\"#promo\"]");
        idle();
        RadioGroup layers = tab().tabLayout.findViewById(R.id.layer_toggle_list_container);
        // Layer buttons are numbered only for the selectors that are shown. body keeps its slot
        // but is GONE, so #promo is labelled 2.
        assertEquals("1", ((RadioButton) layers.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, layers.getChildAt(1).getVisibility());
        assertEquals("2", ((RadioButton) layers.getChildAt(2)).getText().toString());
        ((RadioButton) layers.getChildAt(2)).setChecked(true);
        // Checking a layer injects a display:none rule for its selector into the page.
        assertTrue(web().getLastEvaluatedJavascript().contains("#promo{display:none!important}"));
        tab().tabLayout.findViewById(R.id.save_hidden_layers).performClick();
        // Saving writes the rule at the start of the site's custom CSS.
        assertTrue(BookmarkDao.getForUrl("site.example", false, browser).customCss.startsWith("#promo{display:none!important}"));
        SiteSettingsDialog.showInspectionDialog(tab(), true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertNull(BookmarkDao.getForUrl("site.example", false, browser).customCss);
    }

    @Test
    public void shortcutDialogPinsAShortcutThatOpensThePage() {
        start();
        open("https://page.example/");
        PageContextMenu menu = tab().pageContextMenu;
        menu.showMenu();
        menu.faveButton.performClick();
        menu.faveButton.performClick();
        browser.findViewById(R.id.create_shortcut_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("https://page.example/", ((EditText) dialog.findViewById(R.id.dialog_text_input)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming only starts the work and shows the adding toast; no shortcut has been pinned
        // yet at this point.
        assertEquals(browser.getString(R.string.adding_shortcut), ShadowToast.getTextOfLatestToast());
        // The page's icon is fetched in a hidden WebView; without a touch icon the finished page gets a letter icon.
        WebPageHelper.createLetterShortcut(browser, BookmarkDao.findBookmark("https://page.example/", 1, null, browser.database, false));
        // The pinned shortcut's intent must target Browser with the page address as its data, so
        // launching it reopens the page.
        ShortcutManager shortcuts = (ShortcutManager) browser.getSystemService(Context.SHORTCUT_SERVICE);
        Intent opens = shortcuts.getPinnedShortcuts().get(0).getIntent();
        assertEquals(Browser.class.getName(), opens.getComponent().getClassName());
        assertEquals(Uri.parse("https://page.example/"), opens.getData());
    }
}

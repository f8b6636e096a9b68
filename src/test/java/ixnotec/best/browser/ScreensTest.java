/*
 * Drives the browser's secondary screens through Robolectric: settings and its sub-screens, the
 * item editor, bookmark import and export, the problem report and the home-screen search widget.
 * Each test starts the browser, then opens a screen either from the intent the previous screen
 * started or from a bare intent. It acts on that screen's preferences or views, then checks what
 * was stored, shown or started next. Started intents come off the shadow's queue one at a time, so
 * each nextStarted call consumes the intent that the action just before it produced. The helpers
 * call idle() after each action, before anything is checked.
 */
package ixnotec.best.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.db.BookmarkTags;
import ixnotec.best.browser.db.TagManager;
import ixnotec.best.browser.util.ThemeUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class ScreensTest extends BrowserTestBase {

    /**
     * Builds the activity from the given intent and runs setup(), Robolectric's create, start,
     * post-create, resume and visible sequence, so the views exist before the test touches them.
     */
    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Pops the next intent this activity started; a second call returns the one after it, or null
     * once the queue is empty.
     */
    private Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Settings are opened the way the user does it, through the browser's own openSettings(), and
     * the screen is built from the very intent that call started, so any extras it adds reach the
     * screen.
     */
    private BrowserSettingsActivity openSettings() {
        start();
        browser.openSettings();
        return launch(BrowserSettingsActivity.class, nextStarted(browser));
    }

    /** The user picks a value: the preference's listener runs, and the value is kept when it agrees. */
    private static void choose(Preference preference, Object value) {
        // Follows the framework's rule: with no change listener the value is always kept,
        // otherwise only when the listener returns true. The value's type must match the
        // preference: a String for list and text preferences, a Boolean for two-state ones. Any
        // other preference type falls through to the EditTextPreference cast and fails with
        // ClassCastException.
        if (preference.getOnPreferenceChangeListener() == null || preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue((String) value);
            } else if (preference instanceof TwoStatePreference) {
                ((TwoStatePreference) preference).setChecked((Boolean) value);
            } else {
                ((EditTextPreference) preference).setText((String) value);
            }
        }
        idle();
    }

    /**
     * Calls the preference's click listener directly instead of clicking a view, so the key must
     * name a preference that has a click listener, or this throws NullPointerException.
     */
    private static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    /**
     * Reads the heading through the AppCompat alert title view, so the dialog must be an androidx
     * AlertDialog with a title set.
     */
    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void settingsApplyThemePrivacySearchAndDisplay() {
        BrowserSettingsActivity settings = openSettings();
        PreferenceFragment fragment = settings.preferencesFragment;
        // Lowering the protection level opens a dialog whose title joins the level label and the
        // chosen level with a colon, and it marks the browser's settings dirty.
        choose(fragment.findPreference("privacyModeLevel"), "lite");
        assertEquals(settings.getString(R.string.protection_level) + ": " + settings.getString(R.string.privacy_mode_lite), title(ShadowDialog.getLatestDialog()));
        assertTrue(browser.settings.isDirty());
        // Picking another search engine shows a tip toast, and the new address is what
        // SettingsHelper reads back afterwards.
        choose(fragment.findPreference("defaultTextSearchEngine"), "https://www.bing.com/search?q=");
        assertEquals(settings.getString(R.string.tip_quickly_search_from_other_search_engines), ShadowToast.getTextOfLatestToast());
        assertEquals("https://www.bing.com/search?q=", new SettingsHelper(settings).getSearchEngine());
        // The clock option sits under the appearance category only while hideSystemNavBar is on:
        // it is absent at first, added when the switch turns on, present on a freshly launched
        // settings screen as well, and removed when the switch turns off.
        assertNull(((PreferenceGroup) fragment.findPreference("appearanceCategory")).findPreference("showTime"));
        choose(fragment.findPreference("hideSystemNavBar"), true);
        assertNotNull(fragment.findPreference("showTime"));
        assertNotNull(launch(BrowserSettingsActivity.class, new Intent()).preferencesFragment.findPreference("showTime"));
        // Turning hideSystemNavBar on also raised a dialog titled with the full-screen message.
        assertEquals(settings.getString(R.string.full_screen_enabled), title(ShadowDialog.getLatestDialog()));
        choose(fragment.findPreference("hideSystemNavBar"), false);
        assertNull(fragment.findPreference("showTime"));
        // The home-page listener is called directly rather than through choose(), so only its side
        // effect is checked: the summary shows the new address.
        settings.preferencesFragment.customHomePageChangeListener.onPreferenceChange(settings.customHomePagePref, "https://home.example/");
        assertEquals("https://home.example/", settings.customHomePagePref.getSummary().toString());
        // The background colour under the current theme is captured first; a settings screen built
        // after the switch to dark must already have a different colour.
        int classic = ThemeUtils.getColorFromAttr(android.R.attr.colorBackground, settings);
        choose(fragment.findPreference("themeName"), "dark");
        Activity recreated = Robolectric.buildActivity(BrowserSettingsActivity.class).setup().get();
        assertNotEquals(classic, ThemeUtils.getColorFromAttr(android.R.attr.colorBackground, recreated));
        // Pausing and resuming the browser makes it pick up the theme change, after which its
        // background equals the recreated settings screen's.
        controller.pause().resume();
        idle();
        assertEquals(ThemeUtils.getColorFromAttr(android.R.attr.colorBackground, recreated), ThemeUtils.getColorFromAttr(android.R.attr.colorBackground, controller.get()));
    }

    /**
     * The qualifier gives this test a device screen 3000dp tall.
     */
    @Test
    @Config(qualifiers = "h3000dp")
    public void navPreviewShowsEachButtonsActionsAndWarnings() throws Exception {
        BrowserSettingsActivity settings = openSettings();
        PreferenceGroup buttons = (PreferenceGroup) settings.preferencesFragment.findPreference("customiseButtonsCategory");
        // Each preview button reveals only its own quick-press and long-press action preferences:
        // nav button 1's appear once its preview is clicked and go away when the phone back
        // button's preview is clicked instead.
        assertNull(buttons.findPreference("quickPressNavBtn1Action"));
        settings.findViewById(R.id.navButton1Preview).performClick();
        assertNotNull(buttons.findPreference("quickPressNavBtn1Action"));
        assertNotNull(buttons.findPreference("longPressNavBtn1Action"));
        settings.findViewById(R.id.phoneBackButtonPreview).performClick();
        assertNull(buttons.findPreference("quickPressNavBtn1Action"));
        assertNotNull(buttons.findPreference("quickPressPhoneBackAction"));
        // Every button, for both quick and long presses, is mapped to the same refresh action;
        // that state must make the warningSpeedDialUnmapped view visible.
        for (ListPreference quick : Arrays.asList(settings.navButton1QuickPref, settings.navButton2QuickPref, settings.navButton3QuickPref, settings.navButton4QuickPref, settings.addressHintQuickPref, settings.phoneBackQuickPref)) {
            choose(quick, "refresh");
        }
        for (ListPreference held : Arrays.asList(settings.navButton1LongPref, settings.navButton2LongPref, settings.navButton3LongPref, settings.navButton4LongPref, settings.addressHintLongPref, settings.phoneBackLongPref)) {
            choose(held, "refresh");
        }
        // The condition is polled with waitFor rather than asserted at once.
        waitFor(() -> settings.findViewById(R.id.warningSpeedDialUnmapped).getVisibility() == View.VISIBLE);
        // The wrapper's layout height is captured before compactNavBar is switched on, and the
        // compact bar must end up with a smaller height.
        int height = settings.findViewById(R.id.customise_nav_bar_wrapper).getLayoutParams().height;
        Preference compact = settings.preferencesFragment.findPreference("compactNavBar");
        choose(compact, true);
        waitFor(() -> settings.findViewById(R.id.customise_nav_bar_wrapper).getLayoutParams().height < height);
    }

    @Test
    public void settingsOpenFeedbackStoreReportAndEachSubScreen() {
        BrowserSettingsActivity settings = openSettings();
        PreferenceFragment fragment = settings.preferencesFragment;
        // Pairs of preference key and the class of the activity its click must start, checked in
        // order against the intents the settings screen queued.
        String[][] screens = {{"showMoreContentSettings", ContentSettingsActivity.class.getName()}, {"showListenModeSettings", ListenModeSettingsActivity.class.getName()},
                {"showNightModeSettings", NightModeSettingsActivity.class.getName()}, {"showImportExportBookmarks", ImportBookmarksActivity.class.getName()},
                {"showClosingBrowserSettings", ClosingBrowserSettingsActivity.class.getName()}, {"showMoreGestureSettings", GestureSettingsActivity.class.getName()}};
        for (String[] screen : screens) {
            click(fragment, screen[0]);
            assertEquals(screen[1], nextStarted(settings).getComponent().getClassName());
        }
        // Feedback goes out as an intent that carries a SENDTO mail intent in EXTRA_INTENT, and
        // the mail body includes the app's version name.
        click(fragment, "sendFeedbackBtn");
        Intent mail = nextStarted(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Browser.getVersionName(settings)));
        // Sharing the app points at its store listing by package id.
        click(fragment, "shareAppBtn");
        assertEquals(Uri.parse("market://details?id=ixnotec.best.browser"), nextStarted(settings).getData());
        // Reporting a problem starts ReportAProblem and also finishes the settings screen.
        click(fragment, "reportProblemBtn");
        assertEquals(ReportAProblem.class.getName(), nextStarted(settings).getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void subSettingsAreStoredAndRead() {
        start();
        // Each sub-settings activity hosts its PreferenceFragment in android.R.id.content, so the
        // fragment is fetched from there.
        PreferenceFragment content = (PreferenceFragment) launch(ContentSettingsActivity.class, new Intent()).getFragmentManager().findFragmentById(android.R.id.content);
        choose(content.findPreference("blockAds"), false);
        choose(content.findPreference("imageLoadPolicy"), "never");
        PreferenceFragment closing = (PreferenceFragment) launch(ClosingBrowserSettingsActivity.class, new Intent()).getFragmentManager().findFragmentById(android.R.id.content);
        choose(closing.findPreference("exitOnLastTabClose"), true);
        PreferenceFragment gestures = (PreferenceFragment) launch(GestureSettingsActivity.class, new Intent()).getFragmentManager().findFragmentById(android.R.id.content);
        choose(gestures.findPreference("swipeDownAction"), "none");
        // A SettingsHelper built on the browser reads back what all three screens stored, so they
        // write to the same preference store the browser reads.
        SettingsHelper stored = new SettingsHelper(browser);
        assertFalse(stored.isAdBlockEnabled(null));
        assertEquals("never", stored.getImageLoadPolicy());
        assertTrue(stored.shouldExitOnLastTabClose());
        assertEquals("none", stored.getSwipeDownAction());
        // The helper made earlier sees the night-mode values chosen after it was built, so its
        // getters read the store on each call.
        NightModeSettingsActivity night = launch(NightModeSettingsActivity.class, new Intent());
        choose(night.fragment.findPreference("nightModeEngine"), "never");
        assertEquals("never", stored.getNightModeDialogTrigger());
        choose(night.fragment.findPreference("nightModeTheme"), "classic");
        assertEquals("classic", stored.getNightModeTheme());
    }

    @Test
    public void listenModeLanguageComesFromTheEngine() {
        start();
        ListenModeSettingsActivity listen = launch(ListenModeSettingsActivity.class, new Intent());
        // Opening the language picker first asks the text-to-speech engine to check its data, as a
        // request for a result.
        click(listen.fragment, "listenModeLangPicker");
        ShadowActivity.IntentForResult check = shadowOf(listen).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        // The check is answered as passed, with two voices, fr-FR and en-US, under the
        // availableVoices extra.
        Intent voices = new Intent().putStringArrayListExtra("availableVoices", new ArrayList<>(Arrays.asList("fr-FR", "en-US")));
        shadowOf(listen).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, voices);
        idle();
        // The picker lists the automatic option first, then the two voices, three rows in all.
        // Position 2 is expected to hold fr-FR, and choosing it stores that tag as the listen-mode
        // language.
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = languages.getListView();
        assertEquals(3, choices.getAdapter().getCount());
        assertEquals(listen.getString(R.string.automatic_option), choices.getAdapter().getItem(0).toString());
        choices.performItemClick(null, 2, 2);
        idle();
        assertEquals("fr-FR", new SettingsHelper(listen).getListenModeLanguage());
        // A second check that reports missing data sends the user to install the engine's data
        // instead of showing the picker.
        click(listen.fragment, "listenModeLangPicker");
        check = shadowOf(listen).getNextStartedActivityForResult();
        shadowOf(listen).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, new Intent());
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, nextStarted(listen).getAction());
    }

    private EditItemActivity edit(Intent intent) {
        return launch(EditItemActivity.class, intent);
    }

    @Test
    public void editItemAddsEditsRefusesAndDeletes() {
        start();
        browser.editFave(null, "recipes.example/bread", true);
        EditItemActivity add = edit(nextStarted(browser));
        assertEquals("https://recipes.example/bread", add.addressField.getText().toString());
        assertEquals(View.GONE, add.findViewById(R.id.pinToOptions).getVisibility());
        add.titleField.setText("Bread");
        // A non-numeric daily limit puts an error on the limit field.
        add.limitField.setText("abc");
        add.saveButton.performClick();
        assertEquals(add.getString(R.string.item_address_required), add.limitField.getError().toString());
        // An empty limit passes, but an address of only spaces is refused with an error on the
        // address field.
        add.limitField.setText("");
        add.addressField.setText("   ");
        add.saveButton.performClick();
        assertEquals(add.getString(R.string.item_address_required), add.addressField.getError().toString());
        add.addressField.setText("recipes.example/bread");
        add.limitField.setText("15");
        // With a valid address and a limit of 15, saving finishes the screen and stores the item
        // with its title, limit and favourite flag.
        add.findViewById(R.id.typeImage).performClick();
        add.saveButton.performClick();
        assertTrue(add.isFinishing());
        Bookmark saved = BookmarkDao.findBookmark("https://recipes.example/bread", 2, null, browser.database, false);
        assertEquals("Bread", saved.title);
        assertEquals(15, saved.dailyUsageLimit);
        assertTrue(saved.isFavourite());

        // Once the item has a tag, reopening it by editId shows the saved limit as text and shows
        // the tag popup mount point.
        BookmarkTags.addTag(saved.id, TagManager.getOrCreateTag("baking", browser).getId(), browser);
        EditItemActivity change = edit(new Intent(browser, EditItemActivity.class).putExtra("editId", saved.id));
        assertEquals("15", change.limitField.getText().toString());
        assertTrue(((View) change.findViewById(R.id.tag_fave_popup_mount_point)).isShown());
        // The first pin option pins the item at once; the second opens a text dialog prefilled
        // with the item's title, which is dismissed here unused.
        ViewGroup pin = change.findViewById(R.id.pinToOptions);
        pin.getChildAt(0).performClick();
        assertTrue(BookmarkDao.getItemById(saved.id, browser.database).isPinned());
        pin.getChildAt(1).performClick();
        assertEquals("Bread", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_input)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // A second editor on the same item is opened before the delete, so it holds an item that
        // no longer exists when it saves.
        EditItemActivity stale = edit(new Intent(browser, EditItemActivity.class).putExtra("editId", saved.id));
        // Deleting through the menu asks for confirmation; its positive button removes the row and
        // finishes the screen.
        shadowOf(change).clickMenuItem(R.id.delete_item_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(BookmarkDao.getItemById(saved.id, browser.database));
        assertTrue(change.isFinishing());
        // Saving from the stale editor shows an error toast and keeps that editor open.
        stale.saveButton.performClick();
        assertEquals(stale.getString(R.string.error_saving_please_try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(stale.isFinishing());
    }

    /**
     * A Netscape bookmark file with nested folders. Bookmarks bar holds News plus a Recipes folder
     * containing Bread, whose address has spaces around it; Other holds the About page, a second
     * News and Maps. The import is expected to store three new items (News, Bread, Maps), count
     * the repeated News as already existing and leave the About page out.
     */
    private static final String BOOKMARKS = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<DL><p>\n"
            + "<DT><H3>Bookmarks bar</H3>\n<DL><p>\n"
            + "  <DT><A HREF=\"https://news.example/\">News</A>\n"
            + "  <DT><H3>Recipes</H3>\n  <DL><p>\n    <DT><A HREF=\" https://bread.example/ \">Bread</A>\n  </DL><p>\n"
            + "</DL><p>\n"
            + "<DT><H3>Other</H3>\n<DL><p>\n"
            + "  <DT><A HREF=\"https://www.mozilla.org/en-US/about/\">About</A>\n"
            + "  <DT><A HREF=\"https://news.example/\">News</A>\n"
            + "  <DT><A HREF=\"https://maps.example/\">Maps</A>\n"
            + "</DL><p>\n</DL><p>\n";

    /**
     * Writes the HTML to a temp file and grants read permission before the upload click. It then
     * answers the OPEN_DOCUMENT request with that file's URI, which runs the import.
     */
    private ImportBookmarksActivity importFile(String html) throws Exception {
        File file = File.createTempFile("bookmarks", ".html");
        Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
        ImportBookmarksActivity screen = launch(ImportBookmarksActivity.class, new Intent());
        shadowOf(browser.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.upload_file_button).performClick();
        ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        shadowOf(screen).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return screen;
    }

    /**
     * Looks up the tag by name and uses the result without a null check, so the tag is expected to
     * exist.
     */
    private static boolean tagged(Bookmark bookmark, String tag, Activity context) {
        return BookmarkTags.getTagIds(bookmark.id, context).contains(TagManager.findTagByName(tag, context).getId());
    }

    @Test
    public void importTurnsFoldersIntoTagsAndSkipsDefaultsAndDuplicates() throws Exception {
        start();
        // A file holding only the About page imports nothing: the screen stays open on its initial
        // form and no import tag is created.
        ImportBookmarksActivity nothing = importFile("<DL><p><DT><A HREF=\"https://www.mozilla.org/en-US/about/\">About</A></DL><p>");
        assertFalse(nothing.isFinishing());
        assertEquals(View.VISIBLE, nothing.findViewById(R.id.initial_import_form).getVisibility());
        // The imported-count message formatted with an empty count gives the text that an import
        // tag's name is expected to start with.
        String prefix = String.format(nothing.getString(R.string.imported_n), "");
        assertFalse(TagManager.getAllTags(nothing).stream().anyMatch(tag -> tag.getName().startsWith(prefix)));

        // The full file finishes the screen, and its toast reports 3 imported and 1 already
        // existing.
        ImportBookmarksActivity screen = importFile(BOOKMARKS);
        assertTrue(screen.isFinishing());
        String counts = ShadowToast.getTextOfLatestToast();
        assertTrue(counts, counts.contains(String.format(screen.getString(R.string.imported_n), "3")));
        assertTrue(counts, counts.contains(String.format(screen.getString(R.string.already_exists_n), "1")));
        // Bread is found under its trimmed address, so spaces around an HREF value are dropped.
        Bookmark news = BookmarkDao.findBookmark("https://news.example/", null, null, browser.database, false);
        Bookmark bread = BookmarkDao.findBookmark("https://bread.example/", null, null, browser.database, false);
        Bookmark maps = BookmarkDao.findBookmark("https://maps.example/", null, null, browser.database, false);
        // Items from the Bookmarks bar folder are pinned and Other's are not. The nested Bread
        // item carries both its own folder and the enclosing folder as tags.
        assertTrue(news.isPinned() && tagged(news, "Bookmarks bar", screen));
        assertTrue(tagged(bread, "Recipes", screen) && tagged(bread, "Bookmarks bar", screen));
        assertTrue(tagged(maps, "Other", screen) && !maps.isPinned());
        assertNull(BookmarkDao.findBookmark("https://www.mozilla.org/en-US/about/", null, null, browser.database, false));
        assertTrue(TagManager.getAllTags(screen).stream().anyMatch(tag -> tag.getName().startsWith(prefix)));
    }

    @Test
    public void exportedFavesImportBack() throws Exception {
        start();
        // The favourite is saved, tagged and pinned so the round trip can check that title, tag
        // and pin all survive.
        Bookmark fave = BookmarkDao.saveItem(browser, 0, "https://garden.example/", "Garden", 0, true, true, 1, null, null, null, null, null);
        BookmarkTags.addTag(fave.id, TagManager.getOrCreateTag("plants", browser).getId(), browser);
        BookmarkDao.pin(browser, fave.id);
        ImportBookmarksActivity screen = launch(ImportBookmarksActivity.class, new Intent());
        // Export needs write permission granted before the button is clicked.
        shadowOf(browser.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.export_file_button).performClick();
        // The CREATE_DOCUMENT request is awaited with waitFor; peeking leaves it queued for the
        // get on the next line.
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult create = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        File file = File.createTempFile("export", ".html");
        // The HTML is read right after the result is delivered, so the file is expected to be
        // written by then.
        shadowOf(screen).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("HREF=\"https://garden.example/\""));
        // The original is deleted before re-importing, so the item found afterwards comes from the
        // import, with its title, pin and tag restored.
        BookmarkDao.deleteFave(browser, fave.id);
        importFile(html);
        Bookmark back = BookmarkDao.findBookmark("https://garden.example/", null, null, browser.database, false);
        assertEquals("Garden", back.title);
        assertTrue(back.isPinned() && tagged(back, "plants", screen));
    }

    @Test
    public void problemReportCarriesDeviceSettingsAndErrorLog() {
        start();
        // An exception logged before the report screen opens must appear exactly once in the mail
        // body, alongside the version name and the full settings text. indexOf equal to
        // lastIndexOf rules out a second copy, and contains rules out none.
        Browser.logException(new IllegalStateException("tab went missing"), browser);
        ReportAProblem report = launch(ReportAProblem.class, new Intent());
        report.findViewById(R.id.open_email_to_report_problem_btn).performClick();
        Intent mail = nextStarted(report).getParcelableExtra(Intent.EXTRA_INTENT);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains(Browser.getVersionName(report)));
        assertTrue(body.contains(new SettingsHelper(report).getSettingsAsString()));
        assertEquals(body.indexOf("tab went missing"), body.lastIndexOf("tab went missing"));
        assertTrue(body.contains("tab went missing"));
    }

    @Test
    public void widgetOpensSearchAndVoiceSearch() {
        start();
        // The shadow manager creates the widget from the provider and inflates its search-bar
        // layout, giving a real view to click.
        AppWidgetManager widgets = AppWidgetManager.getInstance(browser);
        int id = shadowOf(widgets).createWidget(HomeScreenWidgetProvider.class, R.layout.search_bar_widget);
        View widget = shadowOf(widgets).getViewFor(id);
        // The microphone button starts the browser with the voice-search action, and a browser
        // built from that intent asks for speech recognition.
        widget.findViewById(R.id.search_bar_widget_mic_btn).performClick();
        Intent voice = shadowOf(browser.getApplication()).getNextStartedActivity();
        assertEquals("ixnotec.best.browser.new_voice_search", voice.getAction());
        Browser listening = Robolectric.buildActivity(Browser.class, voice).setup().get();
        idle();
        ShadowActivity.IntentForResult speech = shadowOf(listening).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // The recognised phrase is searched in the current tab, with its space encoded as a plus
        // sign.
        shadowOf(listening).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("bread recipes"))));
        idle();
        assertEquals("https://duckduckgo.com/?q=bread+recipes", shadowOf(listening.getCurrentTab().webView).getLastLoadedUrl());
        // Clicking the widget body starts the plain search action; handing it to the running
        // browser through onNewIntent focuses the address bar.
        widget.performClick();
        Intent search = shadowOf(browser.getApplication()).getNextStartedActivity();
        assertEquals("ixnotec.best.browser.new_search", search.getAction());
        browser.onNewIntent(search);
        idle();
        assertTrue(browser.addressBar.hasFocus());
    }
}

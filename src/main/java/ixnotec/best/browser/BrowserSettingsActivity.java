/*
 * Hosts the browser's main settings screen. The activity shows a PreferenceFragment as its
 * content. The fragment inflates the general preference XML, hands references to the
 * button-action, home-page and show-time preferences back to the activity, and wires click and
 * change listeners. The button-action lists start detached from their category; tapping a button
 * in the nav-bar preview re-adds only that control's quick-press and long-press lists and outlines
 * the tapped view. A change listener runs before the new value is stored, so updates that read
 * SettingsHelper are delayed on a background thread and then posted back to the UI thread.
 */
package ixnotec.best.browser;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ixnotec.best.browser.util.DialogUtils;
import ixnotec.best.browser.util.ThemeUtils;

/**
 * The preference fields below are filled in by PreferencesFragment.onCreate, not by the activity.
 * They stay null until the fragment has been created, and every handler that adds or removes
 * preferences depends on them.
 */
public class BrowserSettingsActivity extends AppCompatActivity {

    /**
     * Each control has two lists. Only the nav-button quick-press lists redraw a preview icon on
     * change; the long-press lists and both address-hint lists only trigger the delayed warning
     * check.
     */
    public ListPreference addressHintQuickPref, addressHintLongPref,
            navButton1QuickPref, navButton2QuickPref, navButton3QuickPref, navButton4QuickPref, phoneBackQuickPref,
            navButton1LongPref, navButton2LongPref, navButton3LongPref, navButton4LongPref, phoneBackLongPref;

    public EditTextPreference customHomePagePref;

    public SwitchPreference showTimePref;

    /**
     * The fragment reassigns this in its own onCreate. Lookups made by removeButtonPrefs, the
     * click handlers and the show-time helpers therefore go through the fragment that inflated the
     * preferences.
     */
    public PreferencesFragment preferencesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the fragment is attached, because the fragment's onCreate and its
        // listeners read activity.settingsStore.
        settingsStore = new SettingsHelper(this);
        preferencesFragment = new PreferencesFragment();
        // getSupportActionBar can return null when the theme has no action bar, so the call is
        // guarded.
        if(this.getSupportActionBar()!=null){
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show the Up button in the action bar. (back arrow)
        }

        // The theme is applied from the stored settings on every creation, which is how a theme
        // change takes effect after recreate().
        ThemeUtils.applyTheme(this, settingsStore);

        // display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, preferencesFragment
        ).commit();
    }

    /**
     * Attached to the four nav-button quick-press lists and the phone-back quick-press list. It
     * redraws the matching preview icon at once from newValue and returns true so the value is
     * saved. The unmapped warnings are re-checked later because they read the saved settings.
     */
    public Preference.OnPreferenceChangeListener navButtonChangeListener = new Preference.OnPreferenceChangeListener(){
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            updateNavButtonPreview(preference, newValue);
            scheduleWarningUpdate();
            return true;
        }
    };

    /**
     * Shared by both address-hint lists and all five long-press lists. Those changes have no
     * preview icon to redraw, so only the delayed warning check runs.
     */
    public Preference.OnPreferenceChangeListener addressHintChangeListener = new Preference.OnPreferenceChangeListener(){
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            scheduleWarningUpdate();
            return true;
        }
    };



    /**
     * Preference screen shown as the activity's content. It reads and writes the host activity's
     * fields, so it works only inside BrowserSettingsActivity.
     */
    public static class PreferencesFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The cast assumes the host is a BrowserSettingsActivity; any other host throws
            // ClassCastException here.
            final BrowserSettingsActivity activity = ((BrowserSettingsActivity)getActivity());
            activity.preferencesFragment = this;

            // Preferences must be inflated before any findPreference call below, which would
            // otherwise return null.
            addPreferencesFromResource(R.xml.pref_general);
            bindPreference("themeName", themeChangeListener, false);
            // Only the custom home page has its summary filled from the stored value when the
            // screen opens.
            bindPreference("customHomePage", customHomePageChangeListener, true);
            bindPreference("privacyModeLevel", privacyModeChangeListener, false);

            // Each lookup is cast to ListPreference. A key missing from the XML yields null, and
            // the listener setup further down would then throw.
            activity.addressHintQuickPref = (ListPreference)findPreference("quickPressAddressHintAction");
            activity.addressHintLongPref = (ListPreference)findPreference("longPressAddressHintAction");

            activity.navButton1QuickPref = (ListPreference)findPreference("quickPressNavBtn1Action");
            activity.navButton1LongPref = (ListPreference)findPreference("longPressNavBtn1Action");

            activity.navButton2QuickPref = (ListPreference)findPreference("quickPressNavBtn2Action");
            activity.navButton2LongPref = (ListPreference)findPreference("longPressNavBtn2Action");

            activity.navButton3QuickPref = (ListPreference)findPreference("quickPressNavBtn3Action");
            activity.navButton3LongPref = (ListPreference)findPreference("longPressNavBtn3Action");

            activity.navButton4QuickPref = (ListPreference)findPreference("quickPressNavBtn4Action");
            activity.navButton4LongPref = (ListPreference)findPreference("longPressNavBtn4Action");

            activity.phoneBackQuickPref = (ListPreference)findPreference("quickPressPhoneBackAction");
            activity.phoneBackLongPref = (ListPreference)findPreference("longPressPhoneBackAction");

            // On change, the search-engine list only shows a tip toast; its value is still saved
            // because the listener returns true.
            ListPreference googleUrlPref = (ListPreference)findPreference("defaultTextSearchEngine");

            activity.customHomePagePref = (EditTextPreference)findPreference("customHomePage");
            activity.showTimePref = (SwitchPreference)findPreference("showTime");

            // The report, feedback and share buttons each close the settings screen after
            // launching their target.
            Preference reportProblemBtn = findPreference("reportProblemBtn");
            reportProblemBtn.setOnPreferenceClickListener(reportProblemClick);

            Preference sendFeedbackBtn = findPreference("sendFeedbackBtn");
            sendFeedbackBtn.setOnPreferenceClickListener(feedbackClick);

            Preference sendAppBtn = findPreference("shareAppBtn");
            // The summary resource is a format string whose placeholder is filled with the app's
            // version name.
            sendAppBtn.setSummary(String.format(activity.getString(R.string.visit_play_store_summary), Browser.getVersionName(activity)));
            sendAppBtn.setOnPreferenceClickListener(shareAppClick);

            Preference showMoreContentSettings = findPreference("showMoreContentSettings");
            Preference showListenModeSettings = findPreference("showListenModeSettings");
            Preference showNightModeSettings = findPreference("showNightModeSettings");
            Preference showImportExportBookmarks = findPreference("showImportExportBookmarks");
            Preference showClosingBrowserSettings = findPreference("showClosingBrowserSettings");
            Preference showMoreGestureSettings = findPreference("showMoreGestureSettings");

            showMoreContentSettings.setOnPreferenceClickListener(moreContentClick);
            showListenModeSettings.setOnPreferenceClickListener(listenModeClick);
            showNightModeSettings.setOnPreferenceClickListener(nightModeClick);
            showImportExportBookmarks.setOnPreferenceClickListener(importBookmarksClick);
            showClosingBrowserSettings.setOnPreferenceClickListener(closingBrowserClick);
            showMoreGestureSettings.setOnPreferenceClickListener(gestureClick);

            googleUrlPref.setOnPreferenceChangeListener(tipChangeListener);

            // All button lists are detached right after lookup, so the screen opens with none of
            // them shown. The activity keeps the Preference objects, so they carry the listeners
            // set below when a preview button re-adds them.
            activity.removeButtonPrefs();

            activity.navButton1QuickPref.setOnPreferenceChangeListener(activity.navButtonChangeListener);
            activity.navButton2QuickPref.setOnPreferenceChangeListener(activity.navButtonChangeListener);
            activity.navButton3QuickPref.setOnPreferenceChangeListener(activity.navButtonChangeListener);
            activity.navButton4QuickPref.setOnPreferenceChangeListener(activity.navButtonChangeListener);
            activity.phoneBackQuickPref.setOnPreferenceChangeListener(activity.navButtonChangeListener);

            activity.addressHintQuickPref.setOnPreferenceChangeListener(activity.addressHintChangeListener);
            activity.addressHintLongPref.setOnPreferenceChangeListener(activity.addressHintChangeListener);
            activity.navButton1LongPref.setOnPreferenceChangeListener(activity.addressHintChangeListener);
            activity.navButton2LongPref.setOnPreferenceChangeListener(activity.addressHintChangeListener);
            activity.navButton3LongPref.setOnPreferenceChangeListener(activity.addressHintChangeListener);
            activity.navButton4LongPref.setOnPreferenceChangeListener(activity.addressHintChangeListener);
            activity.phoneBackLongPref.setOnPreferenceChangeListener(activity.addressHintChangeListener);

            // These three listeners live on the activity because they change its window and the
            // nav-bar preview.
            bindPreference("compactNavBar", activity.compactNavBarListener, false);
            bindPreference("hideSystemNavBar", activity.hideSystemNavBarListener, false);
            bindPreference("showTime", activity.showTimeListener, false);

            //long and quick action defaults
            markDefaultEntry(getString(R.string.defaultAddressHintAction), activity.addressHintQuickPref);
            // Each list's labels get the default marker once. Entries are freshly inflated on each
            // onCreate, so the suffix is never doubled.
            markDefaultEntry(getString(R.string.defaultNavButton1Action), activity.navButton1QuickPref);
            markDefaultEntry(getString(R.string.defaultNavButton2Action), activity.navButton2QuickPref);
            markDefaultEntry(getString(R.string.defaultNavButton3Action), activity.navButton3QuickPref);
            markDefaultEntry(getString(R.string.defaultNavButton4Action), activity.navButton4QuickPref);

            markDefaultEntry(getString(R.string.defaultAddressHintLongPressAction), activity.addressHintLongPref);
            markDefaultEntry(getString(R.string.defaultNavButton1LongPressAction), activity.navButton1LongPref);
            markDefaultEntry(getString(R.string.defaultNavButton2LongPressAction), activity.navButton2LongPref);
            markDefaultEntry(getString(R.string.defaultNavButton3LongPressAction), activity.navButton3LongPref);
            markDefaultEntry(getString(R.string.defaultNavButton4LongPressAction), activity.navButton4LongPref);

            markDefaultEntry(getString(R.string.defaultPhoneBackButton), activity.phoneBackQuickPref);
            markDefaultEntry(getString(R.string.defaultPhoneBackButtonLongPress), activity.phoneBackLongPref);

            // A fresh SettingsHelper reads the stored full-screen flag to set the show-time
            // switch's starting visibility. The hideSystemNavBar listener keeps it in step
            // afterwards.
            SettingsHelper settingsHelper = new SettingsHelper(activity);
            // The show-time switch stays in the appearance category only when full screen
            // (isHideSystemNavBar()) is on.
            if(settingsHelper.isHideSystemNavBar()){
                activity.addShowTimePref();
            }else{
                activity.removeShowTimePref();
            }

            // Runs after all preferences have been added or removed, so the themed screen matches
            // its final contents.
            ThemeUtils.applyPreferenceTheme(activity, settingsHelper);
        }

        /**
         * Opens the problem-report screen and finishes this one, so backing out of the report does
         * not return here.
         */
        private Preference.OnPreferenceClickListener reportProblemClick = new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ReportAProblem.class);
                startActivity(intent);
                getActivity().finish();
                return true;
            }
        };

        private Preference.OnPreferenceClickListener shareAppClick = new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String appPackageName = preference.getContext().getPackageName(); // getPackageName() from Context or Activity object
                // The market: scheme is tried first. When no app handles it,
                // ActivityNotFoundException leads to the web store page for the same package name.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                // Settings closes once either intent has started.
                getActivity().finish();
                return true;
            }
        };

        /**
         * This handler and the next five start a sub-settings activity and leave this one on the
         * back stack, returning true to mark the click handled.
         */
        private Preference.OnPreferenceClickListener moreContentClick = new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ContentSettingsActivity.class);
                startActivity(intent);
                return true;
            }
        };

        private Preference.OnPreferenceClickListener listenModeClick = new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ListenModeSettingsActivity.class);
                startActivity(intent);
                return true;
            }
        };

        private Preference.OnPreferenceClickListener nightModeClick = new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), NightModeSettingsActivity.class);
                startActivity(intent);
                return true;
            }
        };

        private Preference.OnPreferenceClickListener importBookmarksClick = new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ImportBookmarksActivity.class);
                startActivity(intent);
                return true;
            }
        };

        private Preference.OnPreferenceClickListener closingBrowserClick = new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ClosingBrowserSettingsActivity.class);
                startActivity(intent);
                return true;
            }
        };

        private Preference.OnPreferenceClickListener gestureClick = new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), GestureSettingsActivity.class);
                startActivity(intent);
                return true;
            }
        };

        private Preference.OnPreferenceClickListener feedbackClick = new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // ACTION_SENDTO with a mailto: URI limits the chooser to email apps.
                final Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@examplesoft.example"});
                // The subject carries a pseudo-random support number from 0 to 999999. For
                // example, Math.random() returning 0.1234567 gives 123456.
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Examplesoft feedback [Support #"  + (int)(Math.random() * 1000000) + "]");

                String brand = Build.MANUFACTURER + " " + Build.MODEL;
                String androidVersion = Build.VERSION.RELEASE;
                // If anything in the try block throws, values already assigned are kept. A failure
                // at the codename step leaves the plain release string, and the WebView field
                // reads err.
                String androidWebViewVersion = "err";


                try {
                    // Indexes the VERSION_CODES fields by SDK_INT and takes that field's name as
                    // the codename. An index past the end of the array throws and is caught below.
                    androidVersion = androidVersion + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName(); // Ex: Honeycomb, Pie, etc.

                    WebView wv = new WebView(preference.getContext());
                    wv.getSettings().getUserAgentString();
                    SettingsHelper settings = new SettingsHelper(preference.getContext());
                    // The report's WebView field is filled from the user agent held by
                    // SettingsHelper.
                    androidWebViewVersion = settings.getUserAgent();
                }catch(Exception e){

                }

                // Four values fill the template in order: brand and model, Android version, app
                // version and user agent.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(getString(R.string.send_feedback_template), brand, androidVersion, Browser.getVersionName(preference.getContext()),androidWebViewVersion));
                try {
                    // Settings finishes only when the chooser starts. With no email app, the
                    // screen stays open and a short toast explains why.
                    startActivity(Intent.createChooser(intent, getString(R.string.select_preferred_email_client)));
                    getActivity().finish();
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(preference.getContext(), R.string.no_compatible_app_found, Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        };

        /**
         * Shows a centred long toast and returns true, so the new search engine is still saved.
         */
        private Preference.OnPreferenceChangeListener tipChangeListener = new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Toast toast = Toast.makeText(preference.getContext(), R.string.tip_quickly_search_from_other_search_engines, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                return true;
            }
        };

        /**
         * The summary is updated from newValue because the stored value has not been written yet
         * when this runs.
         */
        public Preference.OnPreferenceChangeListener customHomePageChangeListener = new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setSummaryText(preference, newValue.toString());
                return true;
            }
        };

        /**
         * Rewrites a list's display labels so the entry whose value equals defaultEntryValue gets
         * the upper-cased default marker in brackets. Entries and entry values are read as
         * index-aligned arrays of equal length. Example: values [back, home], default home, labels
         * [Back, Home] and a marker string Default give [Back, Home (DEFAULT)]. When no value
         * matches, the labels are copied unchanged. Stored values are not touched.
         */
        private void markDefaultEntry(String defaultEntryValue, ListPreference listPreference){
            CharSequence[] entries = listPreference.getEntries();
            CharSequence[] modifiedEntries = new CharSequence[entries.length];
            CharSequence[] entryValues = listPreference.getEntryValues();
            int j = 0;
            for (CharSequence value : entryValues) {
                if (value.toString().equals(defaultEntryValue)){
                    modifiedEntries[j] = entries[j] + " (" + this.getActivity().getString(R.string.default_option).toUpperCase() + ")";
                }else{
                    modifiedEntries[j] = entries[j];
                }
                j++;
            }
            listPreference.setEntries(modifiedEntries);
        }

        /**
         * Re-applies the theme and recreates the activity when the theme changes.
         */
        Preference.OnPreferenceChangeListener themeChangeListener = new Preference.OnPreferenceChangeListener() {
            // Applies the theme and recreates the activity, whose onCreate applies the theme again
            // from settingsStore. When getNightModeLevel returns 2, a long warning toast is shown
            // first.
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                BrowserSettingsActivity activity = (BrowserSettingsActivity) getActivity();
                ThemeUtils.applyTheme(getActivity(), activity.settingsStore);
                if (activity.settingsStore.getNightModeLevel() == 2 ){
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.changing_theme_in_night_mode_warning), Toast.LENGTH_LONG);
                    toast.show();
                }
                activity.recreate();
                return true;
            }
        };

        Preference.OnPreferenceChangeListener privacyModeChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SettingsHelper settings = ((BrowserSettingsActivity)getActivity()).settingsStore;
                // The settings are marked dirty on every privacy-level change, before the dialog
                // appears.
                settings.markDirty(true);
                String title =  "";
                String message = "";
                // serious and extreme share the extreme title and help text. Any other value
                // leaves the title and message empty, and the dialog is still shown.
                switch(newValue.toString()){
                    case "basic":
                        title = getString(R.string.protection_level) + ": " + getString(R.string.privacy_mode_basic);
                        message = getString(R.string.privacy_help_standard);
                        break;
                    case "serious":
                    case "extreme":
                        title = getString(R.string.protection_level) + ": " + getString(R.string.privacy_mode_extreme);
                        message = getString(R.string.privacy_help_extreme);
                        break;
                    case "lite":
                        title = getString(R.string.protection_level) + ": " + getString(R.string.privacy_mode_lite);
                        message = getString(R.string.privacy_help_lite);
                        break;
                }

                AlertDialog.Builder builder1 = new AlertDialog.Builder(preference.getContext());
                builder1.setTitle(title);
                builder1.setMessage(message);
                // The OK button does nothing beyond the dialog's default dismissal.
                builder1.setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                            }
                        });
                builder1.show();

                return true;
            }
        };

        /**
         * Looks up a preference by key and attaches listener when it is non-null. It can also fill
         * the summary from the stored string, using an empty string when nothing is stored. The
         * key must exist in the inflated XML, since the lookup result is used without a null
         * check.
         */
        private void bindPreference(String prefName, Preference.OnPreferenceChangeListener listener, boolean updateSummaryText) {
            // Set the listener to watch for value changes.
            Preference preference = findPreference(prefName);
            if (listener != null){
                preference.setOnPreferenceChangeListener(listener);
            }

            if(updateSummaryText){


                setSummaryText(
                        preference,
                        preference.getPreferenceManager()
                                .getSharedPreferences()
                                .getString(prefName, "")
                );
            }
        }


        /**
         * ListPreferences are skipped. For others, a summary containing %s is used as a format for
         * value; otherwise the summary becomes value itself. Example: summary Home: %s with value
         * abc becomes Home: abc. The new summary no longer contains %s, so a later change replaces
         * it with the bare value.
         */
        private void setSummaryText(Preference preference, String value){
            if(preference instanceof ListPreference){
                // List preferences keep their own summary.
            }else{
                String summary = (preference.getSummary() == null || !preference.getSummary().toString().contains("%s")) ? value : String.format(preference.getSummary().toString(), value);
                preference.setSummary(summary);
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Styling needs the created view, so it runs here rather than in onCreate.
            ThemeUtils.stylePreferenceView(this, view);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The preview is refreshed after a one-second sleep on a background thread, then
            // posted to the UI thread, because views may only be touched there. refreshNavPreview
            // returns early if the preview views are not yet in the layout.
            new Thread(new Runnable() {
                public void run() {
                    final BrowserSettingsActivity activity = (BrowserSettingsActivity) getActivity();
                    SystemClock.sleep(1000);

                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            activity.refreshNavPreview();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Replaces the view's background with a rounded outline: a 40 px corner radius and an 8 px
     * stroke in the theme's nav-bar icon colour. refreshNavPreview clears these backgrounds, so
     * callers must outline after refreshing.
     */
    private void applyButtonOutline(View view){
        GradientDrawable shape =  new GradientDrawable();
        shape.setCornerRadius( 40 );
        shape.setStroke(8, ThemeUtils.getColorFromAttr(R.attr.mainNavBarIconColour, this));
        view.setBackground(shape);
    }

    /**
     * Detaches every button-action list and the custom home-page preference from the
     * customise-buttons category. Removing a preference from a category does not clear its saved
     * value, and the activity fields keep the objects for re-adding later.
     */
    public void removeButtonPrefs(){
        PreferenceCategory buttonsPref = (PreferenceCategory)preferencesFragment.findPreference("customiseButtonsCategory");
        buttonsPref.removePreference(addressHintQuickPref);
        buttonsPref.removePreference(addressHintLongPref);

        buttonsPref.removePreference(navButton1QuickPref);
        buttonsPref.removePreference(navButton2QuickPref);
        buttonsPref.removePreference(navButton3QuickPref);
        buttonsPref.removePreference(navButton4QuickPref);
        buttonsPref.removePreference(phoneBackQuickPref);

        buttonsPref.removePreference(navButton1LongPref);
        buttonsPref.removePreference(navButton2LongPref);
        buttonsPref.removePreference(navButton3LongPref);
        buttonsPref.removePreference(navButton4LongPref);
        buttonsPref.removePreference(phoneBackLongPref);

        buttonsPref.removePreference(customHomePagePref);
    }


    /**
     * Preview-button handlers follow the same order. They clear all lists, add the tapped
     * control's quick and long lists, and refresh the preview, which wipes every outline. Only
     * then do they outline the tapped view.
     */
    public void onNavBtn1BtnClick(View view) {
        PreferenceCategory buttonsPref = (PreferenceCategory)preferencesFragment.findPreference("customiseButtonsCategory");
        this.removeButtonPrefs();

        buttonsPref.addPreference(navButton1QuickPref);
        buttonsPref.addPreference(navButton1LongPref);
        this.refreshNavPreview();
        this.applyButtonOutline(view);
    }

    public void onNavBtn2BtnClick(View view) {
        PreferenceCategory buttonsPref = (PreferenceCategory)preferencesFragment.findPreference("customiseButtonsCategory");
        this.removeButtonPrefs();

        buttonsPref.addPreference(navButton2QuickPref);
        buttonsPref.addPreference(navButton2LongPref);
        this.refreshNavPreview();
        this.applyButtonOutline(view);
        // The nav layout is stored through settingsStore once the new lists and outline are shown.
        settingsStore.persistNavLayout();
    }

    public void onFakePhoneBackBtnClick(View view){
        PreferenceCategory buttonsPref = (PreferenceCategory)preferencesFragment.findPreference("customiseButtonsCategory");
        this.removeButtonPrefs();

        buttonsPref.addPreference(phoneBackQuickPref);
        buttonsPref.addPreference(phoneBackLongPref);
        this.refreshNavPreview();
        this.applyButtonOutline(view);
        settingsStore.persistNavLayout();
    }

    /**
     * The home and menu previews have no action lists of their own. Tapping them hides all lists,
     * and the refresh clears every outline.
     */
    public void onFakePhoneHomeBtnClick(View view){
        this.removeButtonPrefs();

        this.refreshNavPreview();
    }

    public void onFakePhoneMenuBtnClick(View view){
        this.removeButtonPrefs();

        this.refreshNavPreview();
    }

    public void onNavBtn3BtnClick(View view){
        PreferenceCategory buttonsPref = (PreferenceCategory)preferencesFragment.findPreference("customiseButtonsCategory");
        this.removeButtonPrefs();
        buttonsPref.addPreference(navButton3QuickPref);
        buttonsPref.addPreference(navButton3LongPref);
        this.refreshNavPreview();
        this.applyButtonOutline(view);
        settingsStore.persistNavLayout();
    }

    public void onNavBtn4BtnClick(View view){
        PreferenceCategory buttonsPref = (PreferenceCategory)preferencesFragment.findPreference("customiseButtonsCategory");
        this.removeButtonPrefs();
        buttonsPref.addPreference(navButton4QuickPref);
        buttonsPref.addPreference(navButton4LongPref);
        this.refreshNavPreview();
        this.applyButtonOutline(view);
        settingsStore.persistNavLayout();
    }

    /**
     * The address hint is handled like the nav buttons, with its own pair of lists.
     */
    public void onNavBarAddressHintBtnClick(View view) {
        PreferenceCategory buttonsPref = (PreferenceCategory)preferencesFragment.findPreference("customiseButtonsCategory");
        this.removeButtonPrefs();
        buttonsPref.addPreference(addressHintQuickPref);
        buttonsPref.addPreference(addressHintLongPref);
        this.refreshNavPreview();
        this.applyButtonOutline(view);
        settingsStore.persistNavLayout();
    }

    /**
     * Shared with the fragment, whose theme and privacy listeners read it. It is set at the start
     * of onCreate.
     */
    public SettingsHelper settingsStore;

    /**
     * Both show-time helpers find the appearance category through the fragment, so
     * preferencesFragment must have inflated its preferences first.
     */
    private void removeShowTimePref() {
        PreferenceCategory appearanceCat = (PreferenceCategory)this.preferencesFragment.findPreference("appearanceCategory");
        appearanceCat.removePreference(showTimePref);
    }

    private void addShowTimePref() {
        PreferenceCategory appearanceCat = (PreferenceCategory)this.preferencesFragment.findPreference("appearanceCategory");
        appearanceCat.addPreference(showTimePref);
    }



    /**
     * Sets the preview wrapper's height to the nav-bar height minus 6 dp converted to pixels. For
     * example, if getNavBarHeight returns 150 and dpToPx(6) returns 18, the wrapper is 132 px
     * tall. Does nothing while the wrapper is not in the layout.
     */
    private void updateNavBarHeight(){
        boolean isCompactNavBar = settingsStore.isCompactNavBar();
        if(findViewById(R.id.customise_nav_bar_wrapper) == null){
            return;
        }
        final LinearLayout container = findViewById(R.id.customise_nav_bar_wrapper);
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.height = DialogUtils.getNavBarHeight(isCompactNavBar, this) - DialogUtils.dpToPx(6.0F, this);
        container.setLayoutParams(params);
    }

    /**
     * The compact flag is read from settingsStore, which sees the new value only after it is saved
     * when this listener returns true. The height update therefore waits 500 ms on a background
     * thread and is then posted to the UI thread.
     */
    public Preference.OnPreferenceChangeListener compactNavBarListener = new Preference.OnPreferenceChangeListener(){
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            new Thread(new Runnable() {
                public void run() {

                    SystemClock.sleep(500 );
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateNavBarHeight();
                        }
                    });

                }
            }).start();

            return true;
        }
    };

    public Preference.OnPreferenceChangeListener hideSystemNavBarListener = new Preference.OnPreferenceChangeListener(){
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // newValue is the switch's Boolean, compared through its string form.
            boolean toFullScreenMode = newValue.toString().equals("true");
            if(toFullScreenMode){
                // Entering full screen applies immersive mode with the stored show-time choice and
                // shows the show-time switch. A dialog then explains how to reveal the nav bar.
                Browser.setImmersiveMode(getWindow(), settingsStore.isShowTimeEnabled());
                addShowTimePref();

                AlertDialog.Builder builder = new AlertDialog.Builder(BrowserSettingsActivity.this);
                builder.setTitle(BrowserSettingsActivity.this.getString(R.string.full_screen_enabled));
                builder.setMessage(BrowserSettingsActivity.this.getString(R.string.swipe_up_from_bottom_to_see_the_nav_bar));
                builder
                        .setPositiveButton(
                                R.string.dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                }
                        );

                builder.show();

            }else{
                // Leaving full screen hides the show-time switch before clearing immersive mode.
                removeShowTimePref();
                Browser.clearImmersiveMode(getWindow());
            }

            return true;
        }
    };

    public Preference.OnPreferenceChangeListener showTimeListener = new Preference.OnPreferenceChangeListener(){
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The new value is applied straight to the window, since the stored one is not updated
            // until this returns true.
            boolean showTime = newValue.toString().equals("true");
            Browser.setImmersiveMode(getWindow(), showTime);
            return true;
        }
    };

    /**
     * Rebuilds the preview from stored settings. It sets the text overlays that show for viewTabs
     * and viewTabsOverview, clears the backgrounds, sets icons for the four nav buttons, then
     * updates the warnings and wrapper height. The early return covers the preview layout not
     * being inflated yet.
     */
    private void refreshNavPreview() {
        String navBtn1Show = settingsStore.getNavButton1Action();
        String navBtn2Show = settingsStore.getNavButton2Action();
        String navBtn3Show = settingsStore.getNavButton3Action();
        String navBtn4Show = settingsStore.getNavButton4Action();
        // The icon set is the first element of the pair that resolveIcons returns.
        String chosenIconSet = settingsStore.resolveIcons(null, false).first;

        ImageButton navBtn1BtnPreview = findViewById(R.id.navButton1Preview);
        ImageButton navBtn2BtnPreview = findViewById(R.id.navButton2Preview);

        ImageButton navBtn3BtnPreview = findViewById(R.id.navButton3Preview);
        ImageButton navBtn4BtnPreview = findViewById(R.id.navButton4Preview);

        ImageButton backBtnPreview = findViewById(R.id.phoneBackButtonPreview);
        TextView addressHintPreview = findViewById(R.id.address_hint_preview);

        if(addressHintPreview == null || navBtn1BtnPreview == null || navBtn2BtnPreview == null){
            return;
        }


        ((TextView)findViewById(R.id.navButtonPreviewTxtOverlay1)).setVisibility(navBtn1Show.equals("viewTabs") || navBtn1Show.equals("viewTabsOverview") ? View.VISIBLE : View.GONE);
        ((TextView)findViewById(R.id.navButtonPreviewTxtOverlay2)).setVisibility(navBtn2Show.equals("viewTabs") || navBtn2Show.equals("viewTabsOverview") ? View.VISIBLE : View.GONE);
        ((TextView)findViewById(R.id.navButtonPreviewTxtOverlay3)).setVisibility(navBtn3Show.equals("viewTabs") || navBtn3Show.equals("viewTabsOverview")? View.VISIBLE : View.GONE);
        ((TextView)findViewById(R.id.navButtonPreviewTxtOverlay4)).setVisibility(navBtn4Show.equals("viewTabs") || navBtn4Show.equals("viewTabsOverview")? View.VISIBLE : View.GONE);

        // Clearing backgrounds removes any outline drawn by applyButtonOutline; the click handlers
        // add it back afterwards.
        addressHintPreview.setBackground(null);
        navBtn1BtnPreview.setBackground(null);
        navBtn2BtnPreview.setBackground(null);
        navBtn3BtnPreview.setBackground(null);
        navBtn4BtnPreview.setBackground(null);
        backBtnPreview.setBackground(null);

        ThemeUtils.applyButtonIcon(navBtn1Show, navBtn1BtnPreview, chosenIconSet, "settings",false);
        ThemeUtils.applyButtonIcon(navBtn2Show, navBtn2BtnPreview, chosenIconSet, "settings",false);
        ThemeUtils.applyButtonIcon(navBtn3Show, navBtn3BtnPreview, chosenIconSet, "settings",false);
        ThemeUtils.applyButtonIcon(navBtn4Show, navBtn4BtnPreview, chosenIconSet, "settings",false);
        updateUnmappedWarnings();

        updateNavBarHeight();
    }

    /**
     * The speed-dial warning takes precedence, and the page-menu check runs only when speed dial
     * is mapped. Whenever a warning is made visible, clickToEditTitle is hidden, and it shows
     * again when neither warning does.
     */
    private void updateUnmappedWarnings() {
        // Returns early while the warning views are not part of the current layout.
        if(findViewById(R.id.warningSpeedDialUnmapped)==null){
            return;
        }


        boolean isSpeedDialMapped = settingsStore.isSpeedDialMapped();
        if(isSpeedDialMapped){
            findViewById(R.id.warningSpeedDialUnmapped).setVisibility(View.GONE);
            boolean isPageMenuMapped = settingsStore.isPageMenuMapped();
            if(isPageMenuMapped){
                findViewById(R.id.warningPageMenuUnmapped).setVisibility(View.GONE);
                findViewById(R.id.clickToEditTitle).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.warningPageMenuUnmapped).setVisibility(View.VISIBLE);
                findViewById(R.id.clickToEditTitle).setVisibility(View.GONE);
            }
        }else{
            findViewById(R.id.warningSpeedDialUnmapped).setVisibility(View.VISIBLE);
            findViewById(R.id.clickToEditTitle).setVisibility(View.GONE);
        }
    }

    /**
     * Waits 500 ms on a background thread, then re-checks the warnings on the UI thread. By then
     * the check reads the value saved after the change listener returned true.
     */
    private void scheduleWarningUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(500);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUnmappedWarnings();
                    }
                });
            }
        }).start();
    }

    /**
     * Draws the preview for a quick-press change from newValue rather than the stored value, which
     * has not been saved yet. Only the four nav-button keys are handled, so phone-back changes
     * leave the preview as it is. The overlay text shows when the new action is viewTabs or
     * viewTabsOverview.
     */
    private void updateNavButtonPreview(Preference preference, Object newValue) {
        String chosenIconSet = settingsStore.resolveIcons(null, false).first;

        if(findViewById(R.id.navButton1Preview)==null){
            return;
        }

        String newNavButtonAction = newValue.toString();
        switch(preference.getKey()){
            case "quickPressNavBtn1Action":
                ThemeUtils.applyButtonIcon(newNavButtonAction, (ImageButton)findViewById(R.id.navButton1Preview), chosenIconSet, "settings",false);
                ((TextView)findViewById(R.id.navButtonPreviewTxtOverlay1)).setVisibility(newNavButtonAction.equals("viewTabs") || newNavButtonAction.equals("viewTabsOverview") ? View.VISIBLE : View.GONE);

                break;
            case "quickPressNavBtn2Action":
                ThemeUtils.applyButtonIcon(newNavButtonAction, (ImageButton)findViewById(R.id.navButton2Preview), chosenIconSet, "settings",false);
                ((TextView)findViewById(R.id.navButtonPreviewTxtOverlay2)).setVisibility(newNavButtonAction.equals("viewTabs") || newNavButtonAction.equals("viewTabsOverview") ? View.VISIBLE : View.GONE);
                break;
            case "quickPressNavBtn3Action":
                ThemeUtils.applyButtonIcon(newNavButtonAction, (ImageButton)findViewById(R.id.navButton3Preview), chosenIconSet, "settings",false);
                ((TextView)findViewById(R.id.navButtonPreviewTxtOverlay3)).setVisibility(newNavButtonAction.equals("viewTabs") || newNavButtonAction.equals("viewTabsOverview") ? View.VISIBLE : View.GONE);
                break;
            case "quickPressNavBtn4Action":
                ThemeUtils.applyButtonIcon(newNavButtonAction, (ImageButton)findViewById(R.id.navButton4Preview), chosenIconSet, "settings",false);
                ((TextView)findViewById(R.id.navButtonPreviewTxtOverlay4)).setVisibility(newNavButtonAction.equals("viewTabs") || newNavButtonAction.equals("viewTabsOverview") ? View.VISIBLE : View.GONE);
                break;
        }
    }

    // Up button
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The action bar's Up arrow arrives as android.R.id.home and simply closes this screen;
        // every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}

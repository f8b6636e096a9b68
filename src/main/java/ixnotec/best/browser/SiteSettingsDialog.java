/*
 * Shows and edits the per-site settings of a tab's current page as a panel inserted into the tab's
 * own layout over a dimmed mask, not as a separate window. show loads the site record from
 * BookmarkDao and inflates the layout, then bindViews sets each switch from that record before
 * attaching listeners; dismiss removes the panel and forgets the URL and record. Every switch
 * change or edited CSS or JS field is written back through BookmarkDao.save and followed by a web
 * view reload so the page picks it up. The static showInspectionDialog, also reachable from the
 * panel, arms the page's element picker.
 */
package ixnotec.best.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.db.BrowserDatabaseHelper;
import ixnotec.best.browser.db.BrowsingHistoryDao;
import ixnotec.best.browser.util.StringUtils;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.UrlUtils;
import ixnotec.best.browser.util.WebPageHelper;

public class SiteSettingsDialog {

	/**
	 * Supplies the URL, browser, global settings, database and layout that every step here uses.
	 */
	private final BrowserTab tab;
	/**
	 * Non-null exactly while the panel is attached; isShowing relies on this.
	 */
	private ConstraintLayout dialogView;
	private SwitchCompat blockAdsSwitch;
	private SwitchCompat desktopModeSwitch;
	private SwitchCompat blockGdprSwitch;
	private SwitchCompat blockGpsSwitch;
	private String pageUrl;
	private LinearLayout advancedWrapper;
	private TextView advancedToggle;
	public EditText customCssInput;
	private EditText customJsInput;
	private ConstraintLayout elementInspectionButton;
	/**
	 * The site's record as loaded by show; it may be null until a change triggers
	 * ensureSettingsLoaded, and dismiss clears it.
	 */
	private Bookmark siteSettings;

	public SiteSettingsDialog(BrowserTab tab) {
		this.tab = tab;
	}

	/**
	 * Looks the record up by the online URL with the flag true, whereas show uses the normalized
	 * URL with false; it does nothing once a record is held.
	 */
	private void ensureSettingsLoaded() {
		if (siteSettings == null) {
			siteSettings = BookmarkDao.getForUrl(tab.getTabUrl("getOnlineUrl"), true, tab.browser);
		}
	}

	/**
	 * Shared by the ad, desktop and GDPR switches. Any one change recomputes and saves all three
	 * fields from the current switch states.
	 */
	private CompoundButton.OnCheckedChangeListener siteSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ensureSettingsLoaded();
			if (siteSettings == null) {
				tab.browser.showSnackbar("Error saving settings. Reload page and try again", null);
				return;
			}
			boolean adsBlocked = tab.browser.settings.isAdBlockEnabled(null);
			// With per-site storage off, a switch that matches the setting read without a site
			// record stores null. Example: ads blocked by default and the switch on gives null, or
			// 1 if per-site storage is on.
			if (!tab.browser.settings.storeAdBlockPerSite() && adsBlocked == blockAdsSwitch.isChecked()) {
				siteSettings.blockAds = null;
			} else {
				siteSettings.blockAds = blockAdsSwitch.isChecked() ? 1 : 0;
			}

			// Desktop mode and GDPR blocking are stored only when they differ from the value read
			// without a site record. Example: default off and switch on stores 1; switching back
			// off stores null again.
			if (tab.browser.settings.isDesktopModeEnabled(null) != desktopModeSwitch.isChecked()) {
				siteSettings.desktopMode = desktopModeSwitch.isChecked() ? 1 : 0;
			} else {
				siteSettings.desktopMode = null;
			}

			if (tab.browser.settings.isGdprBlockEnabled(null) != blockGdprSwitch.isChecked()) {
				siteSettings.blockGdpr = blockGdprSwitch.isChecked() ? 1 : 0;
			} else {
				siteSettings.blockGdpr = null;
			}

			BookmarkDao.save(siteSettings, tab.browser.database);
			String urlBeforeReload = tab.getTabUrl("getOnlineUrl");
			// Only the desktop-mode switch clears cookies, for both the host and the root domain,
			// before the reload.
			if (buttonView != null && buttonView.getId() == R.id.site_prefs_switch_desktop_mode && urlBeforeReload != null) {
				String urlHost = UrlUtils.normalizeUrl(urlBeforeReload, false, false, false);
				String urlRoot = UrlUtils.getRootDomain(urlBeforeReload);
				Log.d("FPDESKTOPMODE", "Clearing cookies for " + urlHost + " and " + urlRoot);
				BrowsingHistoryDao.clearCookies(tab.browser, new String[] { urlHost, urlRoot });
			}
			tab.getWebView().reload();
		}
	};

	private CompoundButton.OnCheckedChangeListener gpsListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ensureSettingsLoaded();
			if (siteSettings == null) {
				tab.browser.showSnackbar("Error saving settings. Reload page and try again", null);
				return;
			}
			// The switch means "block", so the stored gpsAllowed is inverted: checked stores 0.
			// This value is always explicit, never null.
			siteSettings.gpsAllowed = blockGpsSwitch.isChecked() ? 0 : 1;

			BookmarkDao.save(siteSettings, tab.browser.database);
			tab.getWebView().reload();
		}
	};

	private View.OnClickListener inspectionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showInspectionDialog(tab, true);
		}
	};

	/**
	 * Needs dialogView already inflated. Each switch is set before its listener is attached, so
	 * the initial state does not trigger a save and reload.
	 */
	private void bindViews() {
		TextView dialogTitle = dialogView.findViewById(R.id.site_prefs_title);
		dialogTitle.setText(String.format(tab.browser.getString(R.string.site_preferences_dialog_title), pageUrl));

		blockAdsSwitch = dialogView.findViewById(R.id.site_prefs_switch_block_ads);
		blockAdsSwitch.setChecked(tab.browser.settings.isAdBlockEnabled(siteSettings));
		blockAdsSwitch.setOnCheckedChangeListener(siteSwitchListener);
		desktopModeSwitch = dialogView.findViewById(R.id.site_prefs_switch_desktop_mode);
		desktopModeSwitch.setChecked(tab.browser.settings.isDesktopModeEnabled(siteSettings));
		desktopModeSwitch.setOnCheckedChangeListener(siteSwitchListener);
		blockGdprSwitch = dialogView.findViewById(R.id.site_prefs_switch_block_gdpr);
		blockGdprSwitch.setChecked(tab.browser.settings.isGdprBlockEnabled(siteSettings));
		blockGdprSwitch.setOnCheckedChangeListener(siteSwitchListener);
		blockGpsSwitch = dialogView.findViewById(R.id.site_prefs_switch_block_gps);
		blockGpsSwitch.setChecked(tab.browser.settings.isGpsBlocked(siteSettings));
		blockGpsSwitch.setOnCheckedChangeListener(gpsListener);

		advancedToggle = dialogView.findViewById(R.id.show_advanced_site_settings);
		advancedWrapper = dialogView.findViewById(R.id.advanced_site_settings_wrapper);
		elementInspectionButton = dialogView.findViewById(R.id.enable_element_inspection_btn);
		customCssInput = dialogView.findViewById(R.id.custom_css_inp);
		customJsInput = dialogView.findViewById(R.id.custom_js_inp);

		advancedToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAdvancedSettings();
			}
		});
		customCssInput.setOnFocusChangeListener(new SavingFocusListener(customCssInput));
		customJsInput.setOnFocusChangeListener(new SavingFocusListener(customJsInput));
		// Existing CSS and JS are copied into the fields only when at least one of them is
		// non-empty.
		if (siteSettings != null && (!StringUtils.nullToEmpty(siteSettings.customCss).equals("")
		    || !StringUtils.nullToEmpty(siteSettings.customJs).equals(""))) {
			customCssInput.setText(siteSettings.customCss);
			customJsInput.setText(siteSettings.customJs);
		}

		elementInspectionButton.setOnClickListener(inspectionClickListener);
	}

	/**
	 * Saves a CSS or JS field when it loses focus rather than on every keystroke.
	 */
	private class SavingFocusListener implements View.OnFocusChangeListener {

		private final EditText editText;

		public SavingFocusListener(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				return;
			}
			// The record is fetched here only when the field has text, so leaving an empty field
			// does not trigger the lookup.
			if (siteSettings == null && editText.getText() != null && !editText.getText().toString().equals("")) {
				ensureSettingsLoaded();
			}
			boolean changed = false;
			if (siteSettings != null) {
				// The field is identified by comparing hash codes. A save happens only when the
				// text differs from the stored value, with null counting as empty; so a blank
				// field over a null value changes nothing.
				if (editText.hashCode() == customCssInput.hashCode() && !customCssInput.getText().toString().equals(StringUtils.nullToEmpty(siteSettings.customCss))) {
					siteSettings.customCss = customCssInput.getText().toString();
					changed = true;
				} else if (editText.hashCode() == customJsInput.hashCode() && !customJsInput.getText().toString().equals(StringUtils.nullToEmpty(siteSettings.customJs))) {
					siteSettings.customJs = customJsInput.getText().toString();
					changed = true;
				}
			}
			// Reload only after an actual change, so moving focus alone does not refresh the page.
			if (changed) {
				BookmarkDao.save(siteSettings, tab.browser.database);
				tab.getWebView().reload();
			}
		}
	}

	public void dismiss() {
		// Clearing the record and URL makes the next show load fresh values for whatever page is
		// then open.
		if (isShowing()) {
			tab.tabLayout.findViewById(R.id.close_open_dialog_mask).setVisibility(View.GONE);

			ViewGroup dialogBin = tab.tabLayout.findViewById(R.id.tab_dialog_holder);
			dialogBin.removeView(dialogView);
			dialogView = null;
			pageUrl = null;
			siteSettings = null;
		}
	}

	public boolean isShowing() {
		return dialogView != null;
	}

	public void show() {
		String onlineUrl = tab.getTabUrl("getOnlineUrl");
		this.pageUrl = UrlUtils.normalizeUrl(onlineUrl, true, true, false);
		// An empty or unnormalizable URL leaves the panel unshown.
		if (this.pageUrl == null || this.pageUrl.equals("")) {
			return;
		}
		this.siteSettings = BookmarkDao.getForUrl(this.pageUrl, false, tab.browser);
		View mask = tab.tabLayout.findViewById(R.id.close_open_dialog_mask);
		mask.setVisibility(View.VISIBLE);
		mask.setAlpha(0.3f);

		ViewGroup dialogBin = tab.tabLayout.findViewById(R.id.tab_dialog_holder);

		LayoutInflater inflater = (LayoutInflater) tab.browser.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater == null) {
			return;
		}
		// Inflating with no parent drops the layout's root parameters, so explicit full-size
		// parameters are passed on insertion at index 0 of the holder.
		dialogView = (ConstraintLayout) inflater.inflate(R.layout.site_preferences, null);
		dialogBin.addView(dialogView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		bindViews();
	}

	/**
	 * Clears the selection, hides the context menu, records whether inspection came from settings
	 * and marks the page as awaiting a tap before injecting the picker script, all in the button's
	 * handler.
	 */
	public static void showInspectionDialog(BrowserTab tab, boolean inspecting) {
		AlertDialog.Builder builder = new AlertDialog.Builder(tab.browser);
		builder.setMessage(tab.browser.getString(R.string.tap_on_page_content_to_hide));
		builder.setNegativeButton(tab.browser.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tab.selectionHelper.clear();
				tab.contextMenu.hide();
				tab.styleEditor.fromSettings = inspecting;
				tab.pageMeta.awaitingTapResults = true;

				tab.webView.evaluateJavascript(WebPageHelper.getElementPickerScript(), null);
			}
		});
		builder.setPositiveButton(tab.browser.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.cancel();
				}
			}
		});

		// The restore-defaults button is offered only when the site has non-empty custom CSS; it
		// clears that CSS, saves the record and reloads.
		Bookmark defaults = BookmarkDao.getForUrl(tab.getTabUrl("getOnlineUrl"), false, tab.browser);
		if (defaults != null && !StringUtils.nullToEmpty(defaults.customCss).equals("")) {
			builder.setNeutralButton(tab.browser.getString(R.string.restore_defaults), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					defaults.customCss = null;
					BookmarkDao.save(defaults, BrowserDatabaseHelper.getInstance(tab.browser).getWritableDatabase());
					tab.webView.reload();
				}
			});
		}

		AlertDialog alertDialog = builder.create();
		ThemeUtils.applyDialogTheme(alertDialog, R.drawable.ic_inspect_element, tab.browser);
		alertDialog.show();
	}

	/**
	 * One-way: the toggle is hidden, so the advanced section cannot be collapsed until a later
	 * show inflates a fresh panel.
	 */
	public void showAdvancedSettings() {
		advancedToggle.setVisibility(View.GONE);
		advancedWrapper.setVisibility(View.VISIBLE);
	}

	public void toggle() {
		if (this.isShowing()) {
			this.dismiss();
		} else {
			this.show();
		}
	}
}

/*
 * Hosts the night-mode preference screen and reacts to two of its entries. A change to the theme
 * entry reapplies the theme, drops the settings helper's cache and recreates the activity. The
 * engine entry's listener accepts every value without further work. Each listener is attached only
 * when its key exists in the XML resource.
 */
package ixnotec.best.browser;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ixnotec.best.browser.util.ThemeUtils;

public class NightModeSettingsActivity extends AppCompatActivity {

	public SettingsHelper settings;
	/**
	 * Public so the fragment's onCreate can point it at the instance that was attached.
	 */
	public NightModeSettingsFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new SettingsHelper(this);
		fragment = new NightModeSettingsFragment();
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		ThemeUtils.applyTheme(this, settings);
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class NightModeSettingsFragment extends PreferenceFragment {

		private Preference.OnPreferenceChangeListener themeChangeListener = new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The cast needs the host to be NightModeSettingsActivity; its settings field is
				// set in the activity's onCreate, before the fragment exists.
				final NightModeSettingsActivity activity = ((NightModeSettingsActivity) getActivity());
				ThemeUtils.applyTheme(getActivity(), activity.settings);
				activity.settings.invalidateCache();
				// Recreation rebuilds the screen so the changed theme shows everywhere, and
				// returning true lets the new value be saved.
				activity.recreate();
				return true;
			}
		};

		private Preference.OnPreferenceChangeListener engineChangeListener = new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true keeps the change; returning false would reject it.
				return true;
			}
		};

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			((NightModeSettingsActivity) getActivity()).fragment = this;
			addPreferencesFromResource(R.xml.pref_night_mode_settings);
			final Preference engineSetting = findPreference("nightModeEngine");
			if(engineSetting != null) {
				engineSetting.setOnPreferenceChangeListener(engineChangeListener);
			}

			final Preference themeSetting = findPreference("nightModeTheme");
			if(themeSetting != null) {
				themeSetting.setOnPreferenceChangeListener(themeChangeListener);
			}
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			ThemeUtils.stylePreferenceView(this, view);
		}
	}

}

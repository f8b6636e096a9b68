/*
 * Hosts the listen-mode preference screen, whose one custom action picks the text-to-speech
 * language. Tapping the picker asks the device's speech engine to check its voice data. The
 * engine's answer comes back through onActivityResult, which either shows a single-choice list of
 * the reported voices or sends the user to install voice data. The chosen value is written through
 * SettingsHelper, and a toast is shown when no engine handles either request.
 */
package ixnotec.best.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ixnotec.best.browser.util.ListUtils;
import ixnotec.best.browser.util.StringUtils;
import ixnotec.best.browser.util.ThemeUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ListenModeSettingsActivity extends AppCompatActivity {

	public SettingsHelper settings;
	/**
	 * Set here and set again by the fragment's own onCreate, so it points at the fragment that is
	 * actually attached.
	 */
	public ListenModeSettingsFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new SettingsHelper(this);
		fragment = new ListenModeSettingsFragment();
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// The theme is applied before the fragment is committed, so the preference screen is built
		// under it.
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

	public static class ListenModeSettingsFragment extends PreferenceFragment {

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only the voice-data check started by the picker below uses this request code; any
			// other result passes through untouched.
			if (requestCode == 378492675) {
				if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS && data.getExtras() != null) {
					ArrayList<String> availableVoices = data.getExtras().getStringArrayList("availableVoices");
					ListUtils.sort(availableVoices);
					Activity act = getActivity();
					final SettingsHelper settings = new SettingsHelper(act);
					final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(act);
					alertBuilder.setTitle(R.string.language);

					// The two lists run in parallel: index k of langNames labels the value stored
					// at index k of langValues, so the dialog's clicked position maps straight to
					// a value.
					final ArrayList<CharSequence> langNames = new ArrayList<CharSequence>();
					final ArrayList<CharSequence> langValues = new ArrayList<CharSequence>();

					String automatic = act.getString(R.string.automatic_option);
					langValues.add(automatic);
					langNames.add(automatic);

					// The dialog starts on the automatic entry, and firstValueIndex is 1 because
					// that entry sits before the voices. With two sorted voices and a stored
					// language equal to the second (i = 1), selectedIndex becomes 1 + 1 = 2.
					int selectedIndex = 0;
					int firstValueIndex = langValues.size();
					if (availableVoices != null) {
						int i = 0;
						for (String voice : availableVoices) {
							langValues.add(voice);
							// The label shows the locale's name in the device's own language,
							// capitalized, while the raw voice string is what gets stored.
							langNames.add(StringUtils.capitalize(StringUtils.toLocale(voice).getDisplayName(Locale.getDefault())));
							if (voice.equals(settings.getListenModeLanguage())) {
								selectedIndex = firstValueIndex + i;
							}
							i++;
						}
					}
					alertBuilder.setSingleChoiceItems(langNames.toArray(new CharSequence[0]), selectedIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Picking the automatic row stores the localized automatic text itself
							// as the language value.
							settings.setListenModeLanguage(langValues.get(which));
							dialog.dismiss();
						}
					});
					AlertDialog alert = alertBuilder.create();
					alert.show();
				}
				else {
					Intent installIntent = new Intent();
					installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					try {
						startActivity(installIntent);
					} catch (ActivityNotFoundException e) {
						Activity activity = getActivity();
						Toast.makeText(activity, R.string.text_to_speech_engine_not_found_on_device, Toast.LENGTH_LONG).show();
					}
				}
			}
		}

		/**
		 * Starts the check, and the reply lands in onActivityResult under the same request code.
		 */
		private Preference.OnPreferenceClickListener langPickerClickListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent();
				intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				try {
					startActivityForResult(intent, 378492675);
				} catch (ActivityNotFoundException e) {
					Activity activity = getActivity();
					Toast.makeText(activity, R.string.text_to_speech_engine_not_found_on_device, Toast.LENGTH_LONG).show();
				}
				return true;
			}
		};

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			((ListenModeSettingsActivity) getActivity()).fragment = this;
			addPreferencesFromResource(R.xml.pref_listen_mode_settings);
			// Expects the XML resource to define this key.
			final Preference langPicker = findPreference("listenModeLangPicker");
			langPicker.setOnPreferenceClickListener(langPickerClickListener);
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

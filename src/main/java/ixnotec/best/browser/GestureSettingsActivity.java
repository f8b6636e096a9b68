/*
 * Shows the gesture preferences from R.xml.pref_gesture_settings in a framework PreferenceFragment
 * that replaces the activity's content view, with the app theme applied and an up arrow that
 * closes the screen. When created, the fragment stores itself in the activity's settingsFragment
 * field, so the field points at the live instance even after the fragment manager recreates it.
 */
package ixnotec.best.browser;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ixnotec.best.browser.util.ThemeUtils;

public class GestureSettingsActivity extends AppCompatActivity {

    public SettingsFragment settingsFragment;
    public SettingsHelper gestureHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.gestureHelper = new SettingsHelper(this);

        this.settingsFragment = new SettingsFragment();

        if(this.getSupportActionBar() != null) {

            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ThemeUtils.applyTheme(this, gestureHelper);

        this.getFragmentManager().beginTransaction().replace(android.R.id.content, this.settingsFragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow just finishes, returning to whatever started this screen.
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment {


        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            ((GestureSettingsActivity) this.getActivity()).settingsFragment = this;

            this.addPreferencesFromResource(R.xml.pref_gesture_settings);
        }

        @Override
        public void onResume() {

            super.onResume();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            super.onViewCreated(view, savedInstanceState);

            // Styling runs once the preference list view exists, so every recreated view is styled
            // again.
            ThemeUtils.stylePreferenceView(this, view);
        }
    }
}

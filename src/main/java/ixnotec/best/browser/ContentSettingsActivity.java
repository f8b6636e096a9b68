/*
 * Hosts the content preference screen. It follows the same order as the other settings activities:
 * create the helper, show the up arrow when an action bar exists, apply the theme, then replace
 * the content view with a ContentSettingsFragment. The fragment loads its preferences from XML and
 * registers itself in the activity's fragment field. The up arrow simply finishes the activity.
 */
package ixnotec.best.browser;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ixnotec.best.browser.util.ThemeUtils;

public class ContentSettingsActivity extends AppCompatActivity {

    public ContentSettingsFragment fragment;
    public SettingsHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper = new SettingsHelper(this);
        fragment = new ContentSettingsFragment();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Theming happens before the commit, so the preference views are created under the applied
        // theme.
        ThemeUtils.applyTheme(this, helper);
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

    public static class ContentSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Once created, the fragment replaces the activity's fragment reference with itself.
            // The cast requires ContentSettingsActivity as the host.
            super.onCreate(savedInstanceState);
            ((ContentSettingsActivity) getActivity()).fragment = this;
            addPreferencesFromResource(R.xml.pref_content_settings);
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Styling runs in onViewCreated because the preference view only exists from this
            // point.
            ThemeUtils.stylePreferenceView(this, view);
        }
    }

}

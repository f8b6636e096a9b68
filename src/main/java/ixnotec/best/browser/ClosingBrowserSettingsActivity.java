/*
 * Shows the closing-browser preference screen. onCreate builds a SettingsHelper, turns on the
 * action bar's up arrow when there is a bar, applies the theme, then puts a new
 * ClosingBrowserSettingsFragment in the content view. The fragment loads its preferences from an
 * XML resource, writes itself back into the activity's fragment field, and styles its view once
 * that view exists. Pressing up finishes the activity.
 */
package ixnotec.best.browser;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ixnotec.best.browser.util.ThemeUtils;

public class ClosingBrowserSettingsActivity extends AppCompatActivity {

    public ClosingBrowserSettingsFragment fragment;
    public SettingsHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper = new SettingsHelper(this);
        fragment = new ClosingBrowserSettingsFragment();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The theme is applied before the fragment transaction is committed, so the fragment is
        // attached under it.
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

    public static class ClosingBrowserSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // After the super call, the fragment writes itself into the host's field so the field
            // points at the live instance. The cast means this fragment must be hosted by
            // ClosingBrowserSettingsActivity.
            super.onCreate(savedInstanceState);
            ((ClosingBrowserSettingsActivity) getActivity()).fragment = this;
            addPreferencesFromResource(R.xml.pref_closing_browser_settings);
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

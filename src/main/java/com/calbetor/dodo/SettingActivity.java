/*
 * Preference screen built from R.xml.preferences that also pushes a new theme choice straight to
 * MyApplication.setDodoTheme as the preference changes. Other preferences are only stored, not
 * acted on here.
 */
package com.calbetor.dodo;

import android.os.Bundle;
import android.preference.Preference;

import com.calbetor.dodo.themable.ThemeablePreferenceActivity;

public class SettingActivity extends ThemeablePreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.settings_title));
		addPreferencesFromResource(R.xml.preferences);

		findPreference(getResources().getString(R.string.preferences_appearance_theme_key))
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			// The new value is passed as the raw entry string; returning true lets the
			// ListPreference persist it as well.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				((MyApplication) getApplication()).setDodoTheme((String) newValue);
				return true;
			}
		});
	}
}

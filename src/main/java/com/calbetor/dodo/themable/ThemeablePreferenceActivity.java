/*
 * Preference activity base that passes itself to the application's setActivityTheme before base
 * creation.
 */
package com.calbetor.dodo.themable;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.calbetor.dodo.MyApplication;

public class ThemeablePreferenceActivity extends SherlockPreferenceActivity {

	public void onCreate(Bundle savedInstanceState) {
		((MyApplication) getApplication()).setActivityTheme(this);
		// Must stay after the theme call, the same ordering the other themable base activities
		// use.
		super.onCreate(savedInstanceState);
	}
}

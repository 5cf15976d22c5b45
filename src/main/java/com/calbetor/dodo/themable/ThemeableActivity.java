/*
 * Activity base that hands itself to the application's setActivityTheme before running normal
 * creation.
 */
package com.calbetor.dodo.themable;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.calbetor.dodo.MyApplication;

public class ThemeableActivity extends SherlockActivity {
	public void onCreate(Bundle savedInstanceState) {
		((MyApplication) getApplication()).setActivityTheme(this);
		// Runs after the theme call, so base creation sees whatever that call changed.
		super.onCreate(savedInstanceState);
	}
}

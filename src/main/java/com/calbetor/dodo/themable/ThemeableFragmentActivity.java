/*
 * Fragment-capable activity base that passes itself to the application's setActivityTheme before
 * base creation.
 */
package com.calbetor.dodo.themable;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.calbetor.dodo.MyApplication;

public class ThemeableFragmentActivity extends SherlockFragmentActivity {
	public void onCreate(Bundle savedInstanceState) {
		((MyApplication) getApplication()).setActivityTheme(this);
		// Keep this after the theme call; a ClassCastException results if the application is not
		// MyApplication.
		super.onCreate(savedInstanceState);
	}
}

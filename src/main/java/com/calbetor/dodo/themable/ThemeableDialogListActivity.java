/*
 * List activity base that passes itself to the application's setDialogActivityTheme ahead of base
 * creation.
 */
package com.calbetor.dodo.themable;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListActivity;
import com.calbetor.dodo.MyApplication;

public class ThemeableDialogListActivity extends SherlockListActivity {
	public void onCreate(Bundle savedInstanceState) {
		((MyApplication) getApplication()).setDialogActivityTheme(this);
		// The super call stays second so the base list activity is created after the theme call.
		super.onCreate(savedInstanceState);
	}
}

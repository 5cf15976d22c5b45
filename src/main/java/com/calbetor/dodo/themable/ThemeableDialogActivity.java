/*
 * Plain activity base that passes itself to the application's setDialogActivityTheme before its
 * own creation.
 */
package com.calbetor.dodo.themable;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.calbetor.dodo.MyApplication;

public class ThemeableDialogActivity extends SherlockActivity {
	public void onCreate(Bundle savedInstanceState) {
		((MyApplication) getApplication()).setDialogActivityTheme(this);
		// Comes after the dialog theme call; the application object must be a MyApplication or the
		// cast throws.
		super.onCreate(savedInstanceState);
	}
}

package com.calbetor.dodo;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.calbetor.dodo.themable.ThemeableActivity;

import org.jivesoftware.smack.PrivacyList;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.XMPPException;

public class PrivacyActivity extends ThemeableActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// A current account with a connection must be set before this activity starts. The privacy
		// lists are fetched on a thread of their own, off the UI thread.
		final PrivacyListManager privacyManager = PrivacyListManager.getInstanceFor(((MyApplication) getApplication()).getCurrentAccount().getConnection());
		new Thread() { public void run() {
		try {
			PrivacyList[] lists = privacyManager.getPrivacyLists();
			for(PrivacyList list : lists) {
				
			}
			
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		}}.start();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// Up starts a fresh Dodo intent instead of finishing. Every menu item reports as
				// handled.
				Intent myintent = new Intent(PrivacyActivity.this, Dodo.class);
				startActivity(myintent);
			break;	
		}
		
		return true;
	}
}

/*
 * Launcher activity that registers itself with MyApplication as both the Dodo activity and the
 * current activity, then shows a single FriendsFragment as the whole window content. It starts
 * MessengerService only when at least one account exists. When the application reports no
 * connection, it opens Connection for a result, and a cancelled result closes this screen.
 * fireFriendsUpdated forwards to the fragment, so it works only after onCreate has set that field.
 */
package com.calbetor.dodo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.calbetor.dodo.themable.ThemeableFragmentActivity;

/**
 * The launcher screen: the friends list of every account.
 */
public class Dodo extends ThemeableFragmentActivity {

	private FriendsFragment friendsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature takes effect only before content is added to the window, so it has
		// to run ahead of super.onCreate and the fragment transaction.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		MyApplication application = (MyApplication) getApplication();
		application.setDodoActivity(this);
		application.setCurrentActivity(this);

		// After a recreation the fragment manager restores the earlier fragment, so a new one is
		// added only when none is found and two friends lists are never stacked.
		friendsFragment = (FriendsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (friendsFragment == null) {
			friendsFragment = new FriendsFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, friendsFragment).commit();
		}

		// MyApplication starts the service at launch; a start from here is only for an account
		// added since then, which is logged out after its check and logged in by the new start.
		if (application.getAccounts().size() > 0) {
			startService(new Intent(this, MessengerService.class));
		}
		if (!application.isConnected()) {
			// Request code 0 is not checked in onActivityResult; only the result code matters
			// there.
			startActivityForResult(new Intent(this, Connection.class), 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MyApplication) getApplication()).setCurrentActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_CANCELED is how Connection's Exit path reaches this screen, as AppTest shows, so
		// leaving the connection screen also leaves the application.
		if (resultCode == RESULT_CANCELED) {
			finish();
		}
	}

	public void fireFriendsUpdated() {
		friendsFragment.fireFriendsUpdated();
	}
}

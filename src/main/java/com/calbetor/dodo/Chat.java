/*
 * Shows one chat page per active friend in a ViewPager whose pages come from ChatFragmentAdapter,
 * built from the application's active friends and opened at the current friend's position. The
 * adapter is created in onCreate and kept in a field so that onResume can call setCount on it
 * again, after first registering this activity as the application's current activity.
 */
package com.calbetor.dodo;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.calbetor.dodo.themable.ThemeableFragmentActivity;

/**
 * One page for each active friend, opened on the current friend.
 */
public class Chat extends ThemeableFragmentActivity {

	private ChatFragmentAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		MyApplication application = (MyApplication) getApplication();
		adapter = new ChatFragmentAdapter(getSupportFragmentManager());
		adapter.setApplication(application);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// List.indexOf returns -1 when the current friend is not in the active list, so the
		// current friend must be made active before this screen opens.
		pager.setCurrentItem(application.getActiveFriends().indexOf(application.getCurrentFriend()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MyApplication) getApplication()).setCurrentActivity(this);
		adapter.setCount();
	}
}

/*
 * Pages one ChatFragment per active friend of the application, in getActiveFriends order, and
 * titles each page with that friend's name. setApplication must be called before the pager asks
 * for a count or an item, because every method reads that list. Creating a page and making it the
 * shown page both record its friend and fragment as the application's current ones.
 */
package com.calbetor.dodo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

class ChatFragmentAdapter extends FragmentPagerAdapter {
	private MyApplication application;

	public ChatFragmentAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}
	
	@Override
	public Fragment getItem(int position) {
		// The pager calls getItem when it creates a page, which may be a neighbouring page rather
		// than the one on screen; setPrimaryItem then records the page actually shown.
		application.setCurrentFriend(application.getActiveFriends().get(position));
		ChatFragment chatFragment = new ChatFragment();
		application.setCurrentFragment(chatFragment);
		chatFragment.setFriend(application.getActiveFriends().get(position));
		return chatFragment;
	}

	@Override
	public int getCount() {
		return application.getActiveFriends().size();
	}
	
	/**
	 * Asks the pager to query getCount again after the active friends list has changed.
	 */
	public void setCount(){
		notifyDataSetChanged();
	}
	@Override
	public String getPageTitle(int position){
		return application.getActiveFriends().get(position).getName();
	}

	/**
	 * The page shown is the current friend's, and its fragment the current fragment.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		application.setCurrentFriend(application.getActiveFriends().get(position));
		application.setCurrentFragment((ChatFragment) object);
	}

	public void setApplication(MyApplication application) {
		this.application = application;
	}
}

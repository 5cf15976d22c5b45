/*
 * Shows the friends of every loaded account as a sorted list whose row colours come from the theme
 * according to each friend's activity and presence, and lets the user chat with, view or block
 * selected friends, or sign out. onActivityCreated builds the adapter and list, sets up
 * multi-selection, asks each account to update its friends and then calls fireFriendsUpdated,
 * whose runnable refills the adapter on the UI thread. On Honeycomb and later a modal multi-choice
 * listener drives selection. Below Honeycomb a long press starts an ActionBarSherlock action mode
 * handled by ModeCallback, and mMode records whether such a mode is open. A tap on a row outside
 * selection opens the chat with that friend, first sending any text shared into the activity.
 */
package com.calbetor.dodo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.image.SmartQuickContactBadge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FriendsFragment extends SherlockListFragment {
	
	/**
	 * Preference key read in returnRes; when true, friends whose presence is Offline are left out
	 * of the list.
	 */
	private static final String KEY_HIDE_OFFLINE_CONTACTS = "hide-offline-contacts";
	private Bitmap defaultImage;
	private FriendAdapter friendAdapter;
	private ListView lv;
	private Friend clickedFriend;
	/**
	 * Text from an ACTION_SEND intent, or empty when nothing is pending; it is sent once, to the
	 * first friend tapped, and then reset to empty.
	 */
	private String shareURL;
	/**
	 * Static, so the dialog shown on sign-out is held by the class rather than by this fragment
	 * instance.
	 */
	public static ProgressDialog progressDialog;
	private Context fullcontext;
	/**
	 * Non-null only while a pre-Honeycomb action mode started by a long press is open;
	 * ModeCallback.onDestroyActionMode sets it back to null.
	 */
	private ActionMode mMode;		
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);	
        this.fullcontext = getSherlockActivity(); 
        
        // When the activity was started by a share, keep the shared text; any other action, or a
        // share without EXTRA_TEXT, leaves shareURL empty.
        Intent inputIntent = getSherlockActivity().getIntent();
        Bundle extras = inputIntent.getExtras();    
        String action = inputIntent.getAction();
        shareURL = "";
        
        if (action != null) {
	       	if (action.equals(android.content.Intent.ACTION_SEND)) 
	    	{
	    		if (extras != null && extras.get(Intent.EXTRA_TEXT) != null)
	    			shareURL = (String) extras.get(Intent.EXTRA_TEXT);
	    		
	    	} 
        }
        
        // The adapter starts empty and is filled only by returnRes.
        friendAdapter = new FriendAdapter(getSherlockActivity(),
                R.layout.row, new ArrayList<Friend>());	
        
        
        mMode = null;                
        lv = getListView();  
        lv.setVerticalFadingEdgeEnabled(false);          
        // Divider drawable and height come from theme attributes; getDimension converts the height
        // to pixels for this display, and the cast truncates it, so 1.5 px becomes 1.
        TypedValue divider = new TypedValue();
        TypedValue divider_size = new TypedValue();
        getSherlockActivity().getTheme().resolveAttribute(R.attr.friends_list_divider, divider, true);
        getSherlockActivity().getTheme().resolveAttribute(R.attr.friends_list_divider_size, divider_size, true);
        lv.setDivider(getResources().getDrawable(divider.resourceId));
        lv.setDividerHeight((int) divider_size.getDimension(getResources().getDisplayMetrics()));
        lv.setFastScrollEnabled(true);  
        lv.setItemsCanFocus(false);   
		// From API 11 the platform's modal multi-choice mode handles selection, opening the
		// contextual bar when a row is long-pressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			lv.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			    
				Set<Integer> checked_friends = new HashSet<Integer>();
			    // Friends whose rows are checked in the current selection;
			    // onItemCheckedStateChanged adds and removes them, and the set is emptied when an
			    // action is picked or the mode ends.
			    Set<Friend> friends = new HashSet<Friend>();
			    
			    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			        switch (item.getItemId()) {
			            default:
			                mode.finish();
			                return true;
			        }
			    }
    
			    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			        mode.getMenuInflater().inflate(R.menu.contact_list_context_menu, menu);
			        return true;
			    }
    
			    public void onDestroyActionMode(ActionMode mode) {
			    }
    
			    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			    }
    
			    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			        return false;
			    }
			
    // View contact needs exactly one selected friend: with two selected, myIntent stays null and
    // nothing opens. Chat with several selected leaves whichever friend the HashSet yields last as
    // the current friend, in no fixed order. After the switch the set is emptied, the mode
    // finished and every row unchecked, and only then is any activity started.
    @Override
    public boolean onActionItemClicked(android.view.ActionMode mode, android.view.MenuItem item) {
        Intent myIntent = null;
         
    	switch (item.getItemId()) {
            case R.id.menu_view_contact:
            	if (friends.size() == 1) {
					myIntent = new Intent(getSherlockActivity(), ViewContact.class);
					for (Friend clicked_friend : friends) { 
						((MyApplication) getSherlockActivity().getApplication()).setCurrentFriend(clicked_friend);
					}
				}
                break;
            case R.id.menu_block_contact:
            	for (Friend clicked_friend : friends) {
            		clicked_friend.toggleBlocked();
					Toast.makeText(getSherlockActivity().getApplication(),  "Block status set to " + clicked_friend.isBlocked(), Toast.LENGTH_SHORT).show(); 
            	}
                break;
                
            case R.id.chat_user:
                myIntent = new Intent(getSherlockActivity(), Chat.class);
                for (Friend clicked_friend : friends) {
					((MyApplication) getSherlockActivity().getApplication()).setCurrentFriend(clicked_friend);
					clicked_friend.setActive(true);
				}
                break;
            
            case R.id.menu_remove_contact:
            	Toast.makeText(getSherlockActivity(), "Coming soon", Toast.LENGTH_SHORT).show();
            	break;
        }

    	friends.clear();
    	mode.finish();
    	for (int i = 0; i < lv.getAdapter().getCount(); i++) {
    		lv.setItemChecked(i, false);
    	}
    	
		if (myIntent != null) {
			startActivity(myIntent);
		}

        return true;
    }

    @Override
    public boolean onCreateActionMode(android.view.ActionMode mode, android.view.Menu menu) {
        mode.getMenuInflater().inflate(R.menu.contact_list_context_menu, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(android.view.ActionMode mode) {
    	for (int i = 0; i < lv.getAdapter().getCount(); i++) {
    		lv.setActivated(false);
    	}
    	
    	friends.clear();
    }

    @Override
    public boolean onPrepareActionMode(android.view.ActionMode mode, android.view.Menu menu) {
        return false;
    }

	// Keeps friends in step with the checks, which relies on Friend's equals and hashCode. View
	// contact is hidden once more than one friend is selected, and the title shows the count, e.g.
	// two checked rows give "2 " followed by the selected_title string.
	public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
		Friend selected_friend = (Friend) lv.getAdapter().getItem(position);

	    if(checked) {
	    	friends.add(selected_friend);
	    } else {
	    	friends.remove(selected_friend);
	    }
	    
        final int checkedCount = friends.size();
        if (checkedCount > 1) {
        	mode.getMenu().findItem(R.id.menu_view_contact).setVisible(false);
        } else {
        	mode.getMenu().findItem(R.id.menu_view_contact).setVisible(true);        	
        }
        mode.setTitle(checkedCount + " " + getSherlockActivity().getResources().getString(R.string.selected_title));	    
	}});
	    } else { 
        	// Before Honeycomb plain multiple choice is used, and a long press opens an
        	// ActionBarSherlock action mode; while one is already open the press returns false so
        	// it is not consumed.
        	lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        	lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    				    @Override
				            public boolean onItemLongClick(AdapterView<?> parent, View view,
				                    int pos, long id) {
					boolean handled = true;
					if (mMode != null) {
						handled = false;
						
					}
	
					else {
						// Storing the mode lets later long presses and onListItemClick see it is
						// open; the pressed row becomes the first checked one.
						mMode = getSherlockActivity().startActionMode(new ModeCallback());
						lv.setItemChecked(pos, true);
						view.setPressed(true);
					}
					return handled;
				    }
	
				});	        	
        } 

    	Bitmap bit = BitmapFactory.decodeResource(getResources(),
    			R.drawable.avatar_unknown);
    	bit = Util.getRoundedCornerBitmap(bit);

    	defaultImage = Util.getRoundedCornerBitmap(bit);

    	Set<Account> accounts = ((MyApplication) getSherlockActivity().getApplication())
    	.getAccounts();		

    	// Each account is asked to update its friends before the list is first filled.
    	for (Account account : accounts) {
    		account.updateFriends();
    	}

    	fireFriendsUpdated();

        // When this runs on the UI thread, runOnUiThread has already run returnRes, so the adapter
        // is filled before it is attached.
        setListAdapter(friendAdapter); 
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called and the contact_list_menu items do
        // not appear.
        setHasOptionsMenu(true);
    }
    
    
    
    /**
     * Rebuilds the list on the UI thread. It asks only the first account in the set's iteration
     * order to update its friends, then gathers the friends of all accounts, sorts them and adds
     * them, skipping Offline ones when the hide setting is on. With no accounts the adapter is
     * only cleared.
     */
    private Runnable returnRes = new Runnable() {

    	public void run() {
    		// The fragment may have been detached since this was posted.
    		if (getSherlockActivity() == null)
    			return;
    		Set<Account> accounts = ((MyApplication) getSherlockActivity().getApplication())
    		.getAccounts();
    		
    		if (accounts.size() > 0) {

				Iterator<Account> i = accounts.iterator();
				if (i.hasNext()) {
    				Account account = i.next();
    				account.updateFriends();
			    }   			
    		}
    		
    				
    		friendAdapter.clear();

    		List<Friend> friends = new ArrayList<Friend>();
    		if (accounts.size() > 0) {
    			for (Account account : accounts) {
    				friends.addAll(account.getFriends().values());
    			}

    			// Collections.sort needs Friend to be Comparable, so the list order is whatever
    			// its compareTo defines.
    			Collections.sort(friends);
    			for (Friend friend : friends) {
    				boolean hide_offline = PreferenceManager.getDefaultSharedPreferences(fullcontext).getBoolean(KEY_HIDE_OFFLINE_CONTACTS, false);					
    				if (hide_offline == true) {
    					if (friend.getPresence() != Friend.PresenceType.Offline) {
    						friendAdapter.add(friend);
    					}
    				} else {
    					friendAdapter.add(friend);
    				}
    			}
    		}
    		// Redraws the list after the clear and adds above.
    		friendAdapter.notifyDataSetChanged();
    	}
    };

    /**
     * Can be called from any thread: runOnUiThread runs returnRes at once when already on the UI
     * thread and posts it otherwise. Does nothing while the fragment has no activity.
     */
    public void fireFriendsUpdated() {
    	if (getSherlockActivity() != null) {
    		getSherlockActivity().runOnUiThread(returnRes);
    	}
    }

	/**
	 * Per-row cache of child views stored in the row's tag, so findViewById runs only when a row
	 * is first inflated.
	 */
	static class ViewHolder
	{
		TextView tt;
		TextView bt;
		ImageView presence;
		SmartQuickContactBadge avatar;
		int position;
	}

	/**
	 * items is the list given to ArrayAdapter, so the adapter's add and clear calls change what
	 * getView reads from it.
	 */
	class FriendAdapter extends ArrayAdapter<Friend> {

		private ArrayList<Friend> items;

		public FriendAdapter(Context context, int textViewResourceId,
				ArrayList<Friend> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/**
		 * Reuses convertView when given, otherwise inflates the layout named by the theme's
		 * friends_list_contact_layout attribute. Colours start from the normal attributes; an
		 * active friend overrides them with the active set, otherwise an Offline friend uses the
		 * offline set, so active wins over offline. resolveAttribute overwrites each TypedValue in
		 * place.
		 */
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			ViewHolder holder = null;

			if (v == null) {
				holder = new ViewHolder();

				LayoutInflater vi = (LayoutInflater) getSherlockActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                TypedValue layout = new TypedValue();
                getSherlockActivity().getTheme().resolveAttribute(R.attr.friends_list_contact_layout, layout, true);						
				v = vi.inflate(layout.resourceId, null);

                holder.tt = (TextView) v.findViewById(R.id.toptext);
                holder.bt = (TextView) v.findViewById(R.id.bottomtext);
                holder.avatar = (SmartQuickContactBadge) v.findViewById(R.id.icon);
                holder.presence = (ImageView) v.findViewById(R.id.presence);
				
				
				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}

			Friend friend = items.get(position);

				
            TypedValue currentBGAttr = new TypedValue();
            TypedValue text_attr = new TypedValue();
            TypedValue secondary_text_attr = new TypedValue();
            
            getSherlockActivity().getTheme().resolveAttribute(R.attr.friends_list_bg_attr, currentBGAttr, true);
            getSherlockActivity().getTheme().resolveAttribute(R.attr.friends_list_text_top_attr, text_attr, true);
            getSherlockActivity().getTheme().resolveAttribute(R.attr.friends_list_text_bottom_attr, secondary_text_attr, true);
            
			if (friend.isActive()) {
	            getSherlockActivity().getTheme().resolveAttribute(R.attr.friends_list_active_bg_attr, currentBGAttr, true);
	            getSherlockActivity().getTheme().resolveAttribute(R.attr.friends_list_active_text_top_attr, text_attr, true);
	            getSherlockActivity().getTheme().resolveAttribute(R.attr.friends_list_active_text_bottom_attr, secondary_text_attr, true);
			} else {
				if (friend.getPresence() == Friend.PresenceType.Offline) {
		            getSherlockActivity().getTheme().resolveAttribute(R.attr.friends_list_offline_bg_attr, currentBGAttr, true);
		            getSherlockActivity().getTheme().resolveAttribute(R.attr.friends_list_offline_text_top_attr, text_attr, true);
		            getSherlockActivity().getTheme().resolveAttribute(R.attr.friends_list_offline_text_bottom_attr, secondary_text_attr, true);
				}
			}
			v.setBackgroundResource(currentBGAttr.resourceId);
			// Top text, bottom text and avatar are each null-checked, so a theme's layout may
			// leave them out.
			if (holder.tt != null) {
				holder.tt.setText(friend.getName());
				holder.tt.setTextColor(getResources().getColorStateList(text_attr.resourceId));
			}

			if (holder.bt != null) {
				// The bottom line shows the status when it is non-empty, e.g. a status of "At
				// lunch" replaces the presence; a null or empty status falls back to the
				// presence's toString.
				String text = friend.getPresence().toString();
				if (friend.getStatus() != null && !friend.getStatus().equals("")) {
					text = friend.getStatus();
				}
				holder.bt.setText(text);
				holder.bt.setTextColor(getResources().getColorStateList(secondary_text_attr.resourceId));

			}

			if (holder.avatar != null) {
				holder.avatar.setImage(new SmackContactImage(fullcontext, friend));
				holder.avatar.assignContactFromEmail(friend.getEmail(), false);
			}		

			// Available, Away and Busy each have their own icon; any other presence, Offline
			// included, gets the offline icon.
			if (friend.getPresence().equals(Friend.PresenceType.Available)) {
				holder.presence.setImageDrawable(getResources().getDrawable(R.drawable.presence_online));
			} else if (friend.getPresence().equals(Friend.PresenceType.Away)) {
				holder.presence.setImageDrawable(getResources().getDrawable(R.drawable.presence_away));
			} else if (friend.getPresence().equals(Friend.PresenceType.Busy)) {
				holder.presence.setImageDrawable(getResources().getDrawable(R.drawable.presence_busy));
			} else {
				holder.presence.setImageDrawable(getResources().getDrawable(R.drawable.presence_offline));
			}

			return v;

		}
	}
	
    @Override
    
    public void onListItemClick(ListView listView, View v, int position, long id) {
    	super.onListItemClick(listView, v, position, id);
    	// Below Honeycomb a tap checks the row: during an action mode it only selects, otherwise
    	// the check is undone so it is not carried into a later action.
    	if (mMode != null)
    		return;
    	listView.setItemChecked(position, false);

        ((MyApplication) getSherlockActivity().getApplication()).setCurrentFriend((Friend) listView.getAdapter().getItem(position));
        Friend clicked_friend = ((MyApplication) getSherlockActivity().getApplication()).getCurrentFriend();
        Account account = clicked_friend.getAccount();
        clicked_friend.setActive(true);
    	
    	// Shared text goes to the first friend tapped: it is added to their conversation and sent
    	// through their account, then cleared so later taps do not resend it.
    	if (shareURL.length() != 0) {
        	ChatMessage myMsg = new ChatMessage();
    		myMsg.setFriend(clicked_friend);
    		myMsg.setDate(new Date());
    		myMsg.setFromSelf();
    		myMsg.setMessage(shareURL);
    		clicked_friend.addMessage(myMsg);
    		account.sendMessage(myMsg);
    		shareURL = "";
    	}    	
        

		// The intent carries no extras; the friend is passed only through setCurrentFriend above.
		Intent myIntent = new Intent(getSherlockActivity(), Chat.class);		
		startActivity(myIntent);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent myIntent;
        switch (item.getItemId()) {
	        case R.id.menu_view_accounts:
	            myIntent = new Intent(getSherlockActivity().getApplicationContext(), ViewAccounts.class);
	            startActivity(myIntent);  
	            return true;
	        case R.id.menu_invite_user:
	            myIntent = new Intent(getSherlockActivity().getApplicationContext(), AddContact.class);
	            startActivity(myIntent);
	            return true;
	        case R.id.menu_blocked_contacts:
	            Toast.makeText(getSherlockActivity(), "Coming soon", Toast.LENGTH_SHORT).show();
	            return true;
	        case R.id.menu_settings:
	            myIntent = new Intent(getSherlockActivity().getApplicationContext(), SettingActivity.class);
	            startActivity(myIntent);        	
	            return true;
	        case R.id.menu_sign_out:
	    	// Sign-out runs in order: show the dialog, log out, stop MessengerService, finish the
	    	// activity, then System.exit ends the process, so the return below is not reached in
	    	// normal runs.
	    	progressDialog = ProgressDialog.show(getSherlockActivity(), "Logging out...", "Please wait...", true);        	
	        ((MyApplication) getSherlockActivity().getApplication()).logout();
        Intent myService = new Intent(getSherlockActivity(), MessengerService.class);
	        getSherlockActivity().stopService(myService);		
        getSherlockActivity().finish();		        	
        System.exit(0);	
	            return true;
	        
	        default:
	            return super.onOptionsItemSelected(item);
	    }
    }	
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.contact_list_menu, menu);     
    }  
    
    /**
     * Pre-Honeycomb action mode callback; unlike the modal listener, it builds its friends set
     * from the list's checked positions at the moment an action is picked.
     */
    private final class ModeCallback implements ActionMode.Callback {
		Set<Friend> friends = new HashSet<Friend>();
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		    getSherlockActivity().getSupportMenuInflater().inflate(R.menu.contact_list_context_menu, menu);
		    return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		    return false; // Return false if nothing is done
		}

		// Called when the action mode is closed
		@Override
		public void onDestroyActionMode(ActionMode mode) {
	    	// Unchecks every row and empties the set; mMode is reset only when the closing mode is
	    	// the one stored, so a different mode does not clear it.
	    	for (int i = 0; i < lv.getAdapter().getCount(); i++) {
	    		lv.setItemChecked(i, false);
	    	}
			friends.clear();
		    if (mode == mMode) {
		        mMode = null;
		    }
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        Intent myIntent = null;
	         
	    	// getCheckedItemPositions can keep entries with value false for rows since unchecked,
	    	// so only true values count; each key is an adapter position.
	    	SparseBooleanArray checked_items = lv.getCheckedItemPositions();
			if (checked_items != null) {
	    	    for (int i = 0; i < checked_items.size(); i++) {
	    	    	if (checked_items.valueAt(i)) {
	    	    		Friend clicked_friend = (Friend) lv.getAdapter().getItem(checked_items.keyAt(i));
	    	    		friends.add(clicked_friend);
	    	    	}
	    	    }		    
	    	}
	    	
	    	switch (item.getItemId()) {
            case R.id.menu_view_contact:
            	if (friends.size() == 1) {
					myIntent = new Intent(getSherlockActivity(), ViewContact.class);
					for (Friend clicked_friend : friends) { 
						((MyApplication) getSherlockActivity().getApplication()).setCurrentFriend(clicked_friend);
					}
				}
                break;
            case R.id.menu_block_contact:
            	for (Friend clicked_friend : friends) {
            		clicked_friend.toggleBlocked();
					Toast.makeText(getSherlockActivity().getApplication(),  "Block status set to " + clicked_friend.isBlocked(), Toast.LENGTH_SHORT).show(); 
            	}
                break;
                
            case R.id.chat_user:
                myIntent = new Intent(getSherlockActivity(), Chat.class);
                for (Friend clicked_friend : friends) {
					((MyApplication) getSherlockActivity().getApplication()).setCurrentFriend(clicked_friend);
					clicked_friend.setActive(true);
				}
                break;
            
            case R.id.menu_remove_contact:
            	Toast.makeText(getSherlockActivity(), "Coming soon", Toast.LENGTH_SHORT).show();
            	break;
        }

		// Finishing the mode calls onDestroyActionMode, which unchecks the rows, clears friends
		// and resets mMode; any activity is started after that.
		mode.finish(); // Action picked, so close the CAB
	    	for (int i = 0; i < lv.getAdapter().getCount(); i++) {
	    		lv.setItemChecked(i, false);
	    	}
    	
			if (myIntent != null) {
				startActivity(myIntent);
			}
			
			return true;
		}
    }	
	
}

/*
 * Lists the accounts held by the application object and lets the user open one to set its status
 * or delete it. onCreate copies the application's account set into an AccountAdapter. A tap opens
 * SetStatus. Rows are selected through a framework multi-choice action mode on Honeycomb and
 * later, or through a long-press Sherlock action mode on earlier versions. Removal goes through
 * removeAccountDialog, whose Yes button stores the chosen account as the application's current
 * account; removeAccount then reads it back and deletes it from the application set, the database
 * and the adapter. The screen recreates itself on restart, so the list is rebuilt from the
 * application's set.
 */
package com.calbetor.dodo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calbetor.dodo.themable.ThemeableActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class ViewAccounts extends ThemeableActivity{

    /**
     * Set in onCreate and used by onActivityResult, the action-mode handlers and removeAccount, so
     * none of those may run before onCreate has assigned it.
     */
    private AccountAdapter adapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_accounts);		
		
		this.setTitle(this.getBaseContext().getResources().getString(R.string.view_accounts_title));
     	this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((MyApplication)getApplication()).setCurrentActivity(this);		
        // listView and mMode are fields declared further down; mMode starts null so the first long
        // press on older versions is allowed to start an action mode.
        listView = (ListView)findViewById(R.id.a_list);
        mMode = null;
        
		//Create our adapter
        adapter = new AccountAdapter(this, R.layout.accounts_row, new ArrayList<Account>());

		// The set is copied into the adapter's own ArrayList, so later changes to the set do not
		// reach the list. That is why removeAccount removes from both and why onRestart rebuilds
		// the whole screen.
		Set<Account> accounts = ((MyApplication)getApplication()).getAccounts();
		for (Account a : accounts) {
			adapter.add(a);
		}
	
		//Render our list of accounts
    	listView.setAdapter(adapter);
    	// The divider drawable and height come from theme attributes, so each theme styles the
    	// list its own way; passing true makes resolveAttribute follow references, so resourceId
    	// names the final drawable.
    	TypedValue id_divider = new TypedValue();
    	TypedValue id_divider_size = new TypedValue();
    	getTheme().resolveAttribute(R.attr.accounts_list_divider,id_divider,true);
    	getTheme().resolveAttribute(R.attr.accounts_list_divider_size,id_divider_size,true);
    	listView.setDivider(getResources().getDrawable(id_divider.resourceId));
    	// getDimension converts the theme dimension to pixels for this display, and the int cast
    	// truncates, e.g. 1.5 px becomes a 1 px divider.
    	listView.setDividerHeight((int)id_divider_size.getDimension(getResources().getDisplayMetrics()));
    	// The tapped account becomes the application's current account before SetStatus starts, so
    	// SetStatus can read it from there. The list position is passed as the request code, but
    	// onActivityResult does not look at it.
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView parent, View v, int position,long id) {
				((MyApplication)getApplication()).setCurrentAccount((Account)parent.getAdapter().getItem(position));
				Intent status = new Intent(getApplicationContext(), SetStatus.class);
                startActivityForResult(status, position);
			}    		    	
    	});
    	
    	// The multi-choice modal mode only exists from Honeycomb on; older devices fall back to
    	// the long-press listener in the else branch.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
	    	listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
				// Holds the accounts whose rows are currently checked; being a HashSet, it relies
				// on Account's equals and hashCode to keep each account only once.
				Set<Account> accounts = new HashSet<Account>();

		        // Sherlock-typed variants; the framework calls the android.view ones below.
		        public void onItemCheckedStateChanged(ActionMode mode, int position,
		                                              long id, boolean checked) {
		        }

		        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		            mode.finish();
		            return true;
		        }

		        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		            mode.getMenuInflater().inflate(R.menu.contact_list_context_menu, menu);
		            return true;
		        }

		        public void onDestroyActionMode(ActionMode mode) {
		        }

		        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		            return false;
		        }

		        // This framework callback inflates account_list_context_menu, whose view and
		        // remove items are handled in onActionItemClicked and toggled in
		        // onItemCheckedStateChanged.
		        @Override
		        public boolean onCreateActionMode(android.view.ActionMode mode, android.view.Menu menu) {            
		            android.view.MenuInflater inflater = mode.getMenuInflater();
		            inflater.inflate(R.menu.account_list_context_menu, menu);
		            return true;
		        }

		        //This stuff is required, but not used.
		        @Override
		        public boolean onPrepareActionMode(android.view.ActionMode mode, android.view.Menu menu) {
		            // Returning false tells the framework the menu was not changed.
		            return false;
		        }
		        // Back ends the mode without an action, so the selection is cleared here too.
		        @Override
		        public void onDestroyActionMode(android.view.ActionMode mode) {
		        	accounts.clear();
		        }
	
				@Override
				public boolean onActionItemClicked(
						android.view.ActionMode mode, android.view.MenuItem item) {
					// View only acts when exactly one row is checked, so the loop below runs once;
					// with 0 or several rows it does nothing before the mode closes.
					switch (item.getItemId()) {
						case R.id.menu_account_view:
							if (accounts.size() == 1) {
								for (Account a : accounts) {
									((MyApplication)getApplication()).setCurrentAccount(a);
									Intent status = new Intent(getApplicationContext(), SetStatus.class);
					                // The request code is that account's position in the adapter,
					                // the same convention as a plain tap.
					                startActivityForResult(status, adapter.getPosition(a));
								}
								
							}
							break;
						// One confirmation dialog opens per selected account. Each dialog's Yes
						// stores its own account as current just before removing it, so several
						// open dialogs do not remove the wrong account.
						case R.id.menu_remove_account:
							for (Account a : accounts) 
								removeAccountDialog(a);
							break;
					}
					
					// The selection is emptied before finishing so that a later action mode starts
					// with no accounts selected.
					accounts.clear();
					mode.finish();
					return true;
				}
	
		        @Override
		        public void onItemCheckedStateChanged(android.view.ActionMode mode, int position,
		                                              long id, boolean checked) {
		            
		        	// Adding on check and removing on uncheck keeps the set equal to the checked
		        	// rows.
		        	Account account = (Account) listView.getAdapter().getItem(position);
		        	
		            if(checked)
		                accounts.add(account);
		            else
		            	accounts.remove(account);
		            
		            // The view item is hidden once more than one row is checked, e.g. 2 checked
		            // hides it, while 0 or 1 shows it. The title reads like "2 " followed by the
		            // selected_title string.
		            int size = accounts.size();
	                if(size > 1) 
	                	mode.getMenu().findItem(R.id.menu_account_view).setVisible(false);
	                else
	                	mode.getMenu().findItem(R.id.menu_account_view).setVisible(true);   
	                
		            mode.setTitle(size + " " + getResources().getString(R.string.selected_title));
		        }
	    	});
    	} else {
    		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
					// A non-null mMode means an action mode is already open, so the press is not
					// consumed and no second mode starts.
					if (mMode != null) {
						return false;
					}
					// The mode is stored so later long presses are refused;
					// ModeCallback.onDestroyActionMode unchecks every row and resets mMode.
					mMode = startActionMode(new ModeCallback());
					listView.setItemChecked(position, true);
                    
                    view.setSelected(true);

					return true;
				}
			});
			
    	}
    	
	}
	 @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Only RESULT_OK redraws the rows. getView reads each Account again, so changes made to
         // the Account objects show up.
         if (resultCode == RESULT_OK){
             adapter.notifyDataSetChanged();
         }
     }
	 
	@Override
	protected void onRestart() {
		super.onRestart();
		// Finishing and relaunching with the same intent recreates the screen whenever it comes
		// back from being stopped, e.g. after NewAccount, so onCreate re-reads the application's
		// account set.
		final Intent intent = getIntent();
		this.finish();		
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.account_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish(); 
		    break;
		case R.id.menu_add_account:
			final Intent account = new Intent(getApplicationContext(), NewAccount.class);
	        startActivity(account);
	        break;
		}
		// true is returned for every item, including ids not handled above.
		return true;
	}
	
	/**
	 * Only asks for confirmation; nothing is removed unless Yes is pressed.
	 */
	void removeAccountDialog(final Account account) {
		   					
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setTitle(getResources().getString(R.string.account_remove_title));
				builder.setMessage(getResources().getString(R.string.account_remove_message));
				builder.setInverseBackgroundForced(true);
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((MyApplication)getApplication()).setCurrentAccount(account);
						removeAccount();
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						return;
					}
				});

				AlertDialog alert = builder.create();

				alert.show();     
		return;
	}

	   /**
	    * Used only on versions before Honeycomb. It offers the same menu as the framework
	    * listener, but every item just closes the mode.
	    */
	   private final class ModeCallback implements ActionMode.Callback {
		   
		   @Override
		   public boolean onCreateActionMode(com.actionbarsherlock.view.ActionMode mode, com.actionbarsherlock.view.Menu menu) {
		       com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		       inflater.inflate(R.menu.account_list_context_menu, menu);
		       return true;
		   }

		   @Override
		   public boolean onPrepareActionMode(com.actionbarsherlock.view.ActionMode mode, com.actionbarsherlock.view.Menu menu) {
		       // Returning false tells Sherlock the menu was not changed.
		       return false;
		   }

		   @Override
		   public void onDestroyActionMode(com.actionbarsherlock.view.ActionMode mode) {
		       // Clears the check on every row. mMode is reset only if it is this same mode, so a
		       // newer mode's reference is kept.
		       for (int i = 0; i < listView.getAdapter().getCount(); ++i) {	
		           listView.setItemChecked(i, false);
		       }
		       
		       if (mode == mMode) {
		           mMode = null;
		       }
		   }

		   @Override
		   public boolean onActionItemClicked(com.actionbarsherlock.view.ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
		       switch (item.getItemId()) {
		           default:
		               mode.finish(); // Action picked, so close the CAB
		               return true;
		       }
		   }
		}
	
	/**
	 * Deletes the current account from the application set, then its friends, their participant
	 * and message rows, and its accounts row, then reports the removal and drops it from the list.
	 */
	void removeAccount() {
		Account account = ((MyApplication)getApplication()).getCurrentAccount();
    	((MyApplication)getApplication()).getAccounts().remove(account);
	    DodoDatabase ddb = new DodoDatabase(this.getBaseContext());
	    
	    SQLiteDatabase db = ddb.getWritableDatabase();
	          
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("accounts");	
	        	
		String select = "username" + "=" + "?";
		String[] username_items = new String[] {account.getUsername()};
	    
		// Looks up the accounts row's _id by username. If no row matches, account_id stays -1 and
		// the friends lookup below uses "-1".
		Cursor c = builder.query(
  	      db,                                            // The database to query
  	      new String[] { "_id"},	// The columns to return from the query
  	      select,                                     // The columns for the where clause
  	      username_items, 								  // The values for the where clause
  	      null,                                           // don't group the rows
  	      null,                                           // don't filter by row groups
  	      null                                       // The sort order
  	      );

		int account_id = -1;
		if(c.getCount() > 0 ) {
			c.moveToFirst();
			if(c.getColumnIndex("_id") >= 0) {
				account_id = c.getInt(c.getColumnIndex("_id"));
			}	
		}
		c.close();
		
		builder.setTables("friends");	
  	     
		select = "account_id" + "=" + "?" ;
		
		String[] select_items = new String[] {account_id + ""};
		
	    
		c = builder.query(
		      db,                                            // The database to query
		      null,	// The columns to return from the query
		      select,                                     // The columns for the where clause
		      select_items, 										  // The values for the where clause
		      null,                                           // don't group the rows
		      null,                                           // don't filter by row groups
		      null                                       // The sort order
		      );

		// A TreeSet keeps each friend id once and iterates them in ascending order.
		Set<Integer> friend_ids = new TreeSet<Integer>();
		// Every matching friends row's _id is collected.
		while(c.moveToNext()) {
			friend_ids.add(c.getInt(c.getColumnIndex("_id")));
		}
		c.close();
		
		builder.setTables("participants");	
		Set<Integer> message_ids = new TreeSet<Integer>();
		for (int f_id : friend_ids) {
        
		 // The friend id is an int, so it is written straight into the where clause rather than
		 // bound as an argument.
		 select = "friend_id" + "=" + f_id;

		String [] project = new String[] {"_id"};
		
		  c = builder.query(
	  			      db,                                            // The database to query
	  			      project,	// The columns to return from the query
	  			      select,                                     // The columns for the where clause
	  			      null, 										  // The values for the where clause
	  			      null,                                           // don't group the rows
	  			      null,                                           // don't filter by row groups
	  			      null                                       // The sort order
	  			      );	
		  
		  // Every row of the cursor is read by position into message_ids, which collects ids
		  // across all friends without duplicates.
		  int count = c.getCount();
		  if(count > 0) {
				for (int ii = 0; ii < count; ii++) {
					  c.moveToPosition(ii);
					  message_ids.add(c.getInt(c.getColumnIndex("_id")));		
				}
				
		  }
		  c.close();
		}
		  
		  // Friend rows are deleted only after all participant ids have been collected, since
		  // those lookups need the friend ids.
		  for (int x : friend_ids) {
			  String where = "_id" + "=" + x;
				db.delete("friends" , where , null);
		  }
		  
		  // Each collected participants _id deletes both the participants row and the messages row
		  // that carry that same _id.
		  for (int x : message_ids) {
			  String where = "_id" + "=" + x;
				db.delete("participants" , where , null);
				db.delete("messages" , where , null);
		  }

		
		String whereclause = "username" + "=?";
	    String[] whereargs = new String[] {account.username}; 
		// The accounts row is deleted by username, read here from the username field rather than
		// getUsername().
		db.delete("accounts", whereclause , whereargs);

		// Closing the helper ends use of the writable database opened above.
		ddb.close();
		

    	
    	
    	// A plain "Removed" notice whose OK button only dismisses it.
    	AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setCancelable(true);
        builder1.setTitle("Removed");
        builder1.setMessage("Account has been removed");
        builder1.setInverseBackgroundForced(true);
        builder1.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	return;
            }
        });

        AlertDialog alert1 = builder1.create();

        alert1.show();
        
        
		// The removed account's row is dropped from the list, which keeps this screen and its
		// dialogs open.
		adapter.remove(account);
		return;
	}
	
	
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById. Only the
	 * fields getView fills are used.
	 */
	static class ViewHolder {
		ImageView im;
		ImageView presence;
		TextView name;
		TextView status;
		ImageView im_a_type;
		ImageView remove;
		int position;
		
		Bitmap account_image;
		LinearLayout layout;
	}

		private ActionMode mMode;
		private ListView listView;

		/**
		 * Renders each account as a row with avatar, name, status, service icon, presence icon and
		 * an optional delete button.
		 */
		private class AccountAdapter extends ArrayAdapter<Account> {

		/**
		 * The same list given to ArrayAdapter's constructor; getView reads rows from it by
		 * position.
		 */
		private ArrayList<Account> items;
		private Context context;
		
		public AccountAdapter(Context context, int textViewResourceId, ArrayList<Account> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
		}
		
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				ViewHolder holder;
				
		        // A row layout is inflated only when there is no recycled view; the layout comes
		        // from a theme attribute, so its contents can differ per theme.
		        if (v == null) {	
		        	holder = new ViewHolder();
		            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		        	TypedValue typedValue = new TypedValue();
		        	getTheme().resolveAttribute(R.attr.accounts_list_contact_layout,typedValue,true);

		            v = vi.inflate(typedValue.resourceId, null);
		            holder.layout = (LinearLayout)v.findViewById(R.id.layout);
		            holder.im = (ImageView)v.findViewById(R.id.icon);
		            holder.name = (TextView)v.findViewById(R.id.accounts_text);
		            holder.status = (TextView)v.findViewById(R.id.bottomtext);
		            holder.im_a_type = (ImageView)v.findViewById(R.id.account_type);
		            holder.remove = (ImageView)v.findViewById(R.id.delete);
		            holder.presence = (ImageView)v.findViewById(R.id.presence);
		            
		            v.setTag(holder);
		        } else {
		            holder = (ViewHolder) v.getTag();
		        }
		        
	                final Account account = items.get(position);
	                		
			                // The default avatar is decoded and rounded on every call. A custom
			                // avatar is scaled to its size so every row's icon has the same
			                // dimensions.
			                Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_unknown);
			                defaultImage = Util.getRoundedCornerBitmap(defaultImage);

			                if(account.getAvatar() != null) {
			                	Bitmap av = account.getAvatar();
				                av = Bitmap.createScaledBitmap(av, defaultImage.getWidth(),defaultImage.getHeight(),true);
			                    holder.im.setImageBitmap(av);
			                } else {
			                    holder.im.setImageBitmap(defaultImage);
			                }
			                
	                	holder.name.setText(account.getUsername());
		                holder.name.setSelected(true);
	                 	holder.status.setText(account.getStatus());
	                 	holder.status.setSelected(true);

	                
           		 	// The padding is in raw pixels, not density-independent units.
           		 	holder.name.setPadding(15, 0, 0, 0);
           		 	holder.status.setPadding(15, 0, 0, 0);
           		 	
	                Account.AccountType a_type = account.getAccountType();
			         //Account type image
			           
			            Bitmap account_image = BitmapFactory.decodeResource(getResources(),R.drawable.google);
			            // The Google icon is the default, so any account type not matched below
			            // still shows it.
			            if(a_type.equals(Account.AccountType.GTalk)) {
			            	account_image = BitmapFactory.decodeResource(getResources(), R.drawable.google);
			            }
			            else if(a_type.equals(Account.AccountType.AIM)) {
			            	account_image = BitmapFactory.decodeResource(getResources(), R.drawable.aim);
			            }
			            else if(a_type.equals(Account.AccountType.Facebook)) {
			            	    account_image = BitmapFactory.decodeResource(getResources(), R.drawable.facebook);
			            }
			            else if(a_type.equals(Account.AccountType.MSN)) {
		                    account_image = BitmapFactory.decodeResource(getResources(), R.drawable.msn);
			            }
			            else if(a_type.equals(Account.AccountType.Yahoo)) {
		                    account_image = BitmapFactory.decodeResource(getResources(), R.drawable.yahoo);
			            }
			            else if(a_type.equals(Account.AccountType.XMPP)) {
		                    account_image = BitmapFactory.decodeResource(getResources(), R.drawable.xmpp);
			            }
			            
			            holder.im_a_type.setImageBitmap(account_image);   
	            			            
			            // The themed layout may have no delete view, in which case findViewById
			            // returned null and no remove button is wired.
			            if (holder.remove != null) {
		                    holder.remove.setOnClickListener(new View.OnClickListener() {
		                        public void onClick(View v) {
		                        	removeAccountDialog(account);
		                        }
		                });
			            }
			            
			    		// Available, Away and Busy get their own icons; any other presence shows
			    		// the offline icon.
			    		if (account.getPresence().equals(Account.PresenceType.Available)) {
			    			holder.presence.setImageDrawable(getResources().getDrawable(R.drawable.presence_online));
			    		} else if (account.getPresence().equals(Account.PresenceType.Away)) {
			    			holder.presence.setImageDrawable(getResources().getDrawable(R.drawable.presence_away));
			    		} else if (account.getPresence().equals(Account.PresenceType.Busy)) {
			    			holder.presence.setImageDrawable(getResources().getDrawable(R.drawable.presence_busy));
			    		} else {
			    			holder.presence.setImageDrawable(getResources().getDrawable(R.drawable.presence_offline));
			    		}
		            
		            
				return v;
			}
			
		}

}

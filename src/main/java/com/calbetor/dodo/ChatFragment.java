/*
 * Shows one conversation with a single friend as a scrolling list and sends new messages typed
 * into the text field. setup runs on the first onStart, styles the list from theme attributes,
 * creates the adapter and posts returnRes, which rebuilds the adapter from the database through an
 * accounts, friends, then messages-and-participants lookup. The send button hands each new message
 * to the friend and the account, then fireChatUpdated reposts returnRes when the friend's message
 * count no longer matches the list. The friend's email and account username are saved in the
 * instance state, and onCreate matches them against the application's active friends to restore
 * the friend. The options menu ends the chat, opens the contact, deletes the stored history,
 * inserts smileys or toggles blocking.
 */
package com.calbetor.dodo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.image.SmartQuickContactBadge;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A list fragment whose rows are ChatMessage objects for the friend that was set or restored
 * before onStart.
 */
public class ChatFragment extends SherlockListFragment {
	private ListView chatList;
	private MessageAdapter messageAdapter;
	/**
	 * The conversation partner; without it setup closes the hosting activity instead of building
	 * the chat.
	 */
	private Friend friend;
	/**
	 * Taken from friend.getAccount() in setup, so it is null until setup has run; the send and
	 * clear history actions read it.
	 */
	private Account account;
	private EditText messageField;
	/**
	 * A rounded unknown-avatar bitmap whose width and height are also the target size when the
	 * account's own avatar is scaled for a row.
	 */
	private Bitmap defaultImage;
	
	/**
	 * Lets setup run on the first onStart only; onCreate resets it, so a newly created fragment
	 * instance sets up again.
	 */
	private boolean started;
	/** Keys for icicle bundle */
	private static final String FRIEND_KEY = "ChatFragment:Friend";
	private static final String ACCOUNT_KEY = "ChatFragment:Account";
	
	/**
	 * ChatFragmentAdapter calls this right after constructing the fragment, before the fragment
	 * starts.
	 */
	public void setFriend(Friend friend){
		this.friend = friend;
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		// With no friend nothing is saved, and onCreate then restores nothing because it first
		// checks for FRIEND_KEY.
		if(friend != null){
			// onCreate looks for an active friend matching both this email and this account
			// username.
			outState.putString(FRIEND_KEY, this.friend.getEmail());
			outState.putString(ACCOUNT_KEY, this.friend.getAccount().getUsername());
		}
		
	}
	
	@Override
	public void onStart(){
		super.onStart();
		if (!started) {
			setup();
			started = true;
		}
	}
	
	/**
	 * Rebuilds the adapter from the database in three steps: the account username gives
	 * accounts._id, the friend id plus that account id give friends._id, and that id selects the
	 * joined message rows. It runs through runOnUiThread because it changes the adapter and the
	 * list view.
	 */
	private Runnable returnRes = new Runnable() { 
        public void run() {  
    		DodoDatabase ddb = new DodoDatabase(ChatFragment.this.getSherlockActivity().getBaseContext());
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			SQLiteDatabase db = ddb.getReadableDatabase();  
			String select;
			Cursor cursor;
			
			builder.setTables("accounts");
			select = "username=?";
			String fields[] = {"_id"};
			String account_items[] = {ChatFragment.this.account.getUsername()};
			cursor = builder.query(db, fields, select, account_items, null, null, null);
			// If no account row matches, account_id stays 0, and the friends lookup below searches
			// under account 0.
			int account_id = 0;
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				if(cursor.getColumnIndex("_id") >= 0)
					account_id = cursor.getInt(cursor.getColumnIndex("_id"));
			}
			cursor.close();
			
			builder.setTables("friends");
			select = "friend_id=? AND account_id=?";
			String select_items[] = {ChatFragment.this.friend.getID(), account_id + ""};
			cursor = builder.query(db, null, select, select_items, null, null, null);
			// f_id stays 0 when no friends row matched, and the message query then selects
			// friend_id 0.
			int f_id = 0;
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				if(cursor.getColumnIndex("_id") >= 0)
					f_id = cursor.getInt(cursor.getColumnIndex("_id"));
			}
			cursor.close();
			
			// A participants row shares its message's _id, so the join adds the friend_id and
			// sender_id columns to each message row.
			String tables = "messages LEFT JOIN participants ON (messages._id = participants._id )";
			SQLiteQueryBuilder builder1 = new SQLiteQueryBuilder();  
			builder1.setTables(tables);
			String selection = "friend_id='" + f_id + "'";
			// No ordering is requested, so rows are added in the order SQLite returns them.
			cursor = builder1.query(db, null, selection, null, null, null, null);
				
			int numMessages = cursor.getCount();
			// The adapter is cleared first so a reload replaces the list rather than appending;
			// with zero rows the list ends up empty.
			ChatFragment.this.messageAdapter.clear();
			if(numMessages > 0){
				for(int i=0; i < numMessages; i++){
					cursor.moveToPosition(i);
					String sender = cursor.getString(cursor.getColumnIndex("sender_id"));
					String message = cursor.getString(cursor.getColumnIndex("message"));
					String time = cursor.getString(cursor.getColumnIndex("timestamp"));
	
					ChatMessage chatMessage = new ChatMessage();
					// Stored timestamps are parsed with the pattern yyyy-MM-dd HH:mm:ss; if
					// parsing throws, the stack trace is printed and the message is added without
					// calling setDate.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						chatMessage.setDate(dateFormat.parse(time));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					chatMessage.setFriend(friend);
					chatMessage.setMessage(message);
					// A row counts as sent by the user only when its sender_id equals the account
					// username; every other row is shown as from the friend.
					if(sender.equals(ChatFragment.this.friend.getAccount().getUsername()))
						chatMessage.setFromSelf();
					messageAdapter.add(chatMessage);
				}
			}
			cursor.close();
			ddb.close();
			
			messageAdapter.notifyDataSetChanged();
			// Selecting the last index scrolls to the newest message; with an empty adapter the
			// index passed is -1.
			chatList.setSelection(messageAdapter.getCount() - 1);
        } 
	};  
	
	/**
	 * Empties only the in-memory list; clear history posts it after the stored rows have been
	 * deleted.
	 */
	private Runnable clearView = new Runnable() { 
        public void run() {  
			ChatFragment.this.messageAdapter.clear();
        }
	};  
	
	public static ProgressDialog progressDialog;
	/**
	 * When no friend is set, for example when the restore in onCreate found no match, the active
	 * friends are reloaded and the activity is finished.
	 */
	public void setup() {
		if(friend == null){
			((MyApplication)getSherlockActivity().getApplication()).loadActiveFriends();
			getSherlockActivity().finish();
		}else{
	    	account = friend.getAccount();
			
			// getListView needs the view that onCreateView inflated, which is one reason setup
			// runs from onStart.
			chatList = getListView();
			chatList.setVerticalFadingEdgeEnabled(false);
			// Always-scroll transcript mode keeps the list pinned to the bottom as rows are added.
			chatList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			chatList.setFastScrollEnabled(true);
			
			//Styling
			TypedValue dividerType = new TypedValue();
			TypedValue dividerSizeType = new TypedValue();
			// The divider drawable and its height come from theme attributes, so each theme styles
			// the list; the height is converted to pixels with the display metrics.
			getSherlockActivity().getTheme().resolveAttribute(R.attr.chat_list_divider, dividerType, true);
			getSherlockActivity().getTheme().resolveAttribute(R.attr.chat_list_divider_size, dividerSizeType, true);
			chatList.setDivider(this.getResources().getDrawable(dividerType.resourceId));
			chatList.setDividerHeight((int)dividerSizeType.getDimension(this.getResources().getDisplayMetrics()));
			
			Bitmap bit = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_unknown);
			bit = Util.getRoundedCornerBitmap(bit);
			defaultImage = Util.getRoundedCornerBitmap(bit);
			
			// Keeps the soft keyboard hidden when the chat opens.
			getSherlockActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// The new ArrayList becomes both the adapter's backing list and its items field, which
			// fireChatUpdated compares with the friend's message count.
			messageAdapter = new MessageAdapter(getSherlockActivity(), R.layout.chat_row, new ArrayList<ChatMessage>());
			setListAdapter(messageAdapter);
		   
			// Loads the stored history as soon as the adapter exists.
			getSherlockActivity().runOnUiThread(returnRes);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		started = false;
		
		if (savedInstanceState != null && savedInstanceState.containsKey(FRIEND_KEY)) {
			String friend_name = savedInstanceState.getString(FRIEND_KEY);
			String account_name = savedInstanceState.getString(ACCOUNT_KEY);
			
			// Every active friend is checked, so if several match the last one wins; if none
			// match, friend stays null.
			for(Friend f: ((MyApplication)getSherlockActivity().getApplication()).getActiveFriends()){
				if(f.getEmail().equals(friend_name) && f.getAccount().getUsername().equals(account_name)){
					friend = f;
				}
			}
		}
	}
	
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
	     
	    final View myFragmentView = inflater.inflate(R.layout.chat_fragment, container, false);
	    messageField = (EditText) myFragmentView.findViewById(R.id.text_message);
	    
   	    Button submit = (Button) myFragmentView.findViewById(R.id.message_send);
	    submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				messageField = (EditText) myFragmentView.findViewById(R.id.text_message);
				String messageBody = messageField.getText().toString();
				// Empty input is ignored, and the field is cleared only when something is actually
				// sent.
				if(messageBody.length() > 0){
					messageField.setText("");
					ChatMessage message = new ChatMessage();
					message.setFriend(friend);
					message.setDate(new Date());
					message.setFromSelf();
					message.setMessage(messageBody);
					// The message joins the friend's in-memory list before the account is asked to
					// send it, and fireChatUpdated then decides whether to reload.
					friend.addMessage(message);
					account.sendMessage(message);
					fireChatUpdated();
				}
			}
		});  
	    
	    return myFragmentView;
	}
	
	/**
	 * Reloads only while the fragment is visible and only when the friend's message count differs
	 * from the adapter's row count; equal counts are treated as up to date. The reload itself is
	 * posted with runOnUiThread.
	 */
	public void fireChatUpdated(){
		if(this.isVisible()){
			if(this.friend.getMessages().size() != messageAdapter.items.size()){
				this.getSherlockActivity().runOnUiThread(returnRes);
			}
		}
	}
	
	/**
	 * Uses two row types, 0 for the user's own messages and 1 for the friend's; getView chooses
	 * the layout by the same flag, so a recycled view always matches its row's sender.
	 */
	private class MessageAdapter extends ArrayAdapter<ChatMessage> {

		/**
		 * This is the same list that backs the ArrayAdapter, so add and clear on the adapter are
		 * visible here.
		 */
		private ArrayList<ChatMessage> items;

		public MessageAdapter(Context context, int textViewResourceId, ArrayList<ChatMessage> items) {
		       super(context, textViewResourceId, items);
		       this.items = items;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			final ChatMessage m = items.get(position);
			return m.getFromSelf() ? 0 : 1;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ChatMessage m = items.get(position);
			ViewHolder vh;
			// A row is inflated only when no view is recycled, and its holder caches the child
			// views on the view's tag.
			if (convertView == null) {
				vh = new ViewHolder();
				LayoutInflater vi = (LayoutInflater)getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				TypedValue layoutType = new TypedValue();
				if(m.getFromSelf()){
					getSherlockActivity().getTheme().resolveAttribute(R.attr.chat_list_self_layout, layoutType, true);
					convertView = vi.inflate(layoutType.resourceId, null);
				}else{
					getSherlockActivity().getTheme().resolveAttribute(R.attr.chat_list_contact_layout, layoutType, true);
					convertView = vi.inflate(layoutType.resourceId, null);
				}
				
				vh.layout = (LinearLayout)convertView.findViewById(R.id.layout);
				vh.tt = (TextView) convertView.findViewById(R.id.toptext);
				vh.bt = (TextView) convertView.findViewById(R.id.bottomtext);
				vh.header =  (TextView) convertView.findViewById(R.id.header);
				vh.avatar = (SmartQuickContactBadge) convertView.findViewById(R.id.icon);
            	convertView.setTag(vh);
            }else{
            	vh = (ViewHolder)convertView.getTag();
            }
			
	    	SmileyParser.init(getContext());
    		SmileyParser parser = SmileyParser.getInstance();
    		SpannableStringBuilder buf = new SpannableStringBuilder();
			
			
            // Any of the child views may be missing from a theme's layout, so each one is
            // null-checked before use.
            if (vh.tt != null) {
            	// Smiley text in the message is replaced with image spans before it is shown.
            	buf.append(parser.addSmileySpans(m.getMessage()));
 	            vh.tt.setText(buf);                            
            }
            if(vh.bt != null) {
            	// The footer is the chat_sent string followed by the short date built in
            	// ChatMessage.setStringDate.
            	vh.bt.setText(getResources().getString(R.string.chat_sent) + " " + m.getStringDate());
            }
            TypedValue backgroundType = new TypedValue();
            TypedValue topTextType = new TypedValue();
            TypedValue bottomTextType = new TypedValue();
			if(m.getFromSelf()){
				// For the user's own rows, the account avatar is scaled to the default image's
				// size; with no account avatar the rounded default is shown.
				if (vh.avatar != null) {
					vh.avatar.assignContactFromEmail(m.getFriend().getAccount().getUsername(), true);
					if(m.getFriend().getAccount().getAvatar() != null)
						vh.avatar.setImageBitmap(Bitmap.createScaledBitmap(m.getFriend().getAccount().getAvatar(), defaultImage.getWidth(), defaultImage.getHeight(), true));
					else
						vh.avatar.setImageBitmap(defaultImage);
                }
				if(vh.header != null)
					vh.header.setText(m.getFriend().getAccount().getUsername() + ":");
				// Each branch resolves three theme attributes: the row background, the message
				// text color and the timestamp text color.
				getSherlockActivity().getTheme().resolveAttribute(R.attr.chat_list_self_bg_attr, backgroundType, true);
				getSherlockActivity().getTheme().resolveAttribute(R.attr.chat_list_self_message_text_attr, topTextType, true);
				getSherlockActivity().getTheme().resolveAttribute(R.attr.chat_list_self_timestamp_text_attr, bottomTextType, true);
			}else{
				if (vh.avatar != null) {
					vh.avatar.assignContactFromEmail(m.getFriend().getEmail(), true);
					// Friend rows load the contact picture through SmackContactImage.
					vh.avatar.setImage(new SmackContactImage(getContext(), friend));
                }
				if(vh.header != null)
					vh.header.setText(m.getFriend().getName() + ":");
				getSherlockActivity().getTheme().resolveAttribute(R.attr.chat_list_contact_bg_attr, backgroundType, true);
				getSherlockActivity().getTheme().resolveAttribute(R.attr.chat_list_contact_message_text_attr, topTextType, true);
				getSherlockActivity().getTheme().resolveAttribute(R.attr.chat_list_contact_timestamp_text_attr, bottomTextType, true);
			}
			
			if(vh.tt != null)
				vh.tt.setTextColor(getResources().getColorStateList(topTextType.resourceId));
			// The header uses the same color as the message text.
			if(vh.header != null)
    			vh.header.setTextColor(getResources().getColorStateList(topTextType.resourceId));
    		if(vh.bt != null)
    			vh.bt.setTextColor(getResources().getColorStateList(bottomTextType.resourceId));
    		
            convertView.setBackgroundResource(backgroundType.resourceId);
                                                                                     
            return convertView;

			}

	}
	
	/**
	 * Holds a row's child views so getView looks them up only when it inflates a new row.
	 */
	static class ViewHolder {
		SmartQuickContactBadge avatar;
		TextView tt;
		TextView bt;
		TextView header;
		LinearLayout layout;
		int position;
	}
	
	@Override  
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)  
	{  
	     inflater.inflate(R.menu.chat_list_menu, menu);       
	     return;  
	}  
	
	/**
	 * Every handled item reports true; any other item is passed to the superclass.
	 */
	@Override  
	public boolean onOptionsItemSelected( MenuItem item )  
	{  
			boolean result;
			switch (item.getItemId())  
			{    
			case android.R.id.home:
	    		getSherlockActivity().finish();
				result = true;  
				break;
			case R.id.menu_end_chat: 
				// The friend is marked inactive before the chat closes.
				this.friend.setActive(false);
	    		getSherlockActivity().finish();
				result = true;  
	    		return true;  
			case R.id.menu_view_contact:
				Intent view = new Intent(getSherlockActivity().getApplication(), ViewContact.class);  
				startActivity(view);
				result = true;  
				break;
			// Clears the friend's in-memory history, then deletes the stored rows: the account
			// username gives accounts._id, the friend and account give friends._id, and every
			// participants row for that friend supplies a message id to delete.
			case R.id.menu_clear_history: 
				friend.clearHistory();
				DodoDatabase ddb = new DodoDatabase(getSherlockActivity());
				SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
				SQLiteDatabase db = ddb.getWritableDatabase();   
				String select;
				Cursor cursor;
				
				builder.setTables("accounts");
				select = "username=?";
				String fields[] = {"_id"};
				String account_items[] = {this.account.getUsername()};
				cursor = builder.query(db, fields, select, account_items, null, null, null);
				// These lookups default to -1 when nothing matches, so the participants query then
				// selects friend_id -1.
				int account_id = -1;
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					if(cursor.getColumnIndex("_id") >= 0)
						account_id = cursor.getInt(cursor.getColumnIndex("_id"));
				}
				cursor.close();
				
				builder.setTables("friends");
				select = "friend_id=? AND account_id=?";
				String select_items[] = {this.friend.getID(), account_id + ""};
				cursor = builder.query(db, null, select, select_items, null, null, null);
				int f_id = -1;
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					if(cursor.getColumnIndex("_id") >= 0)
						f_id = cursor.getInt(cursor.getColumnIndex("_id"));
				}
				cursor.close();
				
				builder.setTables("participants");
				select = "friend_id=" + f_id;
				String[] project = {"_id"};
				cursor = builder.query(db, project, select, null, null, null, null);
				// The TreeSet drops duplicate ids, so each message is deleted once, in ascending
				// id order.
				Set<Integer> message_ids = new TreeSet<Integer>();
				
				int count = cursor.getCount();
				if(count > 0){
					for(int i=0; i < count; i++){
						cursor.moveToPosition(i);
						message_ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
					}
				}
				cursor.close();
				
				// Each id removes both its participants row and the messages row that shares the
				// same _id.
				for(int id: message_ids){
					select = "_id=" + id;
					db.delete("participants", select, null);
					db.delete("messages", select, null);
				}
				ddb.close();
				Toast.makeText(getSherlockActivity(), "History cleared", Toast.LENGTH_LONG).show();
	    		// The visible list is emptied only after the stored rows are gone.
	    		getSherlockActivity().runOnUiThread(clearView); 
				result = true;  
				break;
			case R.id.menu_insert_smiley:
				showSmileyDialog();
				result = true;
				break;
			case R.id.menu_block_contact:
				// Flips the blocked flag; the toast shows the resulting value, true or false.
				this.friend.toggleBlocked();
				Toast.makeText(getSherlockActivity().getApplication(), "Block status set to " + this.friend.isBlocked(), Toast.LENGTH_SHORT).show();
				result = true;  
				break;
			default:
				result = super.onOptionsItemSelected(item);
			}
			return result;  
	}

	
	/**
	 * Pops up a menu of smileys, and appends the selected smiley text to the message field.
	 */
	private void showSmileyDialog() {
	    // The dialog is built on the first call and reused on every later call.
	    if (mSmileyDialog == null) {
	        // The icon, name and text arrays are read in parallel, so index i of each describes
	        // one smiley.
	        int[] icons = SmileyParser.DEFAULT_SMILEY_RES_IDS;
	        String[] names = getResources().getStringArray(R.array.default_smiley_names);
	        String[] texts = getResources().getStringArray(R.array.default_smiley_texts);
	        
	        final int N = names.length;
	
	        List<Map<String, ?>> entries = new ArrayList<Map<String, ?>>();
	        for (int i = 0; i < N; i++) {
	            // We might have different ASCII for the same icon, skip it if
	            // the icon is already there.
	            boolean added = false;
	            for (int j = 0; j < i; j++) {
	                if (icons[i] == icons[j]) {
	                    added = true;
	                    break;
	                }
	            }
	            // For example, if icons 3 and 5 are the same, entry 5 is skipped and only the
	            // first name and text for that icon are offered.
	            if (!added) {
	                HashMap<String, Object> entry = new HashMap<String, Object>();
	                entry.put("icon", icons[i]);
	                entry.put("name", names[i]);
	                entry.put("text", texts[i]);
	
	                entries.add(entry);
	            }
	        }
	
	        final SimpleAdapter a = new SimpleAdapter(
	                getSherlockActivity(),
	                entries,
	                R.layout.smiley_menu_item, 
	                new String[] {"icon", "name", "text"},
	                new int[] {R.id.smiley_icon, R.id.smiley_name, R.id.smiley_text});
	        // Image views get the drawable for the integer resource id; returning false for other
	        // views leaves them to SimpleAdapter's default text binding.
	        SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
	            @Override
	            public boolean setViewValue(View view, Object data, String textRepresentation) {
	                if (view instanceof ImageView) {
	                    Drawable img = getResources().getDrawable((Integer)data);
	                    ((ImageView)view).setImageDrawable(img);
	                    return true;
	                }
	                return false;
	            }
	        };
	        a.setViewBinder(viewBinder);
	
	        AlertDialog.Builder b = new AlertDialog.Builder(getSherlockActivity());
	        
	        b.setTitle(getString(R.string.menu_insert_smiley));
	        
	        b.setCancelable(true);
	        b.setAdapter(a, new DialogInterface.OnClickListener() {
	            @Override
	            public final void onClick(DialogInterface dialog, int which) {
	                // The clicked position indexes the entries list directly, so the map's text
	                // value is that smiley's source text.
	                HashMap<String, Object> item = (HashMap<String, Object>) a.getItem(which);
	
	                // The smiley text is appended at the end of the field, not inserted at the
	                // cursor.
	                messageField.append((String)item.get("text"));
	                
	                dialog.dismiss();
	            }
	        });
	        
	        mSmileyDialog = b.create();
	    }
	    
	    mSmileyDialog.show();
	}
	
    /**
     * Holds the cached smiley dialog, which is null until showSmileyDialog first runs.
     */
    private AlertDialog mSmileyDialog;
}

/*
 * Holds app-wide state: the chosen theme, the signed-in accounts, the active and current friends,
 * the foreground activity and chat fragment, and a database helper. onCreate reads the theme
 * preference and applies it, starts MessengerService, and creates the account set and database, so
 * code that reads them must run after it. fireNewMessage takes a chat message, writes it to the
 * messages table, links it to a friend row through participants, and may post a notification. If
 * the open chat shows the same friend, it also refreshes that chat. The fire methods reach the
 * screens through the activity and fragment recorded by the setters, and logout resets most of
 * this state.
 */
package com.calbetor.dodo;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA reads this annotation when ACRA.init runs in onCreate.
 */
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class MyApplication extends Application {
	
	public static final int THEME_TRON = R.style.TronTheme;
	public static final int THEME_STYLED = R.style.StyledTheme;
	
	/**
	 * Preference values that setDodoTheme matches case-insensitively; the two minimal variants map
	 * straight to their style resources.
	 */
	public static final String THEME_VALUE_TRON = "TronTheme";
	public static final String THEME_VALUE_STYLED = "StyledTheme";
	public static final String THEME_VALUE_TRON_MINIMAL = "TronTheme.Minimal";
	public static final String THEME_VALUE_STYLED_MINIMAL = "StyledTheme.Minimal";
	
	private String greetingString;
	
	public String getGreetingString() {
		return greetingString;
	}

	public void setGreetingString(String greetingString) {
		this.greetingString = greetingString;
	}
	
	@Override
	public void onCreate() {
		// Initialised first so that a crash in the rest of onCreate is also reported.
		ACRA.init(this);
		
		//Get the preferred theme and set it before creating the application
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Both the key and the fallback come from string resources, so an unset preference uses
		// the resource default theme.
		String themeName = prefs.getString(getResources().getString(R.string.preferences_appearance_theme_key), 
				getResources().getString(R.string.preferences_appearance_theme_default));
		setDodoTheme(themeName);
		setTheme(theme);
		
		super.onCreate();
		
		Intent local_service = new Intent(this, MessengerService.class);
		// Starting a service that is already running only delivers another start command, so this
		// does not create a second instance.
		startService(local_service);
		// accounts and database are only created here, so their getters return null before
		// onCreate has run.
		accounts = new HashSet<Account>();
		database = new DodoDatabase(getBaseContext());
	}
	
	
	/**
	 * Style resource id used for the application and, through setActivityTheme, for each activity;
	 * it stays 0 until setDodoTheme matches a name.
	 */
	private int theme;
	
	public int getDodoTheme() {
		return theme;
	}
	
	/**
	 * Example: "trontheme.minimal" selects R.style.TronTheme_Minimal. A name matching none of the
	 * four keeps the previous id and applies it again.
	 */
	public void setDodoTheme(String themeName) {
		if(THEME_VALUE_TRON.equalsIgnoreCase(themeName)) {
			theme = THEME_TRON;
		} else if(THEME_VALUE_STYLED.equalsIgnoreCase(themeName)) {
			theme = THEME_STYLED;
		} else if(THEME_VALUE_TRON_MINIMAL.equalsIgnoreCase(themeName)) {
			theme = R.style.TronTheme_Minimal;
		} else if(THEME_VALUE_STYLED_MINIMAL.equalsIgnoreCase(themeName)) {
			theme = R.style.StyledTheme_Minimal;
		}
		
		setTheme(theme);
	}
	
	private DodoDatabase database;
	
	public DodoDatabase getDatabase() {
		return database;
	}
	
	private Set<Account> accounts;
	private Activity currentActivity;
	private ChatFragment currentFragment;
	/**
	 * Friends with an open chat, in insertion order, written to preferences after each change;
	 * adding the same friend twice stores it twice.
	 */
	private ArrayList<Friend> activeFriends = new ArrayList<Friend>();
	private Friend currentFriend;
	private Account currentAccount;
	private static final String KEY_ACTIVE_FRIENDS = "active_friends_list";
	/**
	 * Keys in the default shared preferences; each read gives its own default: notifications on,
	 * and sound, vibrate, LED and Roboto font off.
	 */
	private static final String KEY_ENABLE_NOTIFICATIONS = "enable-notifications";
	private static final String KEY_NOTIFICATION_SOUND = "notification-sound";
	private static final String KEY_NOTIFICATION_RINGTONE = "notification-ringtone";
	private static final String KEY_NOTIFICATION_VIBRATE = "notification-vibrate";
	private static final String KEY_NOTIFICATION_LED = "notification-led";
	private static final String KEY_USE_ROBOTO_FONT = "use-roboto-font";
	
	public Set<Account> getAccounts() {
		return accounts;
	}
	
	public void setAccounts(Set<Account> accounts) {
		this.accounts = accounts;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public ChatFragment getCurrentFragment() {
		return currentFragment;
	}

	public void setCurrentFragment(ChatFragment currentFragment) {
		this.currentFragment = currentFragment;
	}

	public ArrayList<Friend> getActiveFriends() {
		return activeFriends;
	}
	
	/**
	 * Appends the friend to activeFriends, then writes the whole list.
	 */
	public void setActiveFriend(Friend currentFriend) {
		activeFriends.add(currentFriend);
		saveActiveFriends();
	}
	
	public void removeActiveFriend(Friend currentFriend) {
		activeFriends.remove(currentFriend);
		saveActiveFriends();
	}
	
	/**
	 * The list is stored as one string produced by ObjectSerializer under KEY_ACTIVE_FRIENDS.
	 */
	protected void saveActiveFriends() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	SharedPreferences.Editor editor = prefs.edit();
    	try {
			editor.putString(KEY_ACTIVE_FRIENDS, ObjectSerializer.serialize(activeFriends));
		} catch (IOException e) {
			e.printStackTrace();
		}
    	// commit writes synchronously, and it still runs when serialization threw, leaving the
    	// stored value unchanged.
    	editor.commit();
	}
	
	public void loadActiveFriends() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	try {
			// The fallback is a serialized empty list, so deserialize gets input in its own format
			// when nothing is stored; on IOException the in-memory list is kept.
			activeFriends = (ArrayList<Friend>) ObjectSerializer.deserialize(prefs.getString(KEY_ACTIVE_FRIENDS, ObjectSerializer.serialize(new ArrayList<Friend>())));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Friend getCurrentFriend() {
		return currentFriend;
	}

	public void setCurrentFriend(Friend currentFriend) {
		this.currentFriend = currentFriend;
	}

	public Account getCurrentAccount() {
		return currentAccount;
	}

	public void setCurrentAccount(Account currentAccount) {
		this.currentAccount = currentAccount;
	}

	/**
	 * Forwards only when the foreground activity is a Dodo; otherwise nothing happens.
	 */
	public void fireFriendsUpdated() {
		if(currentActivity instanceof Dodo) {
			((Dodo) currentActivity).fireFriendsUpdated();
		}
	}
	
	
	public void fireNewMessage(ChatMessage message) {
		//Notification code
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		// Notification id returned by sendnotification, 0 when no notification was posted.
		int sent_message = 0;
		
		// Captured before the incoming branch replaces currentFriend, so the final check compares
		// against the friend being viewed when the message arrived.
		Friend prevFriend = getCurrentFriend();
		// A separate helper from the database field, closed before the UI update at the end.
		DodoDatabase ddb = new DodoDatabase(getBaseContext());
		SQLiteDatabase db = ddb.getWritableDatabase();
		ContentValues newValues = new ContentValues();
		
		//Get account_id
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("accounts");
		String select = "username=?";
		Cursor c = builder.query(
			    db, 
			    new String[] {"_id"}, 
			    select, 
			    new String[] {message.getFriend().getAccount().getUsername()}, 
			    null, 
			    null, 
			    null
		);
		
		// Stays -1 when no account row has the username, and -1 is then stored and used in the
		// friends lookup.
		int account_id = -1;
		
		if(c.getCount() > 0) {
			c.moveToFirst();
			if(c.getColumnIndex("_id") >= 0) {
				account_id = c.getInt(c.getColumnIndex("_id"));
			}
		}
		c.close();
		
		//Prepare to add message to database
		newValues.put("message", message.getMessage());
		newValues.put("account_id", account_id);
		// Local device time as text, with hours on a 24-hour clock.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss"); 

		Date date = new Date();
		newValues.put("timestamp", dateFormat.format(date));
		 
		//Add friend to message
		newValues.put("sender_id", message.getFriend().getAccount().getUsername());
	
		// For a received message the sender becomes the current friend and is marked active, a
		// notification is tried, and sender_id changes from the account username to the friend's
		// email. A sent message keeps the username.
		if(!message.getFromSelf()) {
			//Set friend to in chat and currently viewed
			setCurrentFriend(message.getFriend());
			currentFriend.setActive(true);
			sent_message = sendnotification(mNotificationManager, message.getFriend(), message.getMessage());
			newValues.put("sender_id", message.getFriend().getEmail());
		}
		
		//Insert new message into database
		long message_id = db.insert("messages",null, newValues);
		
		//Get list of friends connected to message
		SQLiteQueryBuilder builder1 = new SQLiteQueryBuilder();
		builder1.setTables("friends");
		select = "friend_id=? AND account_id=?";
		// account_id is turned into text because selection arguments are strings, so -1 is matched
		// as "-1".
		String[] select_items = new String[] {message.getFriend().getID(), account_id+""};
		c = builder1.query(
			    db, 
			    null, 
			    select, 
			    select_items, 
			    null, 
			    null, 
			    null
		);
		
		// Only the first matching friends row is linked.
		if(c.getCount() > 0) {
			c.moveToFirst();
			if(c.getColumnIndex("_id") >= 0) {
				int f_id = c.getInt(c.getColumnIndex("_id"));
				//Add friend to chat
			    ContentValues newValues1 = new ContentValues();
				// The participants row reuses the new message's row id as its _id, which ties the
				// message to the friend; db.insert returns -1 if that message insert failed.
				newValues1.put("_id", message_id);
				newValues1.put("friend_id", f_id);
				db.insert("participants",null, newValues1);
			}
		}
		c.close();
		
		ddb.close();
		 
		//Display the new message in realtime if chat is open and is in focus. Cancel notification.
		if(currentActivity instanceof Chat && message.getFriend().equals(prevFriend)) {
			// Only runs when a Chat is in front and the sender equals the friend captured before
			// this message changed currentFriend.
			mNotificationManager.cancel(sent_message);
			currentFragment.fireChatUpdated();
		}
	}
	
	/**
	 * Returns the id of the posted notification, or 0 when the enable-notifications preference is
	 * off. Every post uses id 1, so a new message replaces the previous notification rather than
	 * adding another.
	 */
	protected int sendnotification(NotificationManager mNotificationManager, Friend contact, String message) {
		//Check to see if notifications are on
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean notifications_on = prefs.getBoolean(KEY_ENABLE_NOTIFICATIONS, true);
		if(notifications_on) {
			CharSequence tickerText = message;
			long when = System.currentTimeMillis();
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setAutoCancel(true);
			builder.setTicker(tickerText);
			builder.setContentText(tickerText);
			builder.setContentTitle(contact.getName());
			builder.setSmallIcon(R.drawable.notification);
			
			Resources res = getResources();
			// The avatar, when loaded, is scaled to the platform's large-icon size without filtering.
			if(contact.getAvatar() != null)
			builder.setLargeIcon(
	        		Bitmap.createScaledBitmap(
	        				contact.getAvatar(), 
	        				res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
	        		        res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
	        		        false
	        		)
			);
			
			builder.setWhen(when);
			
			boolean sound_on = prefs.getBoolean(KEY_NOTIFICATION_SOUND, false);
			if(sound_on) {
				// Uses the stored ringtone URI string, or the system default notification sound
				// when none is stored.
				String ringtone = prefs.getString(KEY_NOTIFICATION_RINGTONE, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
				builder.setSound(Uri.parse(ringtone));
			}
			
			boolean vibrate_on = prefs.getBoolean(KEY_NOTIFICATION_VIBRATE, false);
			if(vibrate_on) {
				// Only vibration comes from the system defaults; the sound and lights set here are
				// kept.
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			}
			
			boolean led_on = prefs.getBoolean(KEY_NOTIFICATION_LED, false);
			if(led_on) {
				// The LED is on for 300 ms and off for 1000 ms, repeating.
				builder.setLights(0xFFFF6600, 300, 1000);
			}
			
			Intent notificationIntent = new Intent(this, Chat.class);
			// Tapping opens the Chat activity with no extras, and auto-cancel then removes the
			// notification.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			
			builder.setContentIntent(contentIntent);
			Notification notification = builder.getNotification();
	
			mNotificationManager.notify(1, notification);
			return 1;
		}
		
		return 0;
	}

	/**
	 * Returns false when there is no active network; a network that is still connecting counts as
	 * connected.
	 */
	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) 
			      getSystemService(Context.CONNECTIVITY_SERVICE);

		return (cm.getActiveNetworkInfo() == null ? 
				false : 
		        cm.getActiveNetworkInfo().isConnectedOrConnecting());
	}

	/**
	 * Loads the font at the asset path only when the Roboto preference is on; otherwise the view
	 * keeps its current typeface.
	 */
	public void setFont(TextView name, String path) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean roboto_font_on = prefs.getBoolean(KEY_USE_ROBOTO_FONT, false);
		if(roboto_font_on) {
			Typeface font = Typeface.createFromAsset(getAssets(), path);
			name.setTypeface(font);
		}
	}
	
	/**
	 * Applies the app-wide style id; an activity needs this before it inflates views for the theme
	 * to apply.
	 */
	public void setActivityTheme(Context c) {
		c.setTheme(theme);
	}
	
	/**
	 * Applies the app theme first, then resolves the dialog_theme attribute from it and lays that
	 * style on top, with its values overriding the base.
	 */
	public void setDialogActivityTheme(Context c) {
		setActivityTheme(c);
		TypedValue dialogType = new TypedValue();
		c.getTheme().resolveAttribute(R.attr.dialog_theme, dialogType, true);
		c.getTheme().applyStyle(dialogType.resourceId, true);
	}

	private Dodo dodoActivity;
	
	public Dodo getDodoActivity() {
		return dodoActivity;
	}

	public void setDodoActivity(Dodo dodoActivity) {
		this.dodoActivity = dodoActivity;
	}

	/**
	 * Does not wait for the background logouts. Afterwards getAccounts returns the same set
	 * object, now empty, and currentActivity, theme and database are left unchanged.
	 */
	public void logout() {
		//Log out in a background thread, of the accounts held before the list is cleaned up
		final Account[] signedIn = accounts.toArray(new Account[accounts.size()]);
		Thread background = new Thread(){
			public void run(){
		        //Log out of every account
				for(Account account : signedIn) {
					account.logout();
				}
		    }
		};
		background.start();
		
		//Clean up lists
		accounts.clear();
		activeFriends.clear();
		
		//Tear down everything else
		currentFriend = null;
		currentAccount = null;
		dodoActivity = null;
		currentFragment = null;
	}
}

package com.calbetor.dodo;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * The representation of an IM account<br />
 * This class is abstract and must be extended<br />
 * Accounts are meant to be able to be logged in and receive / take messages
 */
public abstract class Account {

	/**
	 * Presence of the current user; it starts as Offline in the constructor.
	 */
	public static enum PresenceType{Available,Away,Busy,Offline}
	public static enum AccountType{GTalk, Facebook, AIM, MSN, Yahoo, XMPP}
	
	/** The presence of the current user for this account */
	protected PresenceType presence;
	/** The status message of the current user for this account */
	protected String status;
	
	/** The username of the current account */
	protected String username;
	/** The password of the current account */
	protected String password;
	/** The user's friend list */
	protected Map<String, Friend> friends=null;
	/** The application this account belongs to */
	private MyApplication application;
	/** The current user's Avatar */
	private Bitmap avatar;
	/** Connection object that stores the state of 
	 * the connection. */
	protected org.jivesoftware.smack.Connection connection;
	/** Name of the server to connect to and port */
	protected String server, ServerName;
	/**
	 * The port is used with server. The name in ServerName may differ from that host.
	 */
	protected int port;
	protected AccountType accountType;
	/**
	 * Starts with an empty friend map and Offline presence. Every other field stays null or zero
	 * until set.
	 */
	public Account(){
		 friends = new HashMap<String, Friend>();
		 presence = PresenceType.Offline;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Map<String, Friend> getFriends() {
		return friends;
	}

	/**
	 * The given map is used as-is, so later changes the caller makes to it show up here.
	 */
	public void setFriends(Map<String, Friend> friends) {
		this.friends = friends;
	}


	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}



	public MyApplication getApplication() {
		return application;
	}
	
	public void setApplication(MyApplication application) {
		this.application = application;
	}


	public Bitmap getAvatar() {
		return avatar;
	}


	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}


	public PresenceType getPresence() {
		return presence;
	}


	public void setPresence(PresenceType presence) {
		this.presence = presence;
	}


	//method to fire the friends updated event
	public void fireFriendsUpdated(){
		// setApplication must have been called first, or this throws NullPointerException.
		getApplication().fireFriendsUpdated();
	}
	
	//method to fire a new message received event
	public void messageReceived(ChatMessage message){
		getApplication().fireNewMessage(message);
	}

	/**
	 * Protocol-specific operations that each concrete account must supply.
	 */
	abstract boolean testConnection();
	abstract boolean login();
	abstract void logout();
	abstract void setPresence(PresenceType presence, String status);
	abstract void setNewAvatar(Bitmap avatar);
	abstract boolean sendMessage(ChatMessage message);
	abstract void updateFriends();
	abstract void updateFriendName(String userName, String nick);
	
	/**
	 * Throws IllegalArgumentException when the lower-cased username is already a key in friends.
	 * The new friend is stored under the lower-cased username, with email and name set to the
	 * username as given and presence Offline.
	 */
	boolean addContact(String username) throws IllegalArgumentException
	{
		if (this.friends.containsKey(username.toLowerCase()))
     		throw new IllegalArgumentException("A contact already exists with this username");
		// This needs an application to be set, because its base context is used for the Friend.
		Friend f=new Friend(getApplication().getBaseContext()); //TODO: Fix this to take the right context 
		f.setAccount(this);
		f.setEmail(username);
		f.setID(username);
		f.setName(username);
		f.setPresence(Friend.PresenceType.Offline);
		this.friends.put(username.toLowerCase(), f);
		DodoDatabase ddb = new DodoDatabase(getApplication().getBaseContext());
		ddb.getWritableDatabase().execSQL("INSERT INTO friends (friend_id, account_id, fiend_name) SELECT ?, _id, ? FROM accounts WHERE username=?",
				new Object[] {username, username, this.username});
		ddb.close();
		// Listeners are notified only after the map already holds the new friend.
		fireFriendsUpdated();
		return true;
	}
	
	/**
	 * Removes the friend's entry from the local map only, and always returns true.
	 */
	boolean removeFriend(Friend f)
	{
		friends.values().remove(f);
		return true;
	}


	public AccountType getAccountType() {
		return accountType;
	}


	public void setAccountType(AccountType accountType) {
		this.accountType = accountType;
	}


	public org.jivesoftware.smack.Connection getConnection() {
		return connection;
	}

	public void setServer(String s){
		server=s;
	}
	
	public void setServerPort(int p){
		port=p;
	}
	
	public void setServerName(String s){
		ServerName=s;
	}
}

package com.calbetor.dodo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;

import com.calbetor.dodo.ContentDescriptor.Accounts;
import com.calbetor.dodo.ContentDescriptor.Friends;
import com.calbetor.dodo.ContentDescriptor.Messages;
import com.calbetor.dodo.ContentDescriptor.Participants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class contains all the details of a user's friend, including presence
 * info, contact details and chat messages
 * 
 */
public class Friend implements Comparable {

	/**
	 * Enumeration describing the presence of the friend
	 * 
	 */
	public enum PresenceType {
		Available, Away, Busy, Offline;
	}

	private String name;
	private String status;
	private String email;
	private Bitmap avatar;
	private String id;
	private Account account;
	private boolean active = false;
	private PresenceType presence;
	/**
	 * LinkedHashSet keeps insertion order and drops messages that ChatMessage's equals/hashCode
	 * treat as equal.
	 */
	private Set<ChatMessage> messages;
	private boolean blocked = false;
	/**
	 * Null when built with Friend(). setActive(true) passes this to getMessagesFromDb.
	 */
	private Context context;

	public Friend() {
		messages = new LinkedHashSet<ChatMessage>();
	}

	public Friend(Context c) {
		context = c;
		messages = new LinkedHashSet<ChatMessage>();
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void changeName(String name) {
		// Needs account to be set. The store is keyed by the old email before the in-memory name
		// changes.
		account.updateFriendName(this.email, name);
		setName(name);
	}

	/**
	 * get the presence of this friend
	 */
	public PresenceType getPresence() {
		return this.presence;
	}

	/**
	 * set the presence of this friend
	 * 
	 * @param presence
	 */
	public void setPresence(PresenceType presence) {
		this.presence = presence;
	}

	/**
	 * get the status of this friend
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * set the status of this friend
	 * 
	 * @param status
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * get the email address of this friend
	 */
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * get this friend's avatar
	 */
	public Bitmap getAvatar() {
		return avatar;
	}

	/**
	 * set this friend's avatar
	 * 
	 * @param bitmap
	 */
	public void setAvatar(Bitmap bitmap) {
		avatar = bitmap;
	}

	/**
	 * Get the ID of this friend
	 */
	public String getID() {
		return id;
	}

	/**
	 * Set the ID for this friend
	 * 
	 * @param id
	 */
	public void setID(String id) {
		this.id = id;
	}

	/**
	 * add a new message that has been received from the friend
	 * 
	 * @param message
	 */
	public void addMessage(ChatMessage message) {
		messages.add(message);
		// Needs account to be set. It marks the friend active without setActive, so the
		// application is not notified and no history is loaded.
		account.messageReceived(message);
		active = true;
	}

	public Set<ChatMessage> getMessages() {
		return messages;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	@Override
	public int compareTo(Object another) {
		// The order is active friends first, then inactive non-offline friends, then offline ones,
		// with ties broken by name. Away and Busy rank the same as Available. Example: active
		// "Zed" comes before inactive Available "Amy", and Available "Bob" comes before Offline
		// "Al". Name must be non-null, and presence too when both friends are inactive.
		int val = -1;
		Friend f = (Friend) another;
		if (this.active) {
			if (f.active) {
				// both are active, therefore compare by name
				val = this.name.compareTo(f.name);
			} else {
				// the other is inactive, so this one comes first
				val = -1;
			}
		} else {
			// this is inactive
			if (f.active) {
				val = 1;
			} else {
				// check for availability
				if (this.presence.equals(PresenceType.Offline)
						&& !f.presence.equals(PresenceType.Offline)) {
					// this is offline whereas the other is not, so that one
					// comes first
					val = 1;
				} else {
					// either both have same status, or this one comes first
					if (!this.presence.equals(PresenceType.Offline)
							&& f.presence.equals(PresenceType.Offline)) {
						val = -1;
					} else {
						// they have the same status, so compare names
						val = this.name.compareTo(f.name);
					}
				}
			}
		}
		return val;
	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * set this friend as being active
	 * 
	 * @param active
	 */
	public void setActive(boolean active) {
		// Side effects run only on an actual change.
		if (this.active != active) {
			if (active) {
				this.account.getApplication().setActiveFriend(this);
				// getMessagesFromDb adds into this same set and returns it, so stored messages are
				// merged with the ones already held.
				messages = getMessagesFromDb(context);
			} else {
				this.account.getApplication().removeActiveFriend(this);
			}
		}
		this.active = active;
	}

	/**
	 * get the active status of this friend
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Set the blocked status of the friend
	 * 
	 * @param blocked
	 */
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	/**
	 * get the blocked status of the friend
	 */
	public boolean isBlocked() {
		return this.blocked;
	}

	/**
	 * toggle the blocked status of the friend
	 * 
	 * @return - the new blocked status
	 */
	public boolean toggleBlocked() {
		// The assignment expression yields the new value.
		return this.blocked = !this.blocked;
	}

	/**
	 * Clear the history of a conversation with this friend
	 */
	public void clearHistory() {
		// Only the in-memory set is cleared. Stored rows return on the next setActive(true).
		this.messages.clear();
	}

	/**
	 * Runs three lookups: the account _id by username, then the friends._id by (friend_id,
	 * account_id), then messages joined through participants. A lookup that finds nothing leaves
	 * 0, which no AUTOINCREMENT id uses, so no messages are returned.
	 */
	public Set<ChatMessage> getMessagesFromDb(Context context) {
		DodoDatabase ddb = new DodoDatabase(context);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		SQLiteDatabase db = ddb.getReadableDatabase();

		// get the account id
		builder.setTables(Accounts.NAME);
		String select = Accounts.Cols.USERNAME + "=?";
		Cursor c = builder.query(db, new String[] { Accounts.Cols.ID }, select,
				new String[] { this.getAccount().getUsername() }, null, null, null);
		int r = c.getCount();
		int account_id = 0;
		if (r > 0) {
			c.moveToFirst();
			if (c.getColumnIndex(Accounts.Cols.ID) >= 0)
				account_id = c.getInt(c.getColumnIndex(Accounts.Cols.ID));
		}
		c.close();

		// query the friends table
		builder.setTables(Friends.NAME);
		select = Friends.Cols.FRIEND + "=? AND " + Friends.Cols.ACCOUNT + "=?";
		// Arguments are strings; the INTEGER affinity of account_id makes '3' compare equal to 3.
		String[] select_items = { this.id, account_id + "" };
		c = builder.query(db, null, select, select_items, null, null, null);
		r = c.getCount();
		int f_id = 0;
		if (r > 0) {
			c.moveToFirst();
			if (c.getColumnIndex(Friends.Cols.ID) >= 0)
				f_id = c.getInt(c.getColumnIndex(Friends.Cols.ID));
		}
		c.close();

		// get the messages table
		String tables = Messages.NAME
				+ " LEFT JOIN "
				+ Participants.NAME
				+ " ON ("
				+ Messages.NAME
				+ "."
				+ Messages.Cols.ID
				+ " = "
				+ Participants.NAME
				+ "."
				+ Participants.Cols.ID
				+ " )";

		builder = new SQLiteQueryBuilder();
		builder.setTables(tables);
		// Unqualified friend_id refers to participants, the only joined table with that column.
		String selection = Participants.Cols.FRIEND + "='" + f_id + "'";
		c = builder.query(db, null, selection, null, null, null, null);

		int numMessages = c.getCount();
		if (numMessages > 0) {
			for (int i = 0; i < numMessages; i++) {

				c.moveToPosition(i);

				String sender = c.getString(c
						.getColumnIndex(Messages.Cols.SENDER));
				String message = c.getString(c
						.getColumnIndex(Messages.Cols.MESSAGE));
				String time = c.getString(c.getColumnIndex(Messages.Cols.TIME));

				ChatMessage m = new ChatMessage();
				// Times must be stored as "yyyy-MM-dd HH:mm:ss". A message whose time fails to
				// parse is still added, without a date.
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				try {
					m.setDate(dateFormat.parse(time));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				m.setFriend(this);
				m.setMessage(message);
				// Rows sent by this account's own username are marked as from self.
				if (sender.equals(this.getAccount().getUsername()))
					m.setFromSelf();
				messages.add(m);
			}

		}

		c.close();
		db.close();
		ddb.close();
		return messages;
	}

}

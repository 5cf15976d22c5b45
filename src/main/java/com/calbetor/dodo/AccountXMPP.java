/*
 * Implements an XMPP account with Smack: login connects, signs in, announces presence and copies
 * the roster into the shared friends map and the friends table. It then loads the user's avatar on
 * a background thread and attaches a listener that hands each incoming message body to the
 * matching Friend. The connection and roster set by login are used by the later methods, so they
 * expect login to have run first; testConnection also replaces the connection. Friends are keyed
 * by the lowercased address, so lookups from messages, updateFriends and addContact match whatever
 * the case.
 */
package com.calbetor.dodo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Date;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;

public class AccountXMPP extends Account
{
	/**
	 * Set in login and read by removeFriend, updateFriends and updateFriendName; it stays null
	 * until a login reaches getRoster.
	 */
	public Roster roster;
	
	@Override
	public boolean login()
	{
		// The settings are built fresh on each call, so every login gets a new XMPPConnection
		// object.
		ConnectionConfiguration config = new ConnectionConfiguration(
				server, port, ServerName);
		
		if(accountType == AccountType.MSN){
			// For MSN accounts the custom mechanism is registered and marked supported before
			// connect, so the SASL exchange can offer it; other accounts use the standard
			// mechanisms.
			SASLAuthentication.registerSASLMechanism("X-MESSENGER-OAUTH2", XMessengerOAuth2.class);
			SASLAuthentication.supportSASLMechanism("X-MESSENGER-OAUTH2");
		}
		else{
			config.setSASLAuthenticationEnabled(true);
		}
		config.setCompressionEnabled(false);
		config.setSASLAuthenticationEnabled(true);
		
		config.setRosterLoadedAtLogin(true);

		connection = new XMPPConnection(config);

		try
		{
			connection.connect();
			
			// A random 20-character resource is used, so each login appears as a separate resource
			// of the same account.
			connection.login(username,
					password, StringUtils.randomString(20));
			Presence p = new Presence(Presence.Type.available);
			// The priority goes out with this first presence; setPresence later sends priority 0.
			p.setPriority(24);

			p.setMode(Presence.Mode.available);
			connection.sendPacket(p);
			
			
			roster = connection.getRoster();
			
			roster.addRosterListener(new MyRosterListener(this));
			
			
			// Each roster entry becomes a Friend whose id and email are the bare address, and
			// whose name falls back to that address when the roster gives no name.
			Collection<RosterEntry> entries = roster.getEntries();
			for(RosterEntry entry: entries)
			{
				Friend f = new Friend(getApplication().getBaseContext());
				f.setAccount(this);
				f.setID(entry.getUser());
				if(entry.getName() != null){
					f.setName(entry.getName());
				}
				else{
					f.setName(entry.getUser());
				}
				f.setEmail(entry.getUser());
				
				
				
				if(roster.getPresence(entry.getUser()).getStatus() != null){  //Fixes null pointer
					f.setStatus(roster.getPresence(entry.getUser()).getStatus());
				}
				else{
					f.setStatus("");
				}
				
				try{
				
					// Presence maps as follows: type available with mode available or chat gives
					// Available, away or xa gives Away, dnd gives Busy, and no mode gives
					// Available; any other type gives Offline. If getPresence or getType throws,
					// the catch also yields Offline.
					if(roster.getPresence(entry.getUser()).getType().equals(Presence.Type.available)){
						if(roster.getPresence(entry.getUser()).getMode() != null){
							if(roster.getPresence(entry.getUser()).getMode().equals(Presence.Mode.available) || roster.getPresence(entry.getUser()).getMode().equals(Presence.Mode.chat)){
								f.setPresence(Friend.PresenceType.Available);
							}
							else{
								if(roster.getPresence(entry.getUser()).getMode().equals(Presence.Mode.away) || roster.getPresence(entry.getUser()).getMode().equals(Presence.Mode.xa)){
									f.setPresence(Friend.PresenceType.Away);
								}
								else{
									if(roster.getPresence(entry.getUser()).getMode().equals(Presence.Mode.dnd)){
										f.setPresence(Friend.PresenceType.Busy);
									}
								}
							}
						}
						else{ //User has no Mode
							f.setPresence(Friend.PresenceType.Available);
						}
					}
					else{
						f.setPresence(Friend.PresenceType.Offline);
					}
				}catch(Exception e){ //No presence available, treated as offline.
					f.setPresence(Friend.PresenceType.Offline);
				}
				
				friends.put(f.getEmail().toLowerCase(), f);
				DodoDatabase ddb = new DodoDatabase(getApplication().getBaseContext());
				SQLiteDatabase db = ddb.getWritableDatabase();
				ContentValues newValues = new ContentValues();
				SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
				builder.setTables("accounts");
				String select = "username=?";
				String[] account_args = {username};
				// The account row is found by username. Only when it exists is the friends table
				// checked for this (friend_id, account_id) pair, so a repeated login adds no
				// duplicate rows. The database is opened and closed once per roster entry.
				Cursor c = builder.query(db, null, select, account_args, null, null, null);
		        if(c.moveToFirst()){ //account found
		        	int id = c.getInt(c.getColumnIndex("_id"));
		        	SQLiteQueryBuilder builder1 = new SQLiteQueryBuilder();
					builder1.setTables("friends");
					String select1 = "friend_id=? and account_id=?";
					String[] select_args = {f.getEmail(), String.valueOf(id)};
					Cursor c1 = builder1.query(db, null, select1, select_args, null, null, null);
					if(c1.moveToFirst()){  //Friend already exists.
						//No Need To add them!
					}
					else //adds friend
					{
						newValues.put("friend_id", f.getEmail());
						newValues.put("account_id", id);
						newValues.put("fiend_name", f.getName());
						db.insert("friends", null, newValues);
					}
					c1.close();
		        	
		        }
		        c.close();
		        ddb.close();
				
			}
			
			fireFriendsUpdated();
			//Registers the vCard provider so avatars can be loaded.
			ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
			// The avatar loads off the login thread. Any failure, including a vCard with no avatar
			// bytes, is swallowed and leaves the avatar unchanged.
			new Thread()
			{
				@Override
				public void run()
				{
					try{
						VCard vCard = new VCard();
						vCard.load(connection);
						byte[] bytes = vCard.getAvatar();
						Bitmap avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						avatar = Util.getRoundedCornerBitmap(avatar);
						setAvatar(avatar);
					}catch(Exception e){}
				}
			}.start();
			
			
			PacketFilter filter = new PacketTypeFilter(Message.class);

			connection.createPacketCollector(filter);
			PacketListener myListener = new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					// The filter passes only Message packets, so this cast holds. Messages without
					// a body are ignored.
					Message message = (Message)packet;
					if (message.getBody() != null) 
					{
						ChatMessage m = new ChatMessage();
						String from;
						try{
							// The resource is cut after the last slash: "alice@host/phone" becomes
							// "alice@host". With no slash, lastIndexOf returns -1 and substring
							// throws, so the full sender string is used instead.
							from = packet.getFrom().substring(0, packet.getFrom().lastIndexOf("/")); //cuts off the resource part
						}
						catch(Exception e)
						{
							from = packet.getFrom();
						}
						// Messages from senders not in the friends map are dropped.
						Friend f = friends.get(from.toLowerCase());
						if (f == null)
						{
							return;
						}
						
						m.setFriend(f);  
						m.setMessage(message.getBody());
						m.setDate(new Date());
						f.addMessage(m);
						
					}

				}	
			};
			connection.addPacketListener(myListener, filter);
			
			
			// Presence becomes Available only after connect, login and listener setup all succeed.
			// An XMPPException disconnects and returns false instead.
			presence = PresenceType.Available;
			return true;
		}
		catch (XMPPException e)
		{
			e.printStackTrace();
			connection.disconnect();
			return false;
		}
	}

	@Override
	public void logout()
	{
		if (connection != null && connection.isConnected())
		{
			connection.disconnect();
		}
	}
	@Override
	public void setPresence(PresenceType presence, String status){
		Presence p;
		
		// Available, Away and Busy send type available with the mode available, away or dnd. Any
		// other value sends type unavailable. Priority is 0 in every case.
		if(presence.equals(PresenceType.Available)){
			
			p = new Presence(Presence.Type.available,status,0,Presence.Mode.available);
				
		}
		else{
			if(presence.equals(PresenceType.Away)){
				p = new Presence(Presence.Type.available, status, 0, Presence.Mode.away);
			}
			else{
				if(presence.equals(PresenceType.Busy)){
					p = new Presence(Presence.Type.available, status, 0 , Presence.Mode.dnd);
				}
				else{
					p = new Presence(Presence.Type.unavailable, status, 0, Presence.Mode.dnd);
				}
			}
		}
		connection.sendPacket(p);
		
		// Local presence and status change only after sendPacket returns.
		setPresence(presence);
		setStatus(status);
	}

	@Override
	public boolean sendMessage(ChatMessage message)  //TODO Maybe handle the fact that this method return true, even if the message is lost.
	{
		Message m = new Message();
		m.setTo(message.getFriend().getEmail());
		m.setBody(message.getMessage());
		m.setType(Message.Type.chat);
		connection.sendPacket(m);
		// Returns true once the packet is handed to sendPacket, whether or not it reaches the
		// peer.
		return true;
	}

	@Override
	public boolean addContact(String email) throws IllegalArgumentException  
	{
		// The duplicate check lowercases the address to match the map keys, so "Bob@x" and "bob@x"
		// count as the same contact.
		if(friends.containsKey(email.toLowerCase())){
			throw new IllegalArgumentException("A contact already exists with this username");
		}
		try{
			// The address is used as both the roster entry and its display name, with no groups.
			// On XMPPException the method returns false before the local list changes.
			connection.getRoster().createEntry(email, email, null);}
		catch(XMPPException e){
			return false;
			//TODO Throw a better exception.
		}
		super.addContact(email);
		return true;
	}
	@Override
	public boolean removeFriend(Friend f){
		try{
			// The entry is looked up by the friend's email. A server failure returns false and
			// keeps the friend locally.
			roster.removeEntry(roster.getEntry(f.getEmail()));}
		catch(XMPPException e){
			return false;
		}
		super.removeFriend(f);
		return true;
	}

	@Override
	public void updateFriends()
	{
		if(roster != null){
			Collection<RosterEntry> entries = roster.getEntries();
			
			for(RosterEntry entry: entries)
			{
				// Only Friends already in the map are refreshed. For an entry with no Friend, f is
				// null, so the first setter throws inside the try, and the null checks below skip
				// it.
				Friend f = friends.get(entry.getUser().toLowerCase());
				
				
				
				try{
					// The same mapping as login is used. Presence is set first, then status, then
					// name, so a failure partway marks the friend Offline and leaves the later
					// fields unchanged.
					if(roster.getPresence(entry.getUser()).getType().equals(Presence.Type.available)){
						if(roster.getPresence(entry.getUser()).getMode() != null){
							if(roster.getPresence(entry.getUser()).getMode().equals(Presence.Mode.available) || roster.getPresence(entry.getUser()).getMode().equals(Presence.Mode.chat)){
								f.setPresence(Friend.PresenceType.Available);
							}
							else{
								if(roster.getPresence(entry.getUser()).getMode().equals(Presence.Mode.away) || roster.getPresence(entry.getUser()).getMode().equals(Presence.Mode.xa)){
									f.setPresence(Friend.PresenceType.Away);
								}
								else{
									if(roster.getPresence(entry.getUser()).getMode().equals(Presence.Mode.dnd)){
										f.setPresence(Friend.PresenceType.Busy);
									}
								}
							}
						}
						else{ //User has no Mode
							f.setPresence(Friend.PresenceType.Available);
						}
					}
					else{
						f.setPresence(Friend.PresenceType.Offline);
					}
					if(roster.getPresence(entry.getUser()).getStatus() != null){  //Fixes null pointer
						f.setStatus(roster.getPresence(entry.getUser()).getStatus());
					}
					else{
						f.setStatus("");
					}
					if(entry.getName() != null){
						f.setName(entry.getName());
					}
					else{
						f.setName(entry.getUser());
					}
				}catch(Exception e){
					if(f != null){
						f.setPresence(Friend.PresenceType.Offline);
					}
				}
				if(f != null){
					friends.put(f.getEmail().toLowerCase(), f);
				}
			}
		}	
	}

	@Override
	public void updateFriendName(String friend, String name) 
	{
		// This renames the roster entry by address; it needs the roster from login and an existing
		// entry.
		roster.getEntry(friend).setName(name);
	}

	/**
	 * Connects and logs in without a resource, presence or roster setup. This replaces connection
	 * and leaves it connected when the login succeeds.
	 */
	@Override
	boolean testConnection() {
		ConnectionConfiguration config = new ConnectionConfiguration(
				server, port, ServerName);
		config.setCompressionEnabled(false);
		config.setSASLAuthenticationEnabled(true);
		connection = new XMPPConnection(config);
		try
		{
			connection.connect();
			
			connection.login(username,
					password);
			
			return true;
		}
		catch (XMPPException e)
		{
			e.printStackTrace();
			connection.disconnect();
			return false;
		}	
	}
	@Override
	public void setNewAvatar(Bitmap avatar)
	{
		// The rounded copy is what stays set locally. The server receives the original bitmap as
		// PNG.
		super.setAvatar(avatar);
		super.setAvatar(Util.getRoundedCornerBitmap(avatar));
		VCard me = new VCard();	
		try
		{
			// The current vCard is loaded first so its other fields are kept when it is saved with
			// the new avatar.
			me.load(connection);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			avatar.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			me.setAvatar(byteArray);
			// The save takes a new id, so the load's reply can't be taken for the save's.
			me.setPacketID(Packet.nextID());
			me.save(connection);
		}
		catch(XMPPException e)
		{
			e.printStackTrace();
		}
	}
}

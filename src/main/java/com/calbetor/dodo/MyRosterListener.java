/*
 * Tracks presence changes on one account's roster. Each XMPP presence is mapped to a presence type
 * and status on the matching friend, and the account is then told that its friends changed; roster
 * entries that are added, deleted or updated are ignored.
 */
package com.calbetor.dodo;

import java.util.Collection;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class MyRosterListener implements RosterListener {

	Account account;
	
	public MyRosterListener(Account account) {
		this.account = account;
	}
	
	@Override
	public void entriesAdded(Collection<String> addresses) {
		
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
		
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
		
	}

	@Override
	public void presenceChanged(Presence presence) {
		String from;
		try {
			// Strips the resource after the last slash, so "user/phone" becomes "user". With no
			// slash, lastIndexOf gives -1, substring throws, and the full address is kept.
			from = presence.getFrom().substring(0, presence.getFrom().lastIndexOf("/"));
		} catch(Exception e) {
			from = presence.getFrom();
		}	
		
		// unavailable maps to Offline. Available with no mode, available or chat maps to Available,
		// away and xa to Away, and dnd to Busy.
		if(!presence.isAvailable()) {
			
			// Friends are looked up by bare address in the account's friends map.
			account.getFriends().get(from).setPresence(Friend.PresenceType.Offline);
		} else if(presence.getMode() == null || presence.getMode().equals(Presence.Mode.available) ||
		   presence.getMode().equals(Presence.Mode.chat)) {
			
			account.getFriends().get(from).setPresence(Friend.PresenceType.Available);
		} else  if(presence.getMode().equals(Presence.Mode.away) ||
				   presence.getMode().equals(Presence.Mode.xa)) {
			
			account.getFriends().get(from).setPresence(Friend.PresenceType.Away);
		} else  if(presence.getMode().equals(Presence.Mode.dnd)) {
			
			account.getFriends().get(from).setPresence(Friend.PresenceType.Busy);
		}

		// The status text is set for every presence, including a mode that matches no branch
		// above.
		account.getFriends().get(from).setStatus(presence.getStatus());
		
		account.fireFriendsUpdated();
	}

}

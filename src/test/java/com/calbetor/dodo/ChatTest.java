/*
 * Robolectric tests of chatting between two fresh users on a running XMPP server: before each test
 * alice and bob are made friends, alice logs in, and Dodo's friends list holds bob as its only
 * row. The tests drive Chat, Dodo, ViewContact and AddContact, then check the messages database,
 * bob's own connection, notifications and the server roster as seen from a second login.
 */
package com.calbetor.dodo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	String alice, bob;
	XMPPConnection bobClient;
	Dodo dodo;
	ListView list;

	@Before
	public void logIn() throws Exception {
		alice = Xmpp.newUser();
		bob = Xmpp.newUser();
		bobClient = Xmpp.friends(alice, bob);
		dodo = Xmpp.login(alice, 1);
		list = Xmpp.list(dodo);
	}

	/**
	 * bob is the only friend, so row 0 is always him.
	 */
	Friend friend() {
		return (Friend) list.getAdapter().getItem(0);
	}

	Cursor messages() {
		// Columns are selected in this order so tests read the text at index 0 and the sender at
		// index 1.
		return new DodoDatabase(app).getReadableDatabase().rawQuery("SELECT message, sender_id FROM messages", null);
	}

	/**
	 * Tapping bob must start Chat; the helper then builds that activity from the started intent.
	 */
	Chat openChat() {
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(dodo).getNextStartedActivity();
		assertEquals(Chat.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Chat.class, intent).setup().get();
	}

	void send(Chat chat, String text) {
		((EditText) chat.findViewById(R.id.text_message)).setText(text);
		chat.findViewById(R.id.message_send).performClick();
	}

	@Test
	public void friendsListFollowsPresence() throws Exception {
		Xmpp.await(() -> friend().getPresence() == Friend.PresenceType.Available);
		assertEquals(bob + "@localhost", friend().getEmail());
		VCard card = new VCard();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Bob stores an 8 by 8 PNG in his vCard so that alice's list has an avatar to load.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		card.setAvatar(png.toByteArray());
		card.save(bobClient);
		// Rendering row 0 starts the avatar load, and the wait ends once the friend holds the
		// bitmap.
		list.getAdapter().getView(0, null, list);
		Xmpp.await(() -> friend().getAvatar() != null);
		bobClient.sendPacket(new Presence(Presence.Type.available, "lunch", 0, Presence.Mode.away));
		Xmpp.await(() -> friend().getPresence() == Friend.PresenceType.Away && "lunch".equals(friend().getStatus()));
		// Disconnecting bob must turn him Offline on alice's side.
		bobClient.disconnect();
		Xmpp.await(() -> friend().getPresence() == Friend.PresenceType.Offline);
		// Preferences are written under the package name plus "_preferences", the default
		// preference file, so the friends list reads this setting.
		app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putBoolean("hide-offline-contacts", true).commit();
		app.fireFriendsUpdated();
		Xmpp.await(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void sendingStoresAndDeliversTheText() throws Exception {
		// Collects chat messages arriving at bob, so the test can wait for what alice sends.
		PacketCollector collector = bobClient.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		shadowOf(list).performItemClick(0);
		Friend other = new Friend(app);
		other.setAccount(Xmpp.account());
		other.setID("other@localhost");
		other.setName("other");
		// A second active friend is added before Chat opens, yet the pager must still start on bob
		// as the current friend.
		app.setActiveFriend(other);
		Chat chat = Robolectric.buildActivity(Chat.class, shadowOf(dodo).getNextStartedActivity()).setup().get();
		assertSame(friend(), app.getCurrentFriend());
		assertTrue(friend().isActive());
		// An empty message is neither stored nor sent.
		send(chat, "");
		assertEquals(0, messages().getCount());
		send(chat, "hello bob");
		// Waits up to 5000 ms for the text to reach bob.
		assertEquals("hello bob", ((Message) collector.nextResult(5000)).getBody());
		Cursor c = messages();
		assertTrue(c.moveToFirst());
		assertEquals("hello bob", c.getString(0));
		// The sender is stored as alice's user name, without the domain.
		assertEquals(alice, c.getString(1));
		assertEquals(1, ((ListView) chat.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void receivedMessagesAreStoredShownAndNotified() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Chat chat = openChat();
		ListView rows = (ListView) chat.findViewById(android.R.id.list);
		Message message = new Message(alice + "@localhost", Message.Type.chat);
		message.setBody("hi alice");
		bobClient.sendPacket(message);
		Xmpp.await(() -> rows.getAdapter().getCount() == 1);
		// While Chat is the current activity, an incoming message shows in the list without a
		// notification.
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		// With Dodo current, the next message is stored and raises one notification.
		app.setCurrentActivity(dodo);
		bobClient.sendPacket(message);
		Xmpp.await(() -> messages().getCount() == 2);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// A user not on alice's roster sends the same message; after half a second the count must
		// still be 2, so it was not stored.
		XMPPConnection stranger = Xmpp.client(Xmpp.newUser());
		stranger.sendPacket(message);
		Thread.sleep(500);
		assertEquals(2, messages().getCount());
	}

	@Test
	public void sharedTextGoesToTheFirstFriendTappedOnce() throws Exception {
		PacketCollector collector = bobClient.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://example.org/");
		// Dodo opened with shared text sends it on the first tap of a friend.
		dodo = Robolectric.buildActivity(Dodo.class, share).setup().get();
		list = Xmpp.list(dodo);
		Xmpp.await(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(0);
		assertEquals("http://example.org/", ((Message) collector.nextResult(5000)).getBody());
		// The second tap must not send it again; nothing arrives within 500 ms.
		assertNull(collector.nextResult(500));

		// A share intent with no text opens the chat as usual.
		dodo = Robolectric.buildActivity(Dodo.class, new Intent(Intent.ACTION_SEND)).setup().get();
		list = Xmpp.list(dodo);
		Xmpp.await(() -> list.getAdapter().getCount() == 1);
		openChat();
	}

	@Test
	public void chatMenuActions() throws Exception {
		Chat chat = openChat();
		send(chat, "first :-)");
		ChatFragment fragment = app.getCurrentFragment();
		ListView rows = (ListView) chat.findViewById(android.R.id.list);
		TextView text = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.toptext);
		Spanned spanned = (Spanned) text.getText();
		assertEquals(1, spanned.getSpans(0, spanned.length(), ImageSpan.class).length);
		// In "first :-)" the smiley starts after the six characters of "first ", so its span
		// starts at 6.
		assertEquals(6, spanned.getSpanStart(spanned.getSpans(0, spanned.length(), ImageSpan.class)[0]));

		Xmpp.menu(chat, R.id.menu_insert_smiley);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(6, dialog.getListView().getAdapter().getCount());
		// Item 2 in the smiley dialog puts ";-)" into the message field.
		shadowOf(dialog).clickOnItem(2);
		assertEquals(";-)", ((EditText) chat.findViewById(R.id.text_message)).getText().toString());

		Xmpp.menu(chat, R.id.menu_block_contact);
		assertEquals("Block status set to true", ShadowToast.getTextOfLatestToast());
		assertTrue(friend().isBlocked());

		// Clearing history removes messages and participants from the database as well as the
		// shown rows.
		Xmpp.menu(chat, R.id.menu_clear_history);
		assertEquals(0, messages().getCount());
		assertEquals(0, new DodoDatabase(app).getReadableDatabase().rawQuery("SELECT * FROM participants", null).getCount());
		assertEquals(0, rows.getAdapter().getCount());

		Xmpp.menu(chat, R.id.menu_view_contact);
		assertEquals(ViewContact.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

		// Ending the chat makes bob inactive and finishes Chat.
		Xmpp.menu(chat, R.id.menu_end_chat);
		assertFalse(friend().isActive());
		assertTrue(chat.isFinishing());
	}

	@Test
	public void viewContactSavesTheNicknameOnTheRoster() throws Exception {
		app.setCurrentFriend(friend());
		ViewContact contact = Robolectric.buildActivity(ViewContact.class).setup().get();
		// The account field shows the user name and the account type joined by '/'.
		assertEquals(alice + "/XMPP", ((TextView) contact.findViewById(R.id.Account)).getText().toString());
		((EditText) contact.findViewById(R.id.NickName)).setText("Bobby");
		// Revert cancels and leaves bob's name unchanged.
		contact.findViewById(R.id.Revert).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(contact).getResultCode());
		assertEquals(bob, friend().getName());

		contact = Robolectric.buildActivity(ViewContact.class).setup().get();
		((EditText) contact.findViewById(R.id.NickName)).setText("Bobby");
		contact.findViewById(R.id.Done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(contact).getResultCode());
		// A separate login as alice must read the nickname from the server roster, proving Done
		// saved it there and not only locally.
		XMPPConnection aliceClient = Xmpp.client(alice);
		Xmpp.await(() -> "Bobby".equals(aliceClient.getRoster().getEntry(bob + "@localhost").getName()));
	}

	/** Checks the first row, which starts the multi-select action mode, and picks an action. */
	void pick(int id) {
		list.setItemChecked(0, true);
		// ReflectionHelpers reads ListView's private mChoiceActionMode and
		// mMultiChoiceModeCallback so the test can click an action item directly.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		AbsListView.MultiChoiceModeListener listener = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
		listener.onActionItemClicked(mode, mode.getMenu().findItem(id));
	}

	@Test
	public void multiSelectActions() throws Exception {
		// Each pick acts on bob, row 0: view makes him current, block marks him blocked, and
		// remove only shows a toast.
		pick(R.id.menu_view_contact);
		assertEquals(ViewContact.class.getName(), shadowOf(dodo).getNextStartedActivity().getComponent().getClassName());
		assertSame(friend(), app.getCurrentFriend());
		pick(R.id.menu_block_contact);
		assertTrue(friend().isBlocked());
		pick(R.id.menu_remove_contact);
		assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
		// Chatting from the action mode opens Chat and makes bob active.
		pick(R.id.chat_user);
		assertEquals(Chat.class.getName(), shadowOf(dodo).getNextStartedActivity().getComponent().getClassName());
		assertTrue(friend().isActive());
	}

	@Test
	public void addContactAddsARosterEntry() throws Exception {
		String carol = Xmpp.newUser() + "@localhost";
		Xmpp.menu(dodo, R.id.menu_invite_user);
		AddContact add = Robolectric.buildActivity(AddContact.class, shadowOf(dodo).getNextStartedActivity()).setup().get();
		((EditText) add.findViewById(R.id.Contact_Email)).setText(carol);
		add.findViewById(R.id.Submit_Contact_OK).performClick();
		// A valid new address closes AddContact and adds carol to the roster, the friends map and
		// the friends table.
		assertTrue(add.isFinishing());
		Xmpp.await(() -> Xmpp.account().getConnection().getRoster().getEntry(carol) != null);
		assertEquals(carol, Xmpp.account().getFriends().get(carol).getID());
		assertEquals(1, new DodoDatabase(app).getReadableDatabase().rawQuery("SELECT * FROM friends WHERE friend_id=?", new String[] {carol}).getCount());
		// A second login as alice sees carol too, so the entry reached the server.
		XMPPConnection aliceClient = Xmpp.client(alice);
		Xmpp.await(() -> aliceClient.getRoster().getEntry(carol) != null);

		add = Robolectric.buildActivity(AddContact.class).setup().get();
		((EditText) add.findViewById(R.id.Contact_Email)).setText(carol);
		add.findViewById(R.id.Submit_Contact_OK).performClick();
		// Adding the same address again shows a toast and keeps the form open; Cancel closes it.
		assertEquals("A contact already exists with this username", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		add.findViewById(R.id.Submit_Contact_Cancel).performClick();
		assertTrue(add.isFinishing());
	}
}

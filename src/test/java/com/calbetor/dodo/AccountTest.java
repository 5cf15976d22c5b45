/*
 * Robolectric tests of the account life cycle against a running XMPP server on localhost, driven
 * through the Xmpp helper class. They cover adding accounts, loading saved ones at start, status,
 * removal, privacy lists, sign-out and the direct Account calls, and check results in the UI, the
 * accounts table, the application's account list and on other clients' rosters.
 */
package com.calbetor.dodo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Every test reads the one application object Robolectric builds for it.
	 */
	MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	/**
	 * Opens a new DodoDatabase each time, so the cursor shows the rows as they are at that moment.
	 */
	Cursor accounts() {
		return new DodoDatabase(app).getReadableDatabase().rawQuery("SELECT * FROM accounts", null);
	}

	@Test
	public void addingAnAccountSavesItAndOpensDodo() throws Exception {
		String user = Xmpp.newUser();
		AccountType screen = Xmpp.addAccount(user, Xmpp.PASSWORD, "5222");
		// A good login opens Dodo and finishes the add-account form.
		assertEquals(Dodo.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertEquals(1, app.getAccounts().size());
		Cursor c = accounts();
		assertTrue(c.moveToFirst());
		assertEquals(user, c.getString(c.getColumnIndex("username")));
		// The stored column must differ from the typed password yet decrypt back to it, showing
		// that only the encrypted form is written.
		assertNotEquals(Xmpp.PASSWORD, c.getString(c.getColumnIndex("password_hash")));
		assertEquals(Xmpp.PASSWORD, Util.decrypt(c.getString(c.getColumnIndex("password_hash"))));
	}

	@Test
	public void aWrongPasswordToastsAndSavesNothing() throws Exception {
		// A rejected login shows a toast, keeps the form open and writes no row.
		AccountType screen = Xmpp.addAccount(Xmpp.newUser(), "wrong", "5222");
		assertEquals("Invalid login credentials", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals(0, accounts().getCount());
		// A port that is not a number must also save nothing and must not leave the progress
		// dialog showing.
		Xmpp.addAccount(Xmpp.newUser(), Xmpp.PASSWORD, "port");
		assertFalse(AccountType.progressDialog.isShowing());
		assertEquals(0, accounts().getCount());
	}

	/**
	 * Writes an accounts row directly, as a previous run would have left it; the password goes
	 * through Util.encrypt because the application decrypts it when loading.
	 */
	void storeAccount(SQLiteDatabase db, String user, String type) throws Exception {
		ContentValues row = new ContentValues();
		row.put("username", user);
		row.put("password_hash", Util.encrypt(Xmpp.PASSWORD));
		row.put("server_address", "localhost");
		row.put("server_name", "localhost");
		row.put("server_port", 5222);
		row.put("account_type", type);
		db.insert("accounts", null, row);
	}

	@Test
	public void savedAccountsLogInAtStart() throws Exception {
		String alice = Xmpp.newUser();
		String bob = Xmpp.newUser();
		XMPPConnection bobClient = Xmpp.friends(alice, bob);
		// Bob's do-not-disturb presence is what alice's friend entry must later report as Busy.
		bobClient.sendPacket(new Presence(Presence.Type.available, null, 0, Presence.Mode.dnd));
		SQLiteDatabase db = new DodoDatabase(app).getWritableDatabase();
		storeAccount(db, alice, "XMPP");
		// An MSN row with an empty user name is stored too, to check that it is still loaded as an
		// account.
		storeAccount(db, "", "MSN");
		Dodo dodo = Robolectric.buildActivity(Dodo.class).setup().get();
		Xmpp.deliverStarts();
		ListView list = Xmpp.list(dodo);
		Xmpp.await(() -> list.getAdapter().getCount() == 1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so once this countDown has run, every
		// AsyncTask queued before it has finished its background work.
		CountDownLatch loaded = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
		loaded.await();
		// Idling the main looper then runs those tasks' main-thread callbacks before the
		// assertions read the list.
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
		Friend friend = (Friend) list.getAdapter().getItem(0);
		assertEquals(bob + "@localhost", friend.getEmail());
		assertEquals(Friend.PresenceType.Busy, friend.getPresence());
		// Both stored rows become accounts: alice over XMPP and the MSN one.
		assertEquals(2, app.getAccounts().size());
		assertTrue(app.getAccounts().stream().anyMatch(a -> a.getAccountType() == Account.AccountType.MSN));

		Account account = app.getAccounts().stream().filter(a -> a.getUsername().equals(alice)).findFirst().get();
		account.logout();
		// A second start command, id 2, after a logout must log the account in again, which is the
		// case the comment in Dodo.onCreate describes.
		Robolectric.buildService(MessengerService.class).create().startCommand(0, 2);
		Xmpp.await(() -> account.getConnection().isAuthenticated());
	}

	@Test
	public void viewAccountsListsSetsStatusAndRemoves() throws Exception {
		String alice = Xmpp.newUser();
		String bob = Xmpp.newUser();
		XMPPConnection bobClient = Xmpp.friends(alice, bob);
		Dodo dodo = Xmpp.login(alice, 1);
		Account account = Xmpp.account();
		Friend friend = account.getFriends().values().iterator().next();
		// Gives alice a sent message and an extra contact before removal, so removing the account
		// has rows to clear beyond the account itself.
		ChatMessage message = new ChatMessage();
		message.setFriend(friend);
		message.setMessage("hello");
		message.setFromSelf();
		friend.addMessage(message);
		account.addContact(Xmpp.newUser() + "@localhost");

		Xmpp.menu(dodo, R.id.menu_view_accounts);
		ViewAccounts screen = Robolectric.buildActivity(ViewAccounts.class, shadowOf(dodo).getNextStartedActivity()).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.a_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(alice, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.accounts_text)).getText().toString());

		// Tapping an account row opens SetStatus for a result.
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
		SetStatus status = Robolectric.buildActivity(SetStatus.class, intent).setup().get();
		((Spinner) status.findViewById(R.id.presence_spinner)).setSelection(1);
		((EditText) status.findViewById(R.id.status_text)).setText("lunch");
		// Spinner position 1 with text "lunch" must become Away on the account.
		status.findViewById(R.id.ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(status).getResultCode());
		assertEquals(Account.PresenceType.Away, account.getPresence());
		// Bob's roster is read until it shows alice away with that status, proving the change went
		// to the server.
		Xmpp.await(() -> "lunch".equals(bobClient.getRoster().getPresence(alice + "@localhost").getStatus())
				&& bobClient.getRoster().getPresence(alice + "@localhost").getMode() == Presence.Mode.away);

		// Removal asks for confirmation; only the positive button removes anything.
		screen.removeAccountDialog(account);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(app.getAccounts().isEmpty());
		SQLiteDatabase db = new DodoDatabase(app).getReadableDatabase();
		// The loop checks all four tables, so every row tied to the account must go with it.
		for (String table : new String[] {"accounts", "friends", "participants", "messages"}) {
			assertEquals(table, 0, db.rawQuery("SELECT * FROM " + table, null).getCount());
		}
	}

	@Test
	public void selectedAccountsAreRemovedAndBackClearsTheSelection() throws Exception {
		// These accounts exist only in the application list, with no connection or database rows.
		for (String user : new String[] {"a", "b"}) {
			Account account = new AccountXMPP();
			account.setUsername(user);
			account.setAccountType(Account.AccountType.XMPP);
			app.getAccounts().add(account);
		}
		ViewAccounts screen = Robolectric.buildActivity(ViewAccounts.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.a_list);
		// Checking a row starts the multi-choice action mode; finishing that mode clears the
		// selection, which is what Back does.
		list.setItemChecked(0, true);
		((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).finish();
		// With the first selection cleared, checking row 1 restarts the mode and the title counts
		// one row.
		list.setItemChecked(1, true);
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		assertEquals("1 selected", mode.getTitle().toString());
		// Row 0 is checked again, so two accounts are selected when remove is chosen.
		list.setItemChecked(0, true);
		AbsListView.MultiChoiceModeListener listener = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
		listener.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_remove_account));
		// One confirmation dialog is shown per selected account, and each needs its own positive
		// click.
		for (AlertDialog dialog : new AlertDialog[] {(AlertDialog) ShadowAlertDialog.getShownDialogs().get(0), (AlertDialog) ShadowAlertDialog.getShownDialogs().get(1)}) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		assertTrue(app.getAccounts().isEmpty());
		assertEquals(0, list.getAdapter().getCount());
		// Removing every account empties the list but leaves the screen open.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void privacyListsAreFetched() throws Exception {
		Dodo dodo = Xmpp.login(Xmpp.newUser(), 0);
		Account account = Xmpp.account();
		ArrayList<PrivacyItem> items = new ArrayList<PrivacyItem>();
		items.add(new PrivacyItem(null, false, 1));
		PrivacyListManager.getInstanceFor(account.getConnection()).createPrivacyList("quiet", items);
		app.setCurrentAccount(account);
		PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
		// The list created above must be the only one the server returns for this account.
		assertEquals(1, PrivacyListManager.getInstanceFor(account.getConnection()).getPrivacyLists().length);
		// The home button leads back to Dodo.
		shadowOf(privacy).clickMenuItem(android.R.id.home);
		assertEquals(Dodo.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signOutLogsEveryAccountOut() throws Exception {
		Dodo dodo = Xmpp.login(Xmpp.newUser(), 0);
		Account account = Xmpp.account();
		// Sign-out ends with System.exit; this manager allows every permission but turns exit into
		// a SecurityException, so the test keeps running and can check what happened before the
		// exit.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			Xmpp.menu(dodo, R.id.menu_sign_out);
			// Reached only if sign-out never called exit.
			fail();
		} catch (SecurityException e) {
		} finally {
			// Removing the manager in finally stops it from blocking exits in later tests even
			// when an assertion fails.
			System.setSecurityManager(null);
		}
		// After sign-out every connection closes, the account list is empty, the service is
		// stopped and Dodo finishes.
		Xmpp.await(() -> !account.getConnection().isConnected());
		assertTrue(app.getAccounts().isEmpty());
		assertEquals(MessengerService.class.getName(), shadowOf(dodo).getNextStoppedService().getComponent().getClassName());
		assertTrue(dodo.isFinishing());
	}

	@Test
	public void accountCalls() throws Exception {
		String alice = Xmpp.newUser();
		String bob = Xmpp.newUser();
		XMPPConnection bobClient = Xmpp.friends(alice, bob);
		Xmpp.login(alice, 1);
		Account account = Xmpp.account();
		assertTrue(account.testConnection());
		// testConnection with a wrong password must fail and leave the connection closed.
		account.setPassword("wrong");
		assertFalse(account.testConnection());
		assertFalse(account.getConnection().isConnected());
		account.setPassword(Xmpp.PASSWORD);
		account.login();

		// The new avatar must reach the server, where bob can read it from alice's vCard.
		account.setNewAvatar(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		VCard card = new VCard();
		card.load(bobClient, alice + "@localhost");
		assertNotNull(card.getAvatar());

		bobClient.sendPacket(new Presence(Presence.Type.available, "away", 0, Presence.Mode.xa));
		Friend friend = account.getFriends().get(bob + "@localhost");
		// The pause lets bob's extended-away presence reach alice before updateFriends reads the
		// roster.
		Thread.sleep(500);
		friend.setPresence(Friend.PresenceType.Offline);
		// The local Offline is overwritten from the roster, and extended away maps to Away.
		account.updateFriends();
		assertEquals(Friend.PresenceType.Away, friend.getPresence());

		// Removing a friend empties the local map at once, while the server roster entry goes away
		// later.
		account.removeFriend(friend);
		assertTrue(account.getFriends().isEmpty());
		Xmpp.await(() -> account.getConnection().getRoster().getEntry(bob + "@localhost") == null);

		// Logging in again must load the account's own avatar.
		account.login();
		Xmpp.await(() -> account.getAvatar() != null);
	}
}

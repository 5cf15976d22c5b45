package com.calbetor.dodo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/**
 * Users and plain Smack clients on the prosody server that the test command starts.
 */
class Xmpp {
	static final String PASSWORD = "secret";

	static String newUser() throws Exception {
		String user = "u" + UUID.randomUUID().toString().substring(0, 8);
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "localhost"));
		c.connect();
		new AccountManager(c).createAccount(user, PASSWORD);
		c.disconnect();
		return user;
	}

	static XMPPConnection client(String user) throws Exception {
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "localhost"));
		c.connect();
		c.login(user, PASSWORD, "test");
		return c;
	}

	/** Makes the two users each other's contacts; returns a client of the second, online. */
	static XMPPConnection friends(String user, String friend) throws Exception {
		XMPPConnection a = client(user);
		XMPPConnection b = client(friend);
		a.getRoster().createEntry(friend + "@localhost", friend, null);
		b.getRoster().createEntry(user + "@localhost", user, null);
		await(() -> a.getRoster().getEntry(friend + "@localhost") != null
				&& a.getRoster().getEntry(friend + "@localhost").getType() == RosterPacket.ItemType.both);
		a.disconnect();
		return b;
	}

	/** Adds an XMPP account through AccountType, as a user would, and returns its result. */
	static AccountType addAccount(String user, String password, String port) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountType.class).putExtra("Icon", "xmpp");
		AccountType screen = Robolectric.buildActivity(AccountType.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.email)).setText(user);
		((EditText) screen.findViewById(R.id.password)).setText(password);
		((EditText) screen.findViewById(R.id.server)).setText("localhost");
		((EditText) screen.findViewById(R.id.port)).setText(port);
		screen.findViewById(R.id.submit).performClick();
		// The login runs off the UI thread, so the dialog shows until it ends.
		assertTrue(AccountType.progressDialog.isShowing());
		await(() -> screen.isFinishing() || screen.findViewById(R.id.submit).isClickable());
		return screen;
	}

	/** Hands every service start recorded so far to one MessengerService, as the system does. */
	static void deliverStarts() {
		ServiceController<MessengerService> service = Robolectric.buildService(MessengerService.class).create();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/** Launches, adds the account, then opens Dodo, whose service start connects it. */
	static Dodo login(String user, int friends) throws Exception {
		deliverStarts();
		AccountType screen = addAccount(user, PASSWORD, "5222");
		Dodo dodo = Robolectric.buildActivity(Dodo.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		deliverStarts();
		Account account = account();
		await(() -> account.getConnection().isAuthenticated() && list(dodo).getCount() == friends
				&& (friends == 0 || account.getFriends().containsValue(list(dodo).getAdapter().getItem(0))));
		Thread.sleep(300);
		return dodo;
	}

	static Account account() {
		return ((MyApplication) RuntimeEnvironment.getApplication()).getAccounts().iterator().next();
	}

	static ListView list(Dodo dodo) {
		return ((FriendsFragment) dodo.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
	}

	/** Picks an item of the screen's options menu, as a tap on it would. */
	static void menu(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	static void await(BooleanSupplier condition) throws Exception {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 200) {
				fail("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}
}

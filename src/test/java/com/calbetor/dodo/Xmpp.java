package com.calbetor.dodo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Users and plain Smack clients on the prosody server that the test command starts.
 */
class Xmpp {
	/**
	 * Every account newUser creates shares it, so client and login need only the user name.
	 */
	static final String PASSWORD = "secret";

	/**
	 * Smack 3.2.1's packet writer can miss the wake-up for a packet queued just as it starts to
	 * wait, and then holds it until the next one; so every connection's writer is woken now and then.
	 */
	static {
		// Weak keys let unreferenced connections be collected. The synchronized wrapper matters
		// because the listener adds from whichever thread creates a connection while the waker
		// copies the set from its own.
		Set<Connection> connections = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Connection, Boolean>()));
		Connection.addConnectionCreationListener(connections::add);
		Thread waker = new Thread(() -> {
			for (;;) {
				for (Connection c : connections.toArray(new Connection[0])) {
					try {
						// Reaches Smack's private writer queue by field name, and notifyAll must
						// hold that queue's monitor. Any exception, such as a writer not yet made,
						// is swallowed so the loop keeps going.
						Object queue = ReflectionHelpers.getField(ReflectionHelpers.getField(c, "packetWriter"), "queue");
						synchronized (queue) {
							queue.notifyAll();
						}
					} catch (Exception e) {
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
		});
		// Daemon, so this endless loop never keeps the JVM alive after the tests end.
		waker.setDaemon(true);
		waker.start();
	}

	static String newUser() throws Exception {
		// Eight characters of a random UUID give names such as u3f9a1c2b, distinct across tests on
		// one server.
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
		// Polls until the first user's roster shows the friend with type both, which needs both
		// requests to have been handled.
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
		// Stops once the screen finishes or its submit button is clickable again; the returned
		// screen's isFinishing tells the caller which.
		await(() -> screen.isFinishing() || screen.findViewById(R.id.submit).isClickable());
		return screen;
	}

	/** Hands every service start recorded so far to one MessengerService, as the system does. */
	static void deliverStarts() {
		// One created service takes every start in recorded order, each with flags 0 and start id
		// 1.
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
		// Needs an authenticated connection and exactly friends rows. When friends is above zero,
		// the first row must also be one of this account's friend objects, so stale rows don't
		// count.
		await(() -> account.getConnection().isAuthenticated() && list(dodo).getCount() == friends
				&& (friends == 0 || account.getFriends().containsValue(list(dodo).getAdapter().getItem(0))));
		Thread.sleep(300);
		return dodo;
	}

	static Account account() {
		// Takes the first account held; with none, next throws NoSuchElementException.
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
			// 200 rounds of 50 ms sleeps give roughly ten seconds, plus the time spent idling and
			// checking.
			if (i == 200) {
				fail("timed out");
			}
			// Runs the callbacks that background threads posted to the main looper, so the
			// condition can change while waiting.
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}
}

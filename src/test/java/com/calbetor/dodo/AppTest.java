/*
 * Robolectric tests of the screens and model classes that can run without a server: start-up,
 * first run, the token login page, settings and themes, adding contacts, active friends, friend
 * sorting, message dates and the mapping from XMPP presence to Friend.PresenceType. The helpers
 * build friends on an in-memory XMPP account and find started activities or buttons by text.
 */
package com.calbetor.dodo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	/**
	 * Returns the class name of the activity the given one started next; it throws if none was
	 * started.
	 */
	String next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Returns the first view whose text matches; it throws IndexOutOfBoundsException when no view
	 * has that text.
	 */
	View button(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/**
	 * Creates a friend of an account called alice that exists only in memory, with no connection
	 * and no database row, keyed in the account's friends by email.
	 */
	Friend friend(String name, Friend.PresenceType presence) {
		AccountXMPP account = new AccountXMPP();
		account.setApplication(app);
		account.setUsername("alice");
		account.setAccountType(Account.AccountType.XMPP);
		Friend friend = new Friend(app);
		friend.setAccount(account);
		friend.setName(name);
		friend.setEmail(name + "@localhost");
		friend.setID(name + "@localhost");
		friend.setPresence(presence);
		account.getFriends().put(friend.getEmail(), friend);
		return friend;
	}

	@Test
	public void dodoStartsAndShowsConnectionWithoutNetwork() {
		Dodo dodo = Robolectric.buildActivity(Dodo.class).setup().get();
		assertNotNull(Xmpp.list(dodo));
		assertSame(dodo, app.getDodoActivity());
		// The service start is recorded on the application, not on Dodo, since with no accounts
		// Dodo.onCreate skips its own start.
		assertEquals(MessengerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(dodo).getNextStartedService());
		assertEquals(R.style.TronTheme, app.getDodoTheme());
		Xmpp.menu(dodo, R.id.menu_blocked_contacts);
		assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());

		// With no active network the new Dodo must open Connection for a result.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		dodo = Robolectric.buildActivity(Dodo.class).setup().get();
		Intent intent = shadowOf(dodo).getNextStartedActivityForResult().intent;
		Connection connection = Robolectric.buildActivity(Connection.class, intent).setup().get();
		// Retry with the network still missing keeps the connection screen open; Exit closes it.
		button(connection, "Retry").performClick();
		assertFalse(connection.isFinishing());
		button(connection, "Exit").performClick();
		assertTrue(connection.isFinishing());
		// Returning the connection screen's result makes Dodo finish, which only RESULT_CANCELED
		// does in Dodo.onActivityResult.
		shadowOf(dodo).receiveResult(intent, shadowOf(connection).getResultCode(), null);
		assertTrue(dodo.isFinishing());
	}

	@Test
	public void firstRunOpensNewAccount() {
		Robolectric.buildActivity(Dodo.class).setup();
		// With no saved account, the start-up opens NewAccount exactly once.
		Xmpp.deliverStarts();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(NewAccount.class.getName(), intent.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
		NewAccount screen = Robolectric.buildActivity(NewAccount.class, intent).setup().get();
		ListView list = screen.getListView();
		// Three service types are listed and XMPP is at position 2; picking it passes the extra
		// Icon as "xmpp" to the form.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("XMPP", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.service_name)).getText().toString());
		shadowOf(list).performItemClick(2);
		intent = shadowOf(screen).getNextStartedActivity();
		assertEquals("xmpp", intent.getStringExtra("Icon"));
		AccountType form = Robolectric.buildActivity(AccountType.class, intent).setup().get();
		assertEquals(View.VISIBLE, form.findViewById(R.id.xmpp_form).getVisibility());
		assertEquals("Configure XMPP", form.getTitle().toString());
	}

	@Test
	public void windowsLiveRedirectTriesTheTokenLogin() {
		AccountTypeWLM screen = Robolectric.buildActivity(AccountTypeWLM.class).setup().get();
		WebView web = (WebView) screen.findViewById(R.id.loginView);
		// Each fragment below follows the application's redirect URI and a '#', as the login page
		// would return it.
		String redirect = AccountTypeWLM.OAuthAppRedirectUri + "#";
		// An access_token with no '=' and one with an empty value must both be ignored, so no
		// toast appears.
		shadowOf(web).getWebViewClient().onPageFinished(web, redirect + "access_token&token_type=bearer");
		shadowOf(web).getWebViewClient().onPageFinished(web, redirect + "access_token=");
		assertEquals(0, ShadowToast.shownToastCount());
		// A non-empty token, even after other parameters, triggers a login, which fails here and
		// leaves no account.
		shadowOf(web).getWebViewClient().onPageFinished(web, redirect + "expires_in&access_token=EwB%2Btoken");
		assertEquals("Invalid login credentials", ShadowToast.getTextOfLatestToast());
		assertTrue(app.getAccounts().isEmpty());
	}

	@Test
	public void settingsShowPreferencesAndChangeTheTheme() {
		Dodo dodo = Robolectric.buildActivity(Dodo.class).setup().get();
		Xmpp.menu(dodo, R.id.menu_settings);
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(dodo).getNextStartedActivity()).setup();
		PreferenceActivity screen = settings.get();
		// Every listed preference key must exist on the settings screen.
		for (String key : new String[] {"enable-notifications", "notification-sound", "notification-ringtone", "notification-vibrate", "notification-led", "hide-offline-contacts"}) {
			assertNotNull(key, screen.findPreference(key));
		}
		ListPreference theme = (ListPreference) screen.findPreference(app.getString(R.string.preferences_appearance_theme_key));
		assertEquals(4, theme.getEntries().length);
		int[] styles = {R.style.TronTheme, R.style.StyledTheme, R.style.TronTheme_Minimal, R.style.StyledTheme_Minimal};
		for (int i = 0; i < styles.length; i++) {
			// Entry values are lowercased before being passed, and entry i must select styles[i];
			// building NewAccount after each change renders a list row under that theme.
			theme.getOnPreferenceChangeListener().onPreferenceChange(theme, theme.getEntryValues()[i].toString().toLowerCase());
			assertEquals(styles[i], app.getDodoTheme());
			NewAccount themed = Robolectric.buildActivity(NewAccount.class).setup().get();
			themed.getListView().getAdapter().getView(0, null, themed.getListView());
		}
		// An unrecognised value leaves the theme at StyledTheme_Minimal, the one the loop set
		// last.
		app.setDodoTheme("none");
		assertEquals(R.style.StyledTheme_Minimal, app.getDodoTheme());

		// The preference at index 7 carries the intent for About; its home button returns to Dodo.
		Intent about = screen.getPreferenceScreen().getPreference(7).getIntent();
		About screenAbout = Robolectric.buildActivity(About.class, about).setup().get();
		assertTrue(((TextView) screenAbout.findViewById(R.id.app_text)).getText().toString().startsWith("Dodo is the only IM client"));
		assertTrue(((TextView) screenAbout.findViewById(R.id.company_text)).getText().length() > 0);
		shadowOf(screenAbout).clickMenuItem(android.R.id.home);
		assertEquals(Dodo.class.getName(), next(screenAbout));
	}

	@Test
	public void addContactWithoutAnAccountStaysOpen() {
		AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
		// With no account to add to and an empty address, submitting keeps the screen open.
		add.findViewById(R.id.Submit_Contact_OK).performClick();
		assertFalse(add.isFinishing());
	}

	@Test
	public void activeFriendsAreSavedLoadedAndRestored() {
		Friend bob = friend("bob", Friend.PresenceType.Available);
		app.loadActiveFriends();
		bob.setActive(true);
		app.setCurrentFriend(bob);
		// Making bob active and current puts him alone in the active list.
		assertEquals(Arrays.asList(bob), app.getActiveFriends());
		ActivityController<Chat> chat = Robolectric.buildActivity(Chat.class).setup();
		assertSame(bob, app.getCurrentFriend());
		// Recreating Chat must rebuild it on the same friend without finishing.
		chat.recreate();
		assertFalse(chat.get().isFinishing());

		// bob's account exists only in this test, and reloading leaves the active list empty.
		app.loadActiveFriends();
		assertTrue(app.getActiveFriends().isEmpty());
	}

	@Test
	public void friendsSortActiveThenOnlineThenOfflineByName() {
		Friend al = friend("al", Friend.PresenceType.Offline);
		Friend amy = friend("amy", Friend.PresenceType.Busy);
		Friend bob = friend("bob", Friend.PresenceType.Available);
		Friend zed = friend("zed", Friend.PresenceType.Offline);
		Friend yan = friend("yan", Friend.PresenceType.Away);
		zed.setActive(true);
		yan.setActive(true);
		List<Friend> friends = new ArrayList<Friend>(Arrays.asList(al, bob, zed, amy, yan));
		Collections.sort(friends);
		// Active friends come first, then online, then offline, each group by name: yan and zed
		// are active, so zed precedes amy although he is offline; amy (Busy) precedes bob
		// (Available) by name, and al is last.
		assertEquals(Arrays.asList(yan, zed, amy, bob, al), friends);
	}

	@Test
	public void chatMessageDates() {
		ChatMessage message = new ChatMessage();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, -10);
		message.setDate(cal.getTime());
		// Older dates show month/day; Calendar months start at 0, hence the +1, so 10 days before
		// 15 March gives "3/5".
		assertEquals((cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH), message.getStringDate());
		cal = Calendar.getInstance();
		// Dates today show the time in 12-hour form and the weekday: 00:05 gives "12:05 AM" and
		// 13:30 gives "1:30 PM".
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 5);
		message.setDate(cal.getTime());
		String day = new SimpleDateFormat("EEEE", Locale.US).format(cal.getTime());
		assertEquals("12:05 AM on " + day, message.getStringDate());
		cal.set(Calendar.HOUR_OF_DAY, 13);
		cal.set(Calendar.MINUTE, 30);
		message.setDate(cal.getTime());
		assertEquals("1:30 PM on " + day, message.getStringDate());
	}

	@Test
	public void rosterPresenceMapping() {
		Friend bob = friend("bob", Friend.PresenceType.Offline);
		MyRosterListener listener = new MyRosterListener(bob.getAccount());
		// Each row is type, mode and expected result: unavailable gives Offline whatever the mode,
		// no mode and chat give Available, xa and away give Away, dnd gives Busy.
		Object[][] cases = {
			{Presence.Type.available, null, Friend.PresenceType.Available},
			{Presence.Type.available, Presence.Mode.chat, Friend.PresenceType.Available},
			{Presence.Type.available, Presence.Mode.xa, Friend.PresenceType.Away},
			{Presence.Type.available, Presence.Mode.dnd, Friend.PresenceType.Busy},
			{Presence.Type.unavailable, Presence.Mode.dnd, Friend.PresenceType.Offline},
			{Presence.Type.available, Presence.Mode.away, Friend.PresenceType.Away},
			{Presence.Type.unavailable, null, Friend.PresenceType.Offline},
		};
		for (Object[] c : cases) {
			Presence presence = new Presence((Presence.Type) c[0], "status", 0, (Presence.Mode) c[1]);
			// The sender includes a resource after '/', yet must update the friend stored under
			// the bare address.
			presence.setFrom("bob@localhost/phone");
			listener.presenceChanged(presence);
			assertEquals(c[2], bob.getPresence());
			// The status text is copied on every change, including going offline.
			assertEquals("status", bob.getStatus());
		}
	}
}

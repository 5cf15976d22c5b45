package com.calbetor.dodo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	Cursor accounts() {
		return new DodoDatabase(app).getReadableDatabase().rawQuery("SELECT * FROM accounts", null);
	}

	@Test
	public void addingAnAccountSavesItAndOpensDodo() throws Exception {
		String user = Xmpp.newUser();
		AccountType screen = Xmpp.addAccount(user, Xmpp.PASSWORD, "5222");
		assertEquals(Dodo.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertEquals(1, app.getAccounts().size());
		Cursor c = accounts();
		assertTrue(c.moveToFirst());
		assertEquals(user, c.getString(c.getColumnIndex("username")));
		assertNotEquals(Xmpp.PASSWORD, c.getString(c.getColumnIndex("password_hash")));
		assertEquals(Xmpp.PASSWORD, Util.decrypt(c.getString(c.getColumnIndex("password_hash"))));
	}

	@Test
	public void aWrongPasswordToastsAndSavesNothing() throws Exception {
		AccountType screen = Xmpp.addAccount(Xmpp.newUser(), "wrong", "5222");
		assertEquals("Invalid login credentials", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals(0, accounts().getCount());
		Xmpp.addAccount(Xmpp.newUser(), Xmpp.PASSWORD, "port");
		assertEquals(0, accounts().getCount());
	}
}

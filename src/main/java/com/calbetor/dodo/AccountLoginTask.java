/*
 * Logs in saved accounts on a background thread. For each row of a database cursor it builds an
 * XMPP-backed account, picks server settings by the stored account type, logs the account in and
 * adds it to the application's account list. onPreExecute and onPostExecute run on the UI thread
 * around this work: they show and hide the Dodo activity's progress indicator, and after the work
 * they fire friends-updated. A static counter is shared by all instances; the constructor zeroes
 * it, onPreExecute raises it and onPostExecute lowers it.
 */
package com.calbetor.dodo;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

public class AccountLoginTask extends AsyncTask<Integer, Void, Account> {
	
	ProgressDialog progDialog;
	private Exception except;
	Cursor cursor;
	Context context;
	Application app;
	private Friend friend;
	private org.jivesoftware.smack.Connection connect;
	private int position;
	private static int count = 0;
	Dodo dodoActivity;
	
	public AccountLoginTask(Cursor c, Context ct, Application a) {
		cursor = c;
		context = ct;
		app = a;
		count = 0;
		// Read once at construction and may be null; startProgress and stopProgress both check for
		// that.
		dodoActivity = ((MyApplication)app).getDodoActivity();
	}
	
	
	@Override 
	protected Account doInBackground(Integer... numAccounts)
	{
		try
		{	
			// After construction and execute, count has gone from 0 to 1 in onPreExecute, so this
			// branch runs. For any other value no row is read and the task returns null straight
			// away.
			if (count == 1)
			{
				// numAccounts[0] is the number of rows to read, positions 0 to n-1. The cursor
				// must hold at least that many.
				for (int i=0; i<numAccounts[0]; i++)
				{
					cursor.moveToPosition(i);
					
					//Set incoming data
					String username =cursor.getString(cursor.getColumnIndex("username"));
					String Server = "";
					String password="";
					String ServerName = "";
					int ServerPort=0;
					Server = cursor.getString(cursor.getColumnIndex("server_address"));
					ServerName = cursor.getString(cursor.getColumnIndex("server_name"));
					ServerPort = cursor.getInt(cursor.getColumnIndex("server_port"));
					
					try
					{
						// When decryption throws, the stack trace is printed and password keeps
						// its empty value, so the login is tried with an empty password.
						password = Util.decrypt(cursor.getString(cursor.getColumnIndex("password_hash")));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					//Determine what type of account we're logging in to
					Account a = null;
					// AIM and Yahoo match none of the branches below, so a stays null and that row
					// is skipped.
					String accountType = cursor.getString(cursor.getColumnIndex("account_type"));
					if (accountType.equals(Account.AccountType.GTalk.toString()))
					{
						a = new AccountXMPP();
						a.setAccountType(Account.AccountType.GTalk);
						
						// GTalk and Facebook ignore the stored server columns and use fixed
						// values. XMPP and MSN keep the stored ones.
						Server = "talk.google.com";
						ServerPort = 5222;
						ServerName = "gmail.com";
					}
					else if (accountType.equals(Account.AccountType.Facebook.toString()))
					{
						a = new AccountXMPP();
						a.setAccountType(Account.AccountType.Facebook);
						
						Server = "chat.facebook.com";
						ServerPort = 5222;
						ServerName = "chat.facebook.com";
					}
					else if (accountType.equals(Account.AccountType.XMPP.toString()) || accountType.equals(Account.AccountType.MSN.toString()))
					{
						a= new AccountXMPP();
						// valueOf turns the stored string back into the enum; the check above
						// limits it to XMPP or MSN.
						a.setAccountType(Account.AccountType.valueOf(accountType));
					}
					if (a != null)
					{
						a.setServer(Server);
						a.setServerPort(ServerPort);
						a.setServerName(ServerName);
						a.setApplication((MyApplication) app);
						a.setUsername(username);
						a.setPassword(password);
						
						// Log in the account
						try
						{
							a.login();
						}
						catch (Exception e)
						{
							// Need to handle exception
						}
						// The account joins the list after login, so the service's keep-alive pass
						// doesn't log it in or send its presence meanwhile; it stays listed even
						// when login fails or throws.
						((MyApplication)app).getAccounts().add(a);
					}
				}
				try
				{
					// This fixed two-second pause delays onPostExecute, and with it the hiding of
					// the indicator and the friends-updated event, after the last row.
					Thread.sleep(2000);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{
			// Any exception escaping the loop is kept in except and ends the loop, so rows after
			// the failing one are not processed.
			except = e;
		}
		// Always null; the accounts reach the rest of the app through the application's account
		// list.
		return null;	
	}
	@Override
	protected void onPostExecute(Account result) 
	{
		super.onPostExecute(result);
		count--;
		stopProgress();
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		count++;
		startProgress();
	}
	
	public void startProgress()
	{
		if (dodoActivity != null)
			dodoActivity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
	}
	
	/**
	 * Runs from onPostExecute on the UI thread. It hides the indicator when an activity is known,
	 * then fires friends-updated in every case so listeners see the accounts just added.
	 */
	public void stopProgress()
	{
		if (dodoActivity != null)
			dodoActivity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
		((MyApplication)app).fireFriendsUpdated();
	}
}

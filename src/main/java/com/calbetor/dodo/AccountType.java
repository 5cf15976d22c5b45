/*
 * Runs the screen for adding a chat account. The intent's "Icon" extra picks the title, the logo
 * and, for xmpp, whether the server form is shown. On submit, a worker thread reads the form and,
 * for google, facebook or xmpp, builds an XMPP-backed account with fixed or entered server
 * settings and tries to log in. After a successful login the account is logged out, added to the
 * application's list and stored in the accounts table with an encrypted password; then Dodo opens
 * and this screen finishes. For any other icon, submit starts a thread that does nothing.
 */
package com.calbetor.dodo;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.calbetor.dodo.themable.ThemeableActivity;

public class AccountType extends ThemeableActivity{

	/**
	 * Static, so the click handler and the worker thread reach the same dialog. It is only created
	 * when submit is pressed for a supported type.
	 */
	public static ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.create_account);


		// Allows network access on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);


		//Need this to be able to see the back arrow
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The launching intent must carry an "Icon" string extra, because the title, logo and
		// submit behaviour all branch on its value.
		String logo = getIntent().getExtras().getString("Icon");
		//Set Title
		if (logo.equals("google"))
			setTitle("Configure Google Talk");
		else if (logo.equals("facebook"))
			setTitle("Configure Facebook Chat");
		else if (logo.equals("xmpp"))
			setTitle("Configure XMPP");
		else
			setTitle("Configure your account");


		// Grab the logo
		ImageView im = (ImageView) findViewById(R.id.imlogo);

		EditText emailET = (EditText) findViewById(R.id.email);
		emailET.requestFocus();

		if (logo.equals("google"))
		{
			im.setImageResource(R.drawable.google);
		}
		else if (logo.equals("aim"))
		{
			im.setImageResource(R.drawable.aim);
		}
		else if (logo.equals("msn"))
		{
			im.setImageResource(R.drawable.msn);
		}
		else if (logo.equals("yahoo"))
		{
			im.setImageResource(R.drawable.yahoo);
		}
		else if (logo.equals("facebook"))
		{
			im.setImageResource(R.drawable.facebook);
		}
		else if (logo.equals("xmpp"))
		{
			im.setImageResource(R.drawable.xmpp);

			//XMPP needs the server form shown
			LinearLayout ll = (LinearLayout) findViewById(R.id.xmpp_form);
			// Only xmpp reveals the server and port fields that the worker reads at submit time.
			ll.setVisibility(View.VISIBLE);
		}



		Button submit =(Button) findViewById(R.id.submit);

		submit.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view) 
			{

				// The login runs on its own thread, so the progress dialog shows meanwhile. The button
				// stays unclickable during the attempt and is re-enabled after a rejected or failed one.
				if (logo.equals("google") || logo.equals("facebook") || logo.equals("xmpp"))
				{
					submit.setClickable(false);
					progressDialog = ProgressDialog.show(AccountType.this, "Logging in...", "Please wait...", true);
				}
				// The fields are read inside the worker, so the values used are those present when
				// the thread runs.
				new Thread() { public void run() {
				EditText emailET = (EditText) findViewById(R.id.email);
				String username = emailET.getText().toString();
				EditText passwordET = (EditText) findViewById(R.id.password);
				String password = passwordET.getText().toString();

				
				try
				{
					if (logo.equals("google") || logo.equals("facebook") || logo.equals("xmpp"))
					{
						Account a = new AccountXMPP();
						String Server;
						int ServerPort;
						String ServerName;

						//Append @gmail.com if only a username was given
						if (logo.equals("google"))
						{
							if(!username.contains("@"))
								username += "@gmail.com";
							a.setAccountType(Account.AccountType.GTalk);

							Server = "talk.google.com";
							a.setServer(Server);
							ServerPort = 5222;
							a.setServerPort(ServerPort);
							ServerName = "gmail.com";
							a.setServerName(ServerName);
						}
						else if (logo.equals("facebook"))
						{
							a.setAccountType(Account.AccountType.Facebook);

							Server = "chat.facebook.com";
							a.setServer(Server);
							ServerPort = 5222;
							a.setServerPort(ServerPort);
							ServerName = "chat.facebook.com";
							a.setServerName(ServerName);
						}
						else
						{
							a.setAccountType(Account.AccountType.XMPP);
							EditText tv = (EditText) findViewById(R.id.server);
							Server = tv.getText().toString();
							a.setServer(Server);
							EditText tvport = (EditText) findViewById(R.id.port);
							// An empty or non-numeric port makes parseInt throw. The catch below
							// then dismisses the dialog and re-enables the button without showing
							// a message.
							ServerPort = Integer.parseInt(tvport.getText().toString());
							a.setServerPort(ServerPort);
							// For XMPP the service name is the same host the user entered.
							ServerName = Server;
							a.setServerName(ServerName);
						}

						a.setApplication((MyApplication) getApplication());
						a.setUsername(username);
						a.setPassword(password);

						// The login only checks the credentials: on success the session is closed
						// at once, and what is kept is the account object, its settings and the
						// stored row.
						if (a.login())
						{
							
							a.logout();
							progressDialog.dismiss();
							
							((MyApplication) getApplication()).getAccounts().add(a);
							
							//Insert new account into DB
							String encryptedPassword = Util.encrypt(password);

							DodoDatabase ddb = new DodoDatabase(AccountType.this.getBaseContext());
							SQLiteDatabase db = ddb.getWritableDatabase();

							// Create a new map of values, where column names are the keys
							ContentValues newValues = new ContentValues();
							newValues.put("username", username);						
							// Stored as Util.encrypt output; AccountLoginTask turns it back into
							// the password with Util.decrypt.
							newValues.put("password_hash", encryptedPassword);
							newValues.put("server_address", Server);
							newValues.put("server_name", ServerName);
							newValues.put("server_port", ServerPort);
							// The enum name stored here is the string AccountLoginTask compares
							// against to rebuild the account type.
							if (logo.equals("google"))
								newValues.put("account_type", Account.AccountType.GTalk.toString());
							else if (logo.equals("facebook"))
								newValues.put("account_type", Account.AccountType.Facebook.toString());
							else
								newValues.put("account_type", Account.AccountType.XMPP.toString());

							db.insert("accounts", null, newValues);
							ddb.close();
							
							Intent intent = new Intent(getApplicationContext(), Dodo.class);
							startActivity(intent);
							// Finishing removes the form from the back stack, so pressing back
							// from Dodo does not return to it.
							finish();
						}		
						else
						{
							((MyApplication) getApplication()).getAccounts().remove(a);
							progressDialog.dismiss();
							runOnUiThread(new Runnable() { public void run() {
							submit.setClickable(true);
							Toast.makeText(getApplicationContext(), "Invalid login credentials", Toast.LENGTH_LONG).show();
							}});
						}
					}
				}
				catch (Exception e)
				{
					// Any exception, including one from the database insert after a good login,
					// ends up here; the dialog is dismissed and the button made clickable again.
					e.printStackTrace();
					progressDialog.dismiss();
					runOnUiThread(new Runnable() { public void run() {
					submit.setClickable(true);
					}});
				}
				}}.start();
			}
		});

	}

	/**
	 * Shows a short toast; the submit path shows its own long toast rather than calling this.
	 */
	public void invalidLogin()
	{
		Toast.makeText(this, "Invalid login credentials",Toast.LENGTH_SHORT).show();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			// This screen finishes first. CLEAR_TOP with SINGLE_TOP then reuses a running Dodo
			// instance and clears anything above it, rather than stacking a new copy.
			finish();
			intent = new Intent(this, Dodo.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;


		}
		// Returns true for every item, so all selections count as handled.
		return true;
	}

}

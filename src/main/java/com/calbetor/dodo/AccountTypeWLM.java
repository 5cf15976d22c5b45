/*
 * Adds a Messenger account through an OAuth sign-in page shown in a WebView. The page is loaded
 * with the client id and redirect URI constants. When a page finishes loading at the redirect URI,
 * the web view client parses the URL fragment and passes any access_token to setupClient.
 * setupClient logs in an MSN-typed XMPP account on the main thread, using the token as the
 * password. On success it stores the account the same way the other account screen does and opens
 * the Dodo activity.
 */
package com.calbetor.dodo;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.calbetor.dodo.themable.ThemeableActivity;

import java.net.URLDecoder;
import java.util.HashMap;

public class AccountTypeWLM extends ThemeableActivity{
	
	public static ProgressDialog progressDialog;
	public static final String OAuthAppClientId = "YOUR_CLIENT_ID";
	/**
	 * Used both in the authorize request and to recognise the final redirect, so the two always
	 * agree.
	 */
	public static final String OAuthAppRedirectUri = "http://examplestudio.example/";
	private WebView mAppWebView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.account_type_wlm);
		
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mAppWebView = (WebView)findViewById(R.id.loginView);
    	mAppWebView.getSettings().setJavaScriptEnabled(true);
    	mAppWebView.setWebViewClient(new MyWebViewClient(this));
    	
    	// response_type=token asks for the token in the redirect URL's fragment, which is the part
    	// onPageFinished parses.
    	mAppWebView.loadUrl(String.format("https://oauth.live.com/authorize?client_id=%s&scope=wl.messenger&response_type=token&display=touch&redirect_uri=%s",
    						OAuthAppClientId, OAuthAppRedirectUri));
	}
	
	
	private class MyWebViewClient extends WebViewClient {
		private AccountTypeWLM activity;
		
		public MyWebViewClient(AccountTypeWLM act) {
			activity = act;
		}
		
		@Override
		public void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);
			
			// Later we need to build out more robust error handling and account
			// for other possibilities
			if (url.startsWith(OAuthAppRedirectUri + "#")) {
				String fragment = url.substring(OAuthAppRedirectUri.length());
				HashMap<String, String> processedFragments = new HashMap<String,String>();
				
				if (fragment.charAt(0) == '#') {
					String[] fragmentParams = fragment.substring(1).split("&");
					for (int i = 0; i < fragmentParams.length; ++i) {
						String[] keyValue = fragmentParams[i].split("=");
						// Pairs that do not split into exactly two parts are dropped, such as
						// "key=" with an empty value or a value holding another '='.
						if (keyValue.length == 2) {
							processedFragments.put(keyValue[0], URLDecoder.decode(keyValue[1]));
						}
					}
					
					// With no token nothing happens, and the WebView stays on the redirect page.
					if (processedFragments.containsKey("access_token")) {
						activity.setupClient(processedFragments.get("access_token"));
					}
				} 
			}
			
		}
	}
	private void setupClient(String accessToken) {
		
		//Should pull this network stuff into a separate thread, using anonymous inner classes
		//techinically, will throw  android.os.NetworkOnMainThreadException, for the time being, simply
		//allowing network access on the main thread should be a temporary solution
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

	
		
		// The username stays empty and the token goes in as the password, and both are stored that
		// way in the accounts row.
		String username = "";
		String password = accessToken;
		String Server = "";
		String ServerName = "";
		int ServerPort = 5222;
		
		try
		{
			progressDialog = ProgressDialog.show(AccountTypeWLM.this, "Logging in...", "Please wait...", true);
			
			Account a = new AccountXMPP();
			a.setAccountType(Account.AccountType.MSN);
			
			Server = "xmpp.messenger.live.com";
			a.setServer(Server);
			ServerPort = 5222;
			a.setServerPort(ServerPort);
			ServerName = "messenger.live.com";
			a.setServerName(ServerName);
			

			a.setApplication((MyApplication) getApplication());
			a.setUsername(username);
			a.setPassword(password);

			// Same check-then-logout pattern as the other account screen: the login only
			// validates, and the kept state is the listed account and the stored row.
			if (a.login())
			{
				
				a.logout();
				progressDialog.dismiss();
				
				((MyApplication) getApplication()).getAccounts().add(a);
				
				//Insert new account into DB
				String encryptedPassword = Util.encrypt(password);

				DodoDatabase ddb = new DodoDatabase(AccountTypeWLM.this.getBaseContext());
				SQLiteDatabase db = ddb.getWritableDatabase();

				// Create a new map of values, where column names are the keys
				ContentValues newValues = new ContentValues();
				newValues.put("username", username);						
				// The token is encrypted like a password, so AccountLoginTask decrypts it and
				// passes it to login as the password later.
				newValues.put("password_hash", encryptedPassword);
				newValues.put("server_address", Server);
				newValues.put("server_name", ServerName);
				newValues.put("server_port", ServerPort);
					// Stored as MSN, a type for which AccountLoginTask keeps the stored server
					// columns rather than fixed ones.
					newValues.put("account_type", Account.AccountType.MSN.toString());

				db.insert("accounts", null, newValues);
				ddb.close();
				
				Intent intent = new Intent(getApplicationContext(), Dodo.class);
				startActivity(intent);
				finish();
			}		
			else
			{
				((MyApplication) getApplication()).getAccounts().remove(a);
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "Invalid login credentials", Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception e)
		{
			// Errors are only printed; the dialog is dismissed and the WebView stays where it is,
			// with no message shown.
			e.printStackTrace();
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		     case android.R.id.home:
		    	 // Opens Dodo without finishing this screen and without intent flags.
		    	 intent = new Intent(this, Dodo.class);
		     	 startActivity(intent);
		     	
		     	 break;
		    


	     }
	     // Returns true for every item, so all selections count as handled.
	     return true;
	 }
	
	
}

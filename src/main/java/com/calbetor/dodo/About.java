/*
 * Shows the about screen: it sets the layout and title, turns on the action bar's up arrow and
 * fills two text views with fixed text. Pressing the up arrow opens the Dodo activity.
 */
package com.calbetor.dodo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.calbetor.dodo.themable.ThemeableActivity;

public class About extends ThemeableActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle(getBaseContext().getResources().getString(R.string.about_title));
		// With this on, a tap on the up arrow reaches onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	
		TextView app = (TextView)findViewById(R.id.app_text);
		TextView comp = (TextView)findViewById(R.id.company_text);
		// The app description is two literals joined by a newline before it is set on the first
		// text view.
		String s_app="Dodo is the only IM client that you need.  Chat with your Facebook and Google friends.  It works with Google Talk, Facebook Chat, and Jabber/XMPP servers.  More Chat protocols are in development.  Enjoy chatting with Facebook and Google friends in a slick new UI, and choose from multiple themes.";
		s_app+="\n We want you to help us make it the app that you use everyday. Please check out our project page(http://www.examplestudio.example/projects/messenger) or email us at developer@examplestudio.example.";
		app.setText(s_app);
		comp.setText("Example Studio(http://www.examplestudio.example) is an awesome whirlwind of talent, headed by Alex Doe(http://www.alexdoe.example) and Sam Roe(http://www.samroe.example).");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			
			// Starts Dodo with no intent flags and leaves this activity unfinished, so it stays on
			// the back stack beneath the new one.
			intent = new Intent(this, Dodo.class);
			startActivity(intent);
			break;


		}
		// Returns true for every item, so all selections count as handled, not just home.
		return true;
	}
}

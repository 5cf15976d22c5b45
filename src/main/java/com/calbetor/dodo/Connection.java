package com.calbetor.dodo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Screen shown when no connection is available. Its result tells the caller to carry on
 * (RESULT_OK) or give up (RESULT_CANCELED).
 */
public class Connection extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("Unable to connect");

		// Define a new layout.
		LinearLayout l = new LinearLayout(this);
		setContentView(l);

		// Create two buttons.
		Button b1 = new Button(this);
		Button b2 = new Button(this);

		// Set the text for each button.
		b1.setText("Retry");
		b1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {

				// only leave once a connection is available
				if (((MyApplication) getApplication()).isConnected()) {
					// While there is still no connection, Retry sets no result and the screen
					// stays open.
					setResult(RESULT_OK);
					finish();
				}
			}
		});

		b2.setText("Exit");
		b2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Add the buttons to the layout.
		l.addView(b1);
		l.addView(b2);

	}

}

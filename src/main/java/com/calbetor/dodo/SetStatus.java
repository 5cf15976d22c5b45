/*
 * Dialog that shows the current account's presence and status text and writes both back on OK. The
 * spinner position and the Account.PresenceType ordinal are used interchangeably in both
 * directions, so the spinner entries must stay in the same order as the enum constants. OK
 * finishes with RESULT_OK and Cancel with RESULT_CANCELED, and only OK changes the account.
 */
package com.calbetor.dodo;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.calbetor.dodo.themable.ThemeableDialogActivity;

/**
 * Sets the presence and status message of the application's current account.
 */
public class SetStatus extends ThemeableDialogActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_status);

		final Account account = ((MyApplication) getApplication()).getCurrentAccount();
		final Spinner presence = (Spinner) findViewById(R.id.presence_spinner);
		final EditText status = (EditText) findViewById(R.id.status_text);
		presence.setSelection(account.getPresence().ordinal());
		status.setText(account.getStatus());

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Example: position 1 maps to values()[1], which AccountTest expects to be Away; a
				// spinner with more entries than enum constants would throw
				// ArrayIndexOutOfBoundsException here.
				account.setPresence(Account.PresenceType.values()[presence.getSelectedItemPosition()], status.getText().toString());
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}

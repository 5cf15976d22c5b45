/*
 * A dialog activity that lets the user choose one of the application's accounts from a spinner and
 * add a contact address to it. The chosen account starts as the first account in the set's
 * iteration order and then follows the spinner selection. OK passes the typed address to that
 * account's addContact, and Cancel finishes with RESULT_CANCELED. A nested adapter colours the
 * spinner text from a theme attribute.
 */
package com.calbetor.dodo;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetor.dodo.themable.ThemeableDialogActivity;

import java.util.ArrayList;
import java.util.Set;

public class AddContact extends ThemeableDialogActivity
{
	/**
	 * This is the account that OK adds to. It is null when the spinner reports no selection.
	 */
	Account account;
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.add_contact);
        setTitle(this.getBaseContext().getResources().getString(R.string.add_contact_title));
        
        final Set<Account> accounts = ((MyApplication)this.getApplication()).getAccounts();
        
        ArrayList<String> email = new ArrayList<String>();
        int place = 0;
        // The names are listed in the set's iteration order and the first account is preselected,
        // so it matches spinner position 0 chosen below.
        for(Account a: accounts)
        {
        	if(place == 0){
        		account = a;
        	}
        	place++;
        	email.add(a.getUsername());
        }
        
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        AccountAdapter adapter = new AccountAdapter(this,0,email);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                String email = (String) parent.getItemAtPosition(pos);
                for(Account a: accounts)
                {
                	// Accounts are matched by exact username. If two accounts share a username,
                	// the last one in iteration order wins.
                	if(a.getUsername().equals(email))
                	{
                		account = a;
                	}
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                account = null;
            }
        });
        
        Button ok = (Button) findViewById(R.id.Submit_Contact_OK);
    	ok.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View arg0) {
    			EditText contactEmail = (EditText) findViewById(R.id.Contact_Email);
    			String contact = contactEmail.getText().toString();
    			// Only a duplicate, signalled by IllegalArgumentException, or no account to add to
    			// keeps the dialog open. A false return from addContact still finishes with RESULT_OK.
    			if(account == null)
    				return;
    			try{
    				// The address goes in as typed, with no trimming; addContact does the
    				// duplicate check.
    				account.addContact(contact);
    			}
    			catch(IllegalArgumentException e){
					Toast.makeText(getApplicationContext(), "A contact already exists with this username", Toast.LENGTH_SHORT).show();
					return;
    			}
    			AddContact.this.setResult(RESULT_OK);
    	    	AddContact.this.finish();
    		}
    	});
    		
    	Button cancel = (Button) findViewById(R.id.Submit_Contact_Cancel);
    	cancel.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View arg0) {
    			AddContact.this.setResult(RESULT_CANCELED);
    	    	AddContact.this.finish();
    		}
    	});
		
    	
    	
    }
    
    //Adapter that applies the theme's spinner text colour to the account list.
	private class AccountAdapter extends ArrayAdapter<String>{

		/**
		 * These fields keep the constructor's arguments; the list passed to super is the same one
		 * shown.
		 */
		private ArrayList<String> items;
		private int place;
		private Context context;
		 
		public AccountAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
			// The layout passed to super is the dropdown item layout, whatever id the caller
			// gives. It must contain android.R.id.text1, which both overrides look up.
			super(context, android.R.layout.simple_spinner_dropdown_item, items);
	        this.items = items;
	        this.context = context;
		}

		@Override
		public View getView(int position,View convertView, ViewGroup parent)
		{
			View view = super.getView(position,convertView,parent);
			
			TextView text = (TextView) view.findViewById(android.R.id.text1);
			
			TypedValue textType = new TypedValue();
			// The attribute is resolved with references followed, and its resourceId is loaded as
			// a colour state list. The theme must therefore point this attribute at a colour
			// resource, or getColorStateList fails.
			AddContact.this.getTheme().resolveAttribute(R.attr.add_contact_spinner_text_color, textType, true);
			
			text.setTextColor(AddContact.this.getResources().getColorStateList(textType.resourceId));
			
			
			return view;
		}
		
		@Override
		public View getDropDownView(int position,View convertView, ViewGroup parent)
		{
			// The dropdown rows are built with the same view and colour as the closed spinner.
			View view = super.getView(position,convertView,parent);
			
			TextView text = (TextView) view.findViewById(android.R.id.text1);
			
			TypedValue textType = new TypedValue();
			AddContact.this.getTheme().resolveAttribute(R.attr.add_contact_spinner_text_color, textType, true);
			
			text.setTextColor(AddContact.this.getResources().getColorStateList(textType.resourceId));
			
			return view;
		}
	}
 
}

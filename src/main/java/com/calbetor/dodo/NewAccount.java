/*
 * Shows a dialog-styled list of account types. A tap closes the list and opens AccountType with an
 * Icon extra naming the chosen service. AccountAdapter draws each row from row_account_type,
 * showing the type's display name and an icon picked by matching that name.
 */
package com.calbetor.dodo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetor.dodo.themable.ThemeableDialogListActivity;

public class NewAccount extends ThemeableDialogListActivity {
	
	/**
	 * Order matters: onListItemClick maps positions 0, 1 and 2 to the extras google, facebook and
	 * xmpp.
	 */
	final String[] ACCOUNT_TYPES = {"Google Talk", "Facebook Chat", "XMPP"};
	private AccountAdapter accountAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTitle(this.getBaseContext().getResources().getString(R.string.new_account_title));
		
		accountAdapter = new AccountAdapter(this, R.layout.account_type, ACCOUNT_TYPES);
		setListAdapter(accountAdapter);
		getListView().setTextFilterEnabled(true);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Any other position keeps this plain intent, so AccountType starts without an Icon extra.
		Intent account = new Intent(getApplicationContext(), AccountType.class);
        
        if(position == 0) {
        	account = new Intent(getApplicationContext(), AccountType.class);
        	account.putExtra("Icon", "google");
        } else if(position == 1) {
        	account = new Intent(getApplicationContext(), AccountType.class);
        	account.putExtra("Icon", "facebook");
        } else if(position == 2) {
        	account = new Intent(getApplicationContext(), AccountType.class);
        	account.putExtra("Icon", "xmpp");
        }
        
        // finish comes first, so this list is not left under AccountType on the back stack.
        finish();
        startActivity(account);
	}
	
	/**
	 * Keeps its own reference to the names so that getView can read them by position.
	 */
	private class AccountAdapter extends ArrayAdapter<String> {
        private String[] items;

        public AccountAdapter(Context context, int textViewResourceId, String[] items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
        	
                // A recycled row comes with its cached child views in the tag, so only new rows
                // are inflated and searched.
                if(convertView == null) {
                	holder = new ViewHolder();
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.row_account_type, null);
                    
                    holder.serviceName = (TextView) convertView.findViewById(R.id.service_name);
                    holder.serviceIcon = (ImageView) convertView.findViewById(R.id.service_icon);
                    
                    convertView.setTag(holder);
                } else {
                	holder = (ViewHolder) convertView.getTag();
                	
                }
                String account = items[position];
                holder.serviceName.setText(account);
                
                TypedValue serviceNameColor = new TypedValue();
        	    NewAccount.this.getTheme().resolveAttribute(R.attr.account_new_text_color, serviceNameColor, true);
        		
        		Bitmap bitmap;
        		// The icon is chosen by display name: Google Talk and Facebook Chat have their own
        		// drawables, and any other name, such as XMPP, gets the xmpp drawable. The bitmap
        		// is decoded on every call, for recycled rows too.
        		if(account.equals("Google Talk")) {
        			bitmap = BitmapFactory.decodeResource(NewAccount.this.getResources(), R.drawable.google);
        		} else if(account.equals("Facebook Chat")) {
        			bitmap = BitmapFactory.decodeResource(NewAccount.this.getResources(), R.drawable.facebook);
        		} else if(account.equals("Windows Live Messenger")) {
        			bitmap = BitmapFactory.decodeResource(NewAccount.this.getResources(), R.drawable.msn);
        		} else {
        			bitmap = BitmapFactory.decodeResource(NewAccount.this.getResources(), R.drawable.xmpp);
        		}
                holder.serviceIcon.setImageBitmap(bitmap);
                
                return convertView;
        }
	}
	
	/**
	 * Caches a row's child views; each inflated row stores one as its tag.
	 */
	static class ViewHolder {
    	TextView serviceName;
    	ImageView serviceIcon;
    	int position;
    }
}

/*
 * Shows the application's current friend in a dialog-style screen and lets the user edit the
 * friend's nickname. onCreate reads the friend and its account from the application object, then
 * fills in the badge, presence icon, account line, email and status, and puts the current name in
 * the nickname field. Done passes the edited text to friend.changeName and returns RESULT_OK;
 * Revert returns RESULT_CANCELED without changing anything.
 */
package com.calbetor.dodo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbetor.dodo.themable.ThemeableDialogActivity;
import com.loopj.android.image.SmartQuickContactBadge;

public class ViewContact extends ThemeableDialogActivity {

		private EditText nickname;
		private Friend friend;
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			((MyApplication)getApplication()).setCurrentActivity(this);
			setContentView(R.layout.view_contact);			
	     	// Makes the dialog window span the full width while its height follows the content.
	     	getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);	     	
	    	
	     	
			// The current friend must be set on the application before this screen starts, or the
			// calls below have no friend to read.
			friend = ((MyApplication)getApplication()).getCurrentFriend();
			Account a = friend.getAccount();
			this.setTitle(this.getBaseContext().getResources().getString(R.string.view_contact_title));
	     	
	       	SmartQuickContactBadge imgLogo =(SmartQuickContactBadge) findViewById( R.id.icon );
	    	ImageView im_status = (ImageView) findViewById( R.id.FriendStatus );
	    	TextView e = (TextView) findViewById( R.id.FriendEmail );
	    	TextView n = (TextView) findViewById( R.id.Account );
	    	TextView s = (TextView) findViewById( R.id.Status );
	    	nickname = (EditText) findViewById( R.id.NickName );

            imgLogo.setImage(new SmackContactImage(this.getBaseContext(), friend));
            imgLogo.assignContactFromEmail(friend.getEmail(), true);
  	        
            // Any presence other than Available, Away or Busy shows the offline icon.
            if (friend.getPresence().equals(Friend.PresenceType.Available)) {
            	im_status.setImageDrawable(getResources().getDrawable(R.drawable.presence_online));
            }
            else if (friend.getPresence().equals(Friend.PresenceType.Away)) {
            	im_status.setImageDrawable(getResources().getDrawable(R.drawable.presence_away));
            } else if (friend.getPresence().equals(Friend.PresenceType.Busy)) {
            	im_status.setImageDrawable(getResources().getDrawable(R.drawable.presence_busy));
            } else {
            	im_status.setImageDrawable(getResources().getDrawable(R.drawable.presence_offline));                    		
            }
            
            
            // The account line joins username and account type with a slash, e.g. "username/XMPP".
            n.setText(a.getUsername() + "/" + a.getAccountType());
            e.setText(friend.getEmail());
            String local_name = friend.getName();	            
            // A null name is shown as an empty field instead of the text "null".
            nickname.setText((local_name != null) ? local_name: "");
            s.setText(friend.getStatus());
            
  	        n.setSelected(true);
  	        e.setSelected(true);
  	        s.setSelected(true);
  	        
	        Button ok_button = (Button) this.findViewById(R.id.Done);
	        ok_button.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View arg0) {
						// The field's text is always passed on, even if unchanged or empty.
						friend.changeName(nickname.getText().toString());

						ViewContact.this.setResult(RESULT_OK);
						ViewContact.this.finish();
				}
	        });

	        Button cancel_button = (Button) this.findViewById(R.id.Revert);
	        cancel_button.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View arg0) {
					ViewContact.this.setResult(RESULT_CANCELED);
					ViewContact.this.finish();
				}
	        });	        
		}
}

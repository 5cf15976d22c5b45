/*
 * Background service that loads the saved accounts and keeps them connected. Each start command
 * picks a context, the application's current activity if there is one and otherwise the base
 * context. When no accounts are loaded it reads the accounts table and either hands the cursor and
 * row count to AccountLoginTask or opens the new-account screen. It then starts a thread that
 * every ten minutes logs in disconnected accounts and re-sends the presence of connected ones.
 * getPacketListener builds the listener that adds incoming chat messages to the sending friend's
 * conversation.
 */
package com.calbetor.dodo;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.IBinder;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class MessengerService extends Service {
	private AccountLoginTask aTask;
	/**
	 * 10 * 60 * 1000 = 600000 ms, so the keep-alive loop runs a pass every ten minutes.
	 */
	private static final long ACCOUNT_REFRESH = 10 * 60 * 1000;
   
    @Override
    public void onCreate() {        
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        
        MyApplication application = (MyApplication) getApplication();
        Context fullcontext = getBaseContext();
        if (application != null) {
        	Activity currentActivity = application.getCurrentActivity();
            if (currentActivity != null) {
                fullcontext = currentActivity;
            } 
        }
        
        if (((MyApplication) getApplication()).getAccounts().size() == 0) {
        	DodoDatabase ddb = new DodoDatabase(fullcontext);
    		SQLiteQueryBuilder qb=new SQLiteQueryBuilder();
    		SQLiteDatabase db = ddb.getReadableDatabase();
    		qb.setTables("accounts");
    		Cursor c = qb.query(db, null, null, null, null, null, null);
    		int numAccounts = c.getCount();
    		if (numAccounts > 0) {
    			// The task receives the open cursor along with the row count.
    			aTask = new AccountLoginTask(c, fullcontext, getApplication());
    			aTask.execute(numAccounts);
    		} else {
    			Intent myIntent = new Intent(getApplicationContext(), NewAccount.class);
    		    // FLAG_ACTIVITY_NEW_TASK is required when a service, not an activity, starts an
    		    // activity.
    		    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(myIntent);
    			c.close();
    		}
    	    ddb.close();
        }
        
        // The loop never ends; an interrupt is only logged and the next pass still runs.
        Thread keepAlive = new Thread() {

    		public void run() {
    			for (;;) {
	    			connectAccounts();

	    			try {
	    				sleep(ACCOUNT_REFRESH);	
	    			} catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}			
    			}
    		}
    	};	
    	  

    	keepAlive.start();

        // START_STICKY_COMPATIBILITY lets the system restart the service after it is killed,
        // without a promise that onStartCommand is called again.
        return START_STICKY_COMPATIBILITY;       
    }
    @Override
    public IBinder onBind(Intent intent) {
       return null;
    }   
    
    /**
     * Each account's login or presence refresh runs on its own thread, so a slow account does not
     * hold up the others or the keep-alive loop.
     */
    private void connectAccounts() {
    	Set<Account> accounts = ((MyApplication) getApplication()).getAccounts();
    	Iterator<Account> i = accounts.iterator();
    	while (i.hasNext()) {
 			final Account account = i.next();
			if (account.getConnection() != null) {
	    		if (!account.getConnection().isConnected()) {
	    			Thread threadConnect = new Thread() {
	    				
	    	    		public void run() {
	    	    			account.login();
	    	    		}

					};
	    				
	    			threadConnect.start();	    			
				} else { 
					Thread threadPresence = new Thread() {
						
		    	    	public void run() {
		    	           	Account.PresenceType presencetype = account.getPresence();
		    	           	String status = account.getStatus();	    				
		    	           	// Re-sends the account's current presence and status unchanged on the
		    	           	// live connection.
		    	           	account.setPresence(presencetype, status);
		    	    	}
		    	    };	
		    	    
		    	    threadPresence.start();	    			
				}
			} else {
				Thread threadConnect = new Thread() {
    				
        			public void run() {
        		       	account.login();
        			}
    	    	};
    	    	
    	    	threadConnect.start();
			}
    	}
    }	
    
    public static PacketListener getPacketListener(final Account account) {
		PacketListener myListener = new PacketListener() {
			@Override
			public void processPacket(Packet p) {
				Message msg = (Message) p;
				if (msg.getBody() != null) {    					
					String fromAddress;
					try {
						// Strips the resource, e.g. "user@host/phone" becomes "user@host"; with no
						// slash lastIndexOf gives -1, substring throws, and the whole address is
						// used.
						fromAddress = p.getFrom().substring(0, p.getFrom().lastIndexOf("/"));
					} catch (Exception e) {
						fromAddress = p.getFrom();
					}
					// The lookup uses the lowercased address, and a sender missing from
					// account.friends is dropped.
					Friend friend = fromAddress != null ? account.friends.get(fromAddress.toLowerCase()) : null;
					if (friend == null) {
						return;
					}
					ChatMessage chatMessage = new ChatMessage();
					chatMessage.setFriend(friend);
					chatMessage.setMessage(msg.getBody());
					// The message is dated when it is received here, not when it was sent.
					chatMessage.setDate(new Date());

					// Add the incoming message to the sender's conversation
					friend.addMessage(chatMessage);
				}
			}
		};
		
		return myListener;
    }    

    
}

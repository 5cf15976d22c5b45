/*
 * Creates the app's SQLite schema of accounts, friends, messages and participants, using column
 * names from ContentDescriptor; SQLiteOpenHelper calls onCreate once, when the database file does
 * not yet exist.
 */
package com.calbetor.dodo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calbetor.dodo.ContentDescriptor.Accounts;
import com.calbetor.dodo.ContentDescriptor.Friends;
import com.calbetor.dodo.ContentDescriptor.Messages;
import com.calbetor.dodo.ContentDescriptor.Participants;

public class DodoDatabase extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper compares this with the stored version and calls onUpgrade when it is
	 * raised.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Assigned only inside onCreate, so it stays null when the file already existed.
	 */
	private SQLiteDatabase database;

	private static final String DATABASE_NAME = "dodo.db";

	public DodoDatabase(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		database = db;

		// Each table's UNIQUE(_id) ON CONFLICT REPLACE makes an insert with an existing _id
		// replace that row instead of failing.
		database.execSQL("CREATE TABLE " + Accounts.NAME + " ( "
				+ Accounts.Cols.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Accounts.Cols.USERNAME + " TEXT NOT NULL, "
				+ Accounts.Cols.PASSWD + " TEXT NOT NULL, "
				+ Accounts.Cols.TYPE + " TEXT , "
				+ Accounts.Cols.SERVER_URL + " TEXT NOT NULL, "
				+ Accounts.Cols.SERVER_NAME + " TEXT , "
				+ Accounts.Cols.SERVER_PORT + " INTEGER , " + "UNIQUE ("
				+ Accounts.Cols.ID + ") ON CONFLICT REPLACE)");

		database.execSQL("CREATE TABLE " + Friends.NAME + " ( "
				+ Friends.Cols.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Friends.Cols.FRIEND + " TEXT NOT NULL, "
				+ Friends.Cols.ACCOUNT + " INTEGER , "
				+ Friends.Cols.NICKNAME + " TEXT , " + "UNIQUE ("
				+ Friends.Cols.ID + ") ON CONFLICT REPLACE)");

		database.execSQL("CREATE TABLE " + Messages.NAME + " ( "
				+ Messages.Cols.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Messages.Cols.ACCOUNT + " INTEGER NOT NULL, "
				+ Messages.Cols.MESSAGE + " TEXT, " + Messages.Cols.SENDER
				+ " TEXT, " + Messages.Cols.TIME + " TIMESTAMP, "
				+ "UNIQUE (" + Messages.Cols.ID + ") ON CONFLICT REPLACE)");

		// No key here: each row links a message _id to a friends _id, which
		// Friend.getMessagesFromDb joins on to load one friend's messages.
		database.execSQL("CREATE TABLE " + Participants.NAME + " ( "
				+ Participants.Cols.ID + " INTEGER NOT NULL, "
				+ Participants.Cols.FRIEND + " INTEGER NOT NULL )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}

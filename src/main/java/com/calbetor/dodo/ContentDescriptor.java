package com.calbetor.dodo;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Shared provider authority, URIs, MIME types, and the table and column names used to build the
 * schema and queries. It cannot be instantiated.
 */
public class ContentDescriptor {

	public static final String AUTHORITY = "com.calbetor.dodo.friends";
	private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * namespace for friends
	 */
	public static class Friends {
		public static final String NAME = "friends";
		public static final Uri CONTENT_URI = BASE_URI.buildUpon()
				.appendPath(NAME).build();

		/**
		 * define the names for this table
		 */
		public static final String PATH = "friends";
		/**
		 * In a UriMatcher pattern "*" matches any single segment, so "friends/abc" matches this
		 * but "friends/abc/def" does not.
		 */
		public static final String PATH_FOR_ID = "friends/*";

		public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.com.calbetor.dodo";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.calbetor.dodo";

		/**
		 * These are the tokens URI_MATCHER returns. They must differ from each other and from
		 * UriMatcher.NO_MATCH (-1).
		 */
		public static final int PATH_TOKEN = 100;
		public static final int PATH_FOR_ID_TOKEN = 200;

		/**
		 * namespace for col. names
		 */
		public static class Cols {
			public static final String ID = "_id";
			public static final String FRIEND = "friend_id";
			public static final String ACCOUNT = "account_id";
			/**
			 * These strings are the literal SQL column names. Renaming one changes the schema, and
			 * databases that already exist keep the old name.
			 */
			public static final String NICKNAME = "fiend_name";
		}

	}

	/**
	 * namespace for accounts
	 */
	public static class Accounts {
		public static final String NAME = "accounts";

		/**
		 * namespace for column names
		 */
		public static class Cols {
			public static final String ID = "_id";
			public static final String USERNAME = "username";
			public static final String PASSWD = "password_hash";
			public static final String TYPE = "account_type";
			public static final String SERVER_URL = "server_address";
			public static final String SERVER_NAME = "server_name";
			public static final String SERVER_PORT = "server_port";
			public static final String ACCOUNT = "account_id";
		}
	}

	/**
	 * namespace for conversations
	 */
	public static class Messages {
		public static final String NAME = "messages";

		/**
		 * namespace for column names
		 */
		public static class Cols {
			public static final String ID = "_id";
			public static final String ACCOUNT = "account_id";
			public static final String SENDER = "sender_id";
			public static final String TIME = "timestamp";
			public static final String MESSAGE = "message";
		}

	}

	/**
	 * Join table for messages. ID holds a messages._id and FRIEND holds a friends._id.
	 */
	public static class Participants {
		public static final String NAME = "participants";

		public static class Cols {
			public static final String ID = "_id";
			public static final String FRIEND = "friend_id";
		}
	}

	// define a uri matcher for each provider uri
	public static final UriMatcher URI_MATCHER = buildUriMatcher();

	/**
	 * build a uri matcher to match the given uris
	 */
	private static UriMatcher buildUriMatcher() {
		// Any URI not added below matches as NO_MATCH.
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		// match path for all friends
		matcher.addURI(AUTHORITY, Friends.PATH, Friends.PATH_TOKEN);

		// match path for a single id
		matcher.addURI(AUTHORITY, Friends.PATH_FOR_ID,
				Friends.PATH_FOR_ID_TOKEN);

		// return the constructed matcher
		return matcher;
	}

	private ContentDescriptor() {
	}
}

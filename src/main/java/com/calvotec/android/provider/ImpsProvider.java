/*
 * Serves the messages_info and user_contacts tables of the logged-in account's database through
 * content URIs, with each table reachable as a whole or by numeric row id. The constructor fills a
 * UriMatcher that maps each path to a code. query, insert, update, delete and getType each switch
 * on that code and throw IllegalArgumentException for any other URI. Before touching the database,
 * every data method goes through helper(), which reopens the database whenever the login name held
 * statically by MessagesReceiveService has changed since the last call.
 */
package com.calvotec.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.DBCreateHelper;

public class ImpsProvider extends ContentProvider {
	
	private static final String AUTHORITY = "calvotec.imps.provider";
	
	/**
	 * Starts with NO_MATCH, so URIs outside the four registered paths match -1 and reach each
	 * switch's default branch.
	 */
	protected final UriMatcher mUrlMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	protected static final int MATCH_MESSAGES = 20;
	protected static final int MATCH_MESSAGE = 21;
	protected static final int MATCH_CONTACTS = 10;
	protected static final int MATCH_CONTACT  = 11;
	protected SQLiteOpenHelper mOpenHelper;
	/**
	 * Login name the current helper was opened for; it is compared with the live one on every data
	 * access.
	 */
	private String mName;

	public ImpsProvider() {
		setupImUrlMatchers(AUTHORITY);
	}

	private void setupImUrlMatchers(String auth) {
		mUrlMatcher.addURI(auth, "messages_info", MATCH_MESSAGES);
		// The # wildcard matches only numeric segments, so messages_info/abc falls to the default
		// branch and throws.
		mUrlMatcher.addURI(auth, "messages_info/#", MATCH_MESSAGE);
		mUrlMatcher.addURI(auth, "user_contacts", MATCH_CONTACTS);
		mUrlMatcher.addURI(auth, "user_contacts/#", MATCH_CONTACT);
	}

	@Override
	public boolean onCreate() {
		// lognName is null before login; helper() opens the logged-in account's database.
		mOpenHelper = new DBCreateHelper(getContext(), mName = MessagesReceiveService.lognName);
		return false;
	}

	/**
	 * Returns the helper for the current login, closing the old one first when the name changed.
	 * For example, after the account switches from a to b, the next query closes a's database and
	 * opens b's. TextUtils.equals treats two nulls as equal, so nothing is reopened while nobody
	 * is logged in.
	 */
	private SQLiteOpenHelper helper() {
		if (!TextUtils.equals(mName, MessagesReceiveService.lognName)) {
			mOpenHelper.close();
			mOpenHelper = new DBCreateHelper(getContext(), mName = MessagesReceiveService.lognName);
		}
		return mOpenHelper;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper().getReadableDatabase();
		Cursor cursor = null;
		long id=0;
		String _id;
		switch (mUrlMatcher.match(url)) {
			case MATCH_MESSAGES:
				cursor = db.query("messages_info", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case MATCH_MESSAGE:
				id = ContentUris.parseId(url);
				_id = "_id="+ id;
	            // The id from the URI is ANDed onto the caller's selection. For example,
	            // messages_info/5 with "status=0" becomes "(status=0) and _id=5"; a null or empty
	            // selection becomes just "_id=5".
	            selection = (selection == null || "".equals(selection))?(_id):("("+selection+") and "+_id);
				cursor = db.query("messages_info", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case MATCH_CONTACTS:
				cursor = db.query("user_contacts", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			// Same id narrowing as for a single message, applied to user_contacts.
			case MATCH_CONTACT:
				id = ContentUris.parseId(url);
				_id = "_id="+ id;
	            selection = (selection == null || "".equals(selection))?(_id):("("+selection+") and "+_id);
				cursor = db.query("user_contacts", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			default:
				throw new IllegalArgumentException("Unkwon Uri:"
						+ url.toString());
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// dir types describe the collection URIs and item types the single-row ones.
		String type;
		switch (mUrlMatcher.match(uri)) {
		case MATCH_MESSAGES:
			type = "vnd.android.cursor.dir/messages_info";
			break;
		case MATCH_MESSAGE:
			type = "vnd.android.cursor.item/messages_info";
			break;
		case MATCH_CONTACTS:
			type = "vnd.android.cursor.dir/user_contacts";
			break;
		case MATCH_CONTACT:
			type = "vnd.android.cursor.item/user_contacts";
			break;
		default:
			throw new IllegalArgumentException("Unkwon Uri:"
					+ uri.toString());
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper().getWritableDatabase();
		Uri insertedUri;
		long rowid=0;
		// Only the collection URIs accept inserts; a row-id URI throws just like an unknown one.
		switch(mUrlMatcher.match(uri)){
		case MATCH_MESSAGES:
			// CONTENT is the null-column hack: if values is empty, that column is written as NULL
			// so SQLite still gets a valid insert. On failure insert returns -1, and that -1 is
			// appended to the returned URI.
			rowid = db.insert("messages_info", Imps.MessageColumns.CONTENT, values);
            insertedUri = ContentUris.withAppendedId(uri, rowid);
            // Observers of the collection URI learn of the new row; update and delete here send no
            // notification.
            getContext().getContentResolver().notifyChange(uri, null);
			break;
		case MATCH_CONTACTS:
			// NAME plays the null-column role for contacts.
			rowid = db.insert("user_contacts", Imps.ContactColumns.NAME, values);
            insertedUri = ContentUris.withAppendedId(uri, rowid);
            getContext().getContentResolver().notifyChange(uri, null);
			break;
		default:
			throw new IllegalArgumentException("Unkwon Uri:"
					+ uri.toString());
		}
		return insertedUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Returns the number of rows removed; a null selection on a collection URI removes every
		// row of that table.
		SQLiteDatabase db = helper().getWritableDatabase();
		int n=0;
		String _id = "";
		long id = 0;
		switch(mUrlMatcher.match(uri)){
		case MATCH_MESSAGES:
			n = db.delete("messages_info", selection, selectionArgs);
			break;
		case MATCH_MESSAGE:
			id = ContentUris.parseId(uri);
			_id = "_id="+ id;
            // Narrows to the URI's row exactly as query does.
            selection = (selection == null || "".equals(selection))?(_id):("("+selection+") and "+_id);
			n = db.delete("messages_info", selection, selectionArgs);
			break;
		case MATCH_CONTACTS:
			n = db.delete("user_contacts", selection, selectionArgs);
			break;
		case MATCH_CONTACT:
			id = ContentUris.parseId(uri);
			_id = "_id="+ id;
            selection = (selection == null || "".equals(selection))?(_id):("("+selection+") and "+_id);
			n = db.delete("user_contacts", selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unkwon Uri:"
					+ uri.toString());
		}
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Returns the count of rows changed; row-id URIs narrow the caller's selection exactly as
		// query does.
		SQLiteDatabase db = helper().getWritableDatabase();
		int n=0;
		String _id = "";
		long id = 0;
		switch(mUrlMatcher.match(uri)){
		case MATCH_MESSAGES:
			n = db.update("messages_info", values, selection, selectionArgs);
			break;
		case MATCH_MESSAGE:
			id = ContentUris.parseId(uri);
			_id = "_id="+ id;
            selection = (selection == null || "".equals(selection))?(_id):("("+selection+") and "+_id);
			n = db.update("messages_info", values, selection, selectionArgs);
			break;
		case MATCH_CONTACTS:
			n = db.update("user_contacts", values, selection, selectionArgs);
			break;
		case MATCH_CONTACT:
			id = ContentUris.parseId(uri);
			_id = "_id="+ id;
            selection = (selection == null || "".equals(selection))?(_id):("("+selection+") and "+_id);
			n = db.update("user_contacts", values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unkwon Uri:"
					+ uri.toString());
		}
		return n;
	}

}

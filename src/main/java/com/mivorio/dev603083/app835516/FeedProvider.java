/*
 * Serves the channels and items tables of one SQLite database, which DatabaseHelper creates on
 * first open. Each call matches the URI to a code, maps it to a table through tableFor, runs the
 * SQL and then notifies the table's URI, so cursors registered in query reload. insertChannel and
 * insertItem rely on the UNIQUE constraints made in DatabaseHelper.onCreate to turn repeated
 * inserts into lookups or updates. Only query accepts a channel id URI, insert accepts only the
 * channels URI and bulkInsert handles only the items URI.
 */
package com.mivorio.dev603083.app835516;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.mivorio.dev603083.app835516.FeedContract.ChannelsTable;
import com.mivorio.dev603083.app835516.FeedContract.ItemsTable;

/**
 * Content provider behind FeedContract, over a SQLite database. Inserting a channel whose link is
 * already stored gives back that row; a bulk-inserted item whose (channel_id, link) is already
 * stored updates that row. Items come in a fixed default order, newest first.
 */
public class FeedProvider extends ContentProvider {
	private static final int CHANNELS = 1;
	private static final int CHANNEL_ID = 2;
	private static final int ITEMS = 3;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(FeedContract.AUTHORITY, ChannelsTable.TABLE_NAME, CHANNELS);
		MATCHER.addURI(FeedContract.AUTHORITY, ChannelsTable.TABLE_NAME + "/#", CHANNEL_ID);
		MATCHER.addURI(FeedContract.AUTHORITY, ItemsTable.TABLE_NAME, ITEMS);
	}

	private DatabaseHelper helper;

	static final class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "feeds.db";
		private static final int DATABASE_VERSION = 1;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + ChannelsTable.TABLE_NAME + " ("
					+ ChannelsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ ChannelsTable.TITLE + " TEXT, "
					+ ChannelsTable.LINK + " TEXT UNIQUE, "
					+ ChannelsTable.LAST_UPDATE + " TEXT)");
			db.execSQL("CREATE TABLE " + ItemsTable.TABLE_NAME + " ("
					+ ItemsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ ItemsTable.CHANNEL_ID + " INTEGER, "
					+ ItemsTable.TITLE + " TEXT, "
					+ ItemsTable.SUMMARY + " TEXT, "
					+ ItemsTable.DESCRIPTION + " TEXT, "
					+ ItemsTable.CONTENT + " TEXT, "
					+ ItemsTable.LINK + " TEXT, "
					+ ItemsTable.MEDIA_LINK + " TEXT, "
					+ ItemsTable.PUBDATE + " TEXT, "
					+ ItemsTable.DATA + " TEXT, "
					+ ItemsTable.THUMB + " TEXT, "
					+ ItemsTable.LAST_UPDATE + " TEXT, "
					+ ItemsTable.PUB_TIME + " INTEGER, "
					+ "UNIQUE (" + ItemsTable.CHANNEL_ID + ", " + ItemsTable.LINK + "))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		String table;
		if (match == CHANNEL_ID) {
			// A channel is read back by its id.
			table = ChannelsTable.TABLE_NAME;
			// whereId puts the id placeholder last and argsWithId appends the id last, so the two
			// line up. For example, selection "title = ?" with args ["x"] on channels/7 becomes
			// "(title = ?) AND _id = ?" with ["x", "7"].
			selection = whereId(selection);
			selectionArgs = argsWithId(selectionArgs, uri);
		} else {
			table = tableFor(match, uri);
		}
		if (sortOrder == null && match == ITEMS) {
			sortOrder = ItemsTable.DEFAULT_SORT_ORDER;
		}
		Cursor cursor = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// tableUri maps a channel id query to the whole channels URI, so the cursor reloads after
		// any channel change, including the notifications sent by insert and update.
		cursor.setNotificationUri(getContext().getContentResolver(), tableUri(match));
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != CHANNELS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Uri result = insertChannel(helper.getWritableDatabase(), values);
		// A link that is already stored also returns a row, so a notification goes out then as
		// well, even though nothing was written.
		if (result != null) notifyChange(ChannelsTable.CONTENT_URI);
		return result;
	}

	/**
	 * Writes all items in one transaction and notifies once.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// For other URIs the base class inserts the rows one by one through insert, which rejects
		// every URI except the channels URI.
		if (MATCHER.match(uri) != ITEMS) return super.bulkInsert(uri, values);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				// Rows for which insertItem returns null are not counted, because neither the
				// insert nor the update could place them. The notification below goes out even
				// when the count is zero.
				if (insertItem(db, v) != null) count++;
			}
			// Without this call endTransaction rolls everything back, so an exception from any row
			// leaves none of the batch written.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange(ItemsTable.CONTENT_URI);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		// tableFor has no case for a channel id URI, so update and delete take only the two table
		// URIs and throw for a URI such as channels/7.
		String table = tableFor(match, uri);
		int count = helper.getWritableDatabase().update(table, values, selection, selectionArgs);
		if (count > 0) notifyChange(tableUri(match));
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		String table = tableFor(match, uri);
		int count = helper.getWritableDatabase().delete(table, selection, selectionArgs);
		if (count > 0) notifyChange(tableUri(match));
		return count;
	}

	/**
	 * Gives back the row of an already stored link unchanged (its last_update included).
	 */
	private static Uri insertChannel(SQLiteDatabase db, ContentValues values) {
		String link = values.getAsString(ChannelsTable.LINK);
		if (link != null) {
			// Looking the link up first, instead of letting the UNIQUE constraint reject the
			// insert, returns the existing id without touching its title or last_update.
			long id = findId(db, ChannelsTable.TABLE_NAME, ChannelsTable.LINK + " = ?", new String[] { link });
			if (id != -1) return ContentUris.withAppendedId(ChannelsTable.CONTENT_URI, id);
		}
		long id = db.insert(ChannelsTable.TABLE_NAME, null, values);
		return id == -1 ? null : ContentUris.withAppendedId(ChannelsTable.CONTENT_URI, id);
	}

	/**
	 * Inserts the item, or updates the stored one with the same channel and link and gives back
	 * its row.
	 */
	private static Uri insertItem(SQLiteDatabase db, ContentValues values) {
		// With CONFLICT_IGNORE, a row that breaks UNIQUE(channel_id, link) is skipped and -1 is
		// returned instead of an exception being thrown.
		long id = db.insertWithOnConflict(ItemsTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if (id == -1) {
			String where = ItemsTable.CHANNEL_ID + " = ? AND " + ItemsTable.LINK + " = ?";
			String[] args = new String[] {
					values.getAsString(ItemsTable.CHANNEL_ID), values.getAsString(ItemsTable.LINK)
			};
			// Without both key values the update below could not match the stored row, so the item
			// is dropped.
			if (args[0] == null || args[1] == null) return null;
			// Overwrites every column present in values, so a refresh replaces the stored title,
			// summary, last_update and similar fields. Columns absent from values keep what they
			// already hold.
			db.update(ItemsTable.TABLE_NAME, values, where, args);
			id = findId(db, ItemsTable.TABLE_NAME, where, args);
			if (id == -1) return null;
		}
		return ContentUris.withAppendedId(ItemsTable.CONTENT_URI, id);
	}

	private static long findId(SQLiteDatabase db, String table, String where, String[] args) {
		Cursor c = db.query(table, new String[] { "_id" }, where, args, null, null, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	private static String tableFor(int match, Uri uri) {
		switch (match) {
			case CHANNELS:
				return ChannelsTable.TABLE_NAME;
			case ITEMS:
				return ItemsTable.TABLE_NAME;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static Uri tableUri(int match) {
		return (match == CHANNELS || match == CHANNEL_ID) ? ChannelsTable.CONTENT_URI : ItemsTable.CONTENT_URI;
	}

	private static String whereId(String selection) {
		// The parentheses keep an OR in the caller's selection from binding to the id test: "a = ?
		// OR b = ?" becomes "(a = ? OR b = ?) AND _id = ?". A null or empty selection gives just
		// the id test.
		return (selection == null || selection.isEmpty()) ? "_id = ?" : "(" + selection + ") AND _id = ?";
	}

	private static String[] argsWithId(String[] selectionArgs, Uri uri) {
		String id = uri.getLastPathSegment();
		if (selectionArgs == null) return new String[] { id };
		String[] args = new String[selectionArgs.length + 1];
		System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
		args[selectionArgs.length] = id;
		return args;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}

package com.mivorio.dev603083.app835516;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Tables of the feed provider (FeedProvider): the channels (one per feed URL) and their items.
 */
public final class FeedContract {
	public static final String AUTHORITY = "com.mivorio.dev603083.app835516.feeds";
	static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

	public static final class ChannelsTable implements BaseColumns {
		static final String TABLE_NAME = "channels";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE_NAME);

		static final String TITLE = "title";
		// Unique: inserting a known link gives back the existing row.
		static final String LINK = "link";
		// DateParser.getCurrentDate() of the last completed refresh; null or "" when due.
		static final String LAST_UPDATE = "last_update";
	}

	public static final class ItemsTable implements BaseColumns {
		static final String TABLE_NAME = "items";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, TABLE_NAME);

		static final String CHANNEL_ID = "channel_id";
		static final String TITLE = "title";
		static final String SUMMARY = "summary";
		static final String DESCRIPTION = "description";
		static final String CONTENT = "content";
		// Unique per channel, so a refresh updates an item instead of adding it again.
		static final String LINK = "link";
		static final String MEDIA_LINK = "media_link";
		// The feed's date text, as DateParser.parse reads it.
		static final String PUBDATE = "pubdate";
		// Local file of the media (MediaStore style); nothing downloads media yet, so it stays null.
		static final String DATA = "_data";
		static final String THUMB = "thumb";
		// Refresh date of the last run that found the item in the feed (see RssRefreshDates).
		static final String LAST_UPDATE = "last_update";
		// pubdate in milliseconds, for the default order (newest first).
		static final String PUB_TIME = "pub_time";

		/**
		 * Rows are ordered newest pub_time first, and ascending _ID breaks ties, so two items with
		 * the same pub_time keep the order in which they were first inserted. FeedProvider applies
		 * this order only when an items query passes none.
		 */
		static final String DEFAULT_SORT_ORDER = PUB_TIME + " DESC, " + _ID + " ASC";
	}
}

/*
 * A start intent carries the feed url, the channel id and two flags, and onStartCommand hands them
 * to a new worker thread. That thread runs refresh and then stops the service for its own start
 * id. refresh sends the starting broadcast and fetches; if the service was not stopped, it writes
 * rows through writeItems, which also records the refresh stamp in shared preferences. The stopped
 * flag is the only state that the workers and onDestroy share.
 */
package com.mivorio.dev603083.app835516;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.mivorio.dev603083.app835516.FeedContract.ItemsTable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Refreshes one feed per start: fetches "URL", reads it (Playlist.parseFeed, RSS 2.0)
 * and writes its items under "CHANNEL_ID" into FeedContract.ItemsTable. It broadcasts
 * FEED_STARTING when it begins and FEED_PROCESSED when it ends, also after a failure, both
 * app-wide with the "URL" (RSSActivityBase listens with registerReceiver). A stop (the list's
 * onPause) drops the running refresh without writing or broadcasting.
 */
public class RssService extends Service {
	private static final String TAG = "RssService";
	static final String ACTION_FEED_STARTING = "com.mivorio.dev603083.app835516.intent.action.FEED_STARTING";
	static final String ACTION_FEED_PROCESSED = "com.mivorio.dev603083.app835516.intent.action.FEED_PROCESSED";
	/** Per channel id, the refresh date of the last completed refresh (see RSSContentActivity). */
	static final String REFRESH_DATES_PREFS = "com.mivorio.dev603083.app835516.RssRefreshDates";

	/**
	 * Written by onDestroy on the main thread and read by the workers, hence volatile; once set,
	 * it stays set for this service instance.
	 */
	private volatile boolean stopped;

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent == null) {
			// A null intent names no feed to refresh, so only this start is ended.
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final String url = intent.getStringExtra("URL");
		// A missing channel id gives -1, and the rows and the preference key then use "-1".
		final long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		final boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
		final boolean removeItems = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				refresh(url, channelId, mediaSupport, removeItems);
				// stopSelf with a start id stops the service only if no later start has arrived,
				// so overlapping refreshes keep it running until the newest one ends.
				stopSelf(startId);
			}
		}, TAG).start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void refresh(String url, long channelId, boolean mediaSupport, boolean removeItems) {
		// Sent before the fetch and before stopped is checked, so every refresh that begins
		// announces itself.
		sendFeedBroadcast(ACTION_FEED_STARTING, url);
		try {
			Playlist.Feed feed = Playlist.fetchFeed(url);
			if (!stopped) {
				writeItems(feed.items, channelId, mediaSupport, removeItems);
			}
		} catch (IOException e) {
			// A failed fetch leaves the table and the refresh date untouched, but the refresh
			// still ends with FEED_PROCESSED below.
			Log.w(TAG, "Feed " + url + " not refreshed: " + e);
		}
		if (!stopped) {
			sendFeedBroadcast(ACTION_FEED_PROCESSED, url);
		}
	}

	/**
	 * Stamps every item of the feed with this refresh's date, so the items still in the feed are
	 * those whose last_update is at or after the channel's date in RssRefreshDates.
	 */
	private void writeItems(List<Playlist.Feed.Item> items, long channelId, boolean mediaSupport, boolean removeItems) {
		// Compared as text in SQL (RSSContentActivity), so the stamp sorts like the time: ISO 8601 in UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
		// In UTC the XXX pattern prints Z, so every stamp has the same length and text order
		// matches time order.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String refreshDate = format.format(new Date());
		String channel = Long.toString(channelId);

		ContentValues[] rows = new ContentValues[items.size()];
		for (int i = 0; i < rows.length; i++) {
			Playlist.Feed.Item item = items.get(i);
			ContentValues v = new ContentValues();
			v.put(ItemsTable.CHANNEL_ID, channelId);
			v.put(ItemsTable.TITLE, item.title != null ? item.title : "");
			// The link keys the item in its channel; an item without one is known by its enclosure,
			// else by its guid, else by its title.
			String link = item.link != null ? item.link : item.enclosureUrl != null ? item.enclosureUrl
					: item.guid != null ? item.guid : item.title;
			v.put(ItemsTable.LINK, link != null ? link : "");
			v.put(ItemsTable.DESCRIPTION, item.description);
			v.put(ItemsTable.SUMMARY, item.summary);
			v.put(ItemsTable.CONTENT, item.content);
			v.put(ItemsTable.PUBDATE, item.date);
			Date date = DateParser.parse(item.date);
			// A missing or unparsable date leaves PUB_TIME out of the row.
			if (date != null) v.put(ItemsTable.PUB_TIME, date.getTime());
			// Without media support, the media link and thumbnail columns are left out of the row
			// entirely.
			if (mediaSupport) {
				v.put(ItemsTable.MEDIA_LINK, item.enclosureUrl);
				v.put(ItemsTable.THUMB, item.thumbnail);
			}
			v.put(ItemsTable.LAST_UPDATE, refreshDate);
			rows[i] = v;
		}

		ContentResolver resolver = getContentResolver();
		resolver.bulkInsert(ItemsTable.CONTENT_URI, rows);
		if (removeItems) {
			// Every row of this channel that was never stamped, or that carries an older stamp
			// than this write gave, is removed. The channel id goes as text because selection
			// arguments are strings.
			resolver.delete(ItemsTable.CONTENT_URI, ItemsTable.CHANNEL_ID + " = ? AND (" + ItemsTable.LAST_UPDATE
					+ " IS NULL OR " + ItemsTable.LAST_UPDATE + " < ?)", new String[] { channel, refreshDate });
		}
		// Saved only after the rows are written, and equal to their stamp; apply commits it
		// asynchronously.
		getSharedPreferences(REFRESH_DATES_PREFS, Context.MODE_PRIVATE).edit().putString(channel, refreshDate).apply();
	}

	private void sendFeedBroadcast(String action, String url) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage keeps the broadcast within this app's receivers.
		intent.setPackage(getPackageName());
		intent.putExtra("URL", url);
		sendBroadcast(intent);
	}
}

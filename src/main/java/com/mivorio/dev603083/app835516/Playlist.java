/*
 * Keeps an ordered list of audio tracks with a current index and, in SHUFFLE mode, a separate play
 * order. next and previous translate between list indexes and play-order positions through
 * positionOf and indexAt. Playlists come from three places. Builder turns parallel resource string
 * arrays into tracks. PlaylistExpander fetches each RSS feed the arrays name and puts the feed's
 * episodes in its place. PlaylistFile saves and restores a playlist as JSON in the app's files
 * directory. A static record of which array pairs contain feeds is shared by all threads and
 * guarded by locking on that map.
 */
package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracks a screen shows and the player plays, with the current track, the repeat and shuffle
 * modes and the channel information of the feed it was expanded from.
 */
public class Playlist {
	private static final String TAG = "Playlist";

	/**
	 * OFF stops after the last track when a track ends, ONE_TRACK replays the current track when
	 * it ends, and ALL_TRACKS wraps to the first; the name is what the JSON file stores.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the playlist moves on: the user asked, or the track ended. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public enum SortMode { MANUAL }

	public enum PlaybackMode { AUTOMATIC }

	/**
	 * Compared by isSamePlaylist and equalsPlaylist; Builder sets it to the playlist's name.
	 */
	public final String id;
	public String name;
	/** The assets folder that asset items are read from; null for the top of the assets. */
	public String folder;
	/** The screen the playlist belongs to: its full class name, and the first part of the name. */
	public String activityClassName;
	/**
	 * Derived by the constructor, so a playlist loaded from JSON gets it back from its name; for
	 * example, "Main/Episodes" gives "Main".
	 */
	public String activityName;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's state for this playlist. */
	public AudioService.State state = AudioService.State.Stopped;

	// Channel information, from the feed or copied from the playlist that was expanded.
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public String keywords;
	public String language;
	/**
	 * These four are never read from a feed; they only come from the expander's public fields or
	 * from a saved file.
	 */
	public String baseUrl;
	public String userId;
	public String fileType;
	public String trackType;

	/**
	 * A private copy made by the constructor. No method of this class adds or removes tracks, so
	 * the size is fixed once the playlist is built.
	 */
	private final List<AudioItem> items;
	/**
	 * Stays -1 or a valid index, because setCurrentIndex rejects anything else and next and
	 * previous only store values from indexAt.
	 */
	private int currentIndex = -1;
	/** The play order while shuffled: order[k] is the index played k-th. */
	private int[] order;

	/**
	 * Static, so every playlist and thread shares it; every access locks on the map itself.
	 */
	private static final Map<String, Boolean> expandableCache = new HashMap<>();

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = new ArrayList<>(items);
		if (name != null) {
			int slash = name.indexOf('/');
			activityName = slash >= 0 ? name.substring(0, slash) : name;
		}
	}

	/**
	 * Whether the arrays name a feed, so the playlist has to be expanded by a playlist manager
	 * rather than built from the arrays directly. Remembered until {@link #clearCache()}.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		// For example, arrays 7 and 9 give the key "7/9"; the same pair always finds the same
		// entry.
		String key = typesRes + "/" + filesRes;
		synchronized (expandableCache) {
			Boolean known = expandableCache.get(key);
			if (known != null) {
				return known;
			}
		}
		// The lock is released while the resources are read. Two threads may therefore compute the
		// same key at once, but both store the same answer.
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		boolean expandable = false;
		// Only indexes present in both arrays are checked, so a FEED type with no matching file
		// entry does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.FEED) {
				expandable = true;
			}
		}
		synchronized (expandableCache) {
			expandableCache.put(key, expandable);
		}
		return expandable;
	}

	public static void clearCache() {
		synchronized (expandableCache) {
			expandableCache.clear();
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** @return the item, or null for an index out of range */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** @return the uri of the item, or null for an index out of range */
	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/** @return the current index, or -1 when no track is current */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** @return false, leaving the current index as it is, when the index is out of range */
	public boolean setCurrentIndex(int index) {
		if (!isValidIndex(index)) {
			return false;
		}
		currentIndex = index;
		return true;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check keeps isCurrentIndex(-1) false even when no track is current.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** @return the index of the first item matching the given one, or -1 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	/** @return the index of the first item with the given uri, or -1 */
	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches, even a track whose uri is null.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same playlist, by id, whatever its tracks and their order now are.
	 */
	public boolean isSamePlaylist(Playlist other) {
		// TextUtils.equals treats two nulls as equal, so two playlists with null ids count as the
		// same.
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * The same instance, or a playlist with the same id and the same tracks in the same order.
	 */
	public boolean equalsPlaylist(Object other) {
		// Compares tracks in list order and ignores the shuffle order. It does not override
		// equals(), so hash-based collections still compare by identity.
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist p = (Playlist) other;
		if (!TextUtils.equals(id, p.id) || p.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!TextUtils.equals(items.get(i).uri, p.items.get(i).uri)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the other playlist plays the same tracks in the same order as this one.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int k = 0; k < items.size(); k++) {
			// Compares in play order on both sides, so a shuffled playlist matches another only if
			// both orders pick the same uris. indexAt may build a shuffle order for either
			// playlist as a side effect.
			if (!TextUtils.equals(items.get(indexAt(k)).uri, other.items.get(other.indexAt(k)).uri)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a new random play order, starting with the current track, for the SHUFFLE mode.
	 */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			// The current track is left out of the shuffle so that it can be put first below; with
			// no current track (-1), every index is shuffled.
			if (i != currentIndex) {
				indexes.add(i);
			}
		}
		Collections.shuffle(indexes);
		// Only a valid current index is put first. For example, with 4 tracks and current 2, the
		// order might be [2, 3, 0, 1].
		if (isValidIndex(currentIndex)) {
			indexes.add(0, currentIndex);
		}
		order = new int[indexes.size()];
		for (int k = 0; k < order.length; k++) {
			order[k] = indexes.get(k);
		}
	}

	private boolean shuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		// A missing order, or one made for a different track count, is replaced before use, so
		// indexAt never reads past the end.
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return true;
	}

	/** The index of the track played at the given place of the play order. */
	private int indexAt(int position) {
		// In SEQUENTIAL mode the position and the index are the same number.
		return shuffled() ? order[position] : position;
	}

	/**
	 * A linear search of the shuffle order. An index that is not in the order, such as -1, falls
	 * through and comes back unchanged.
	 */
	private int positionOf(int index) {
		if (shuffled()) {
			for (int k = 0; k < order.length; k++) {
				if (order[k] == index) {
					return k;
				}
			}
		}
		return index;
	}

	/**
	 * Moves to the next track of the play order. When the track ended (AUTOMATIC), ONE_TRACK stays
	 * on it, and after the last track only ALL_TRACKS starts again from the first; a MANUAL move
	 * always goes on, from the last track to the first.
	 *
	 * @return false when there is no next track; the current index is then left as it is
	 */
	public boolean next(AdvanceReason reason) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		// With no current track, playback starts at the first track of the play order; the repeat
		// mode is not consulted.
		if (currentIndex == -1) {
			currentIndex = indexAt(0);
			return true;
		}
		// The index is left unchanged and true is returned, so the caller replays the same track.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// For example, in sequential mode with 3 tracks and current 2, the position becomes 3.
		// When the track ended with repeat OFF, this returns false; a MANUAL move wraps to 0. When
		// shuffled with order [2,0,1] and current 0, the position becomes 2 and the next index is
		// 1.
		int position = positionOf(currentIndex) + 1;
		if (position >= count) {
			if (reason == AdvanceReason.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the previous track of the play order, from the first track to the last.
	 *
	 * @return false when the playlist is empty
	 */
	public boolean previous() {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		// With no current track, the first track of the play order is chosen. From the first
		// track, the position is -1 and wraps to the last; the repeat modes play no part.
		int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
		if (position < 0) {
			position = count - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	private static String[] stringArray(Resources res, int id) {
		// Resource id 0 stands for an array that was not supplied and gives an empty array, so
		// those arrays are optional.
		return id != 0 ? res.getStringArray(id) : new String[0];
	}

	private static String at(String[] values, int i) {
		// A shorter array yields null for the indexes it lacks instead of throwing.
		return values != null && i < values.length ? values[i] : null;
	}

	/**
	 * Builds a playlist on the screen's side from its four parallel track arrays.
	 */
	public static class Builder {
		public String name;
		public SortMode sortMode = SortMode.MANUAL;
		public PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The full class name of the screen that shows an item of this playlist. */
		public String detailActivityClassName;
		private final List<AudioItem> items = new ArrayList<>();

		public Builder(Context context) {
		}

		/**
		 * Adds one track for each entry of the files array, index for index with the others.
		 */
		public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = stringArray(res, filesRes);
			String[] titles = stringArray(res, titlesRes);
			String[] descriptions = stringArray(res, descriptionsRes);
			String[] types = stringArray(res, typesRes);
			// The files array alone sets the track count; extra entries in the other arrays are
			// ignored.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
						AudioItem.Type.fromString(at(types, i))));
			}
			return this;
		}

		/**
		 * @return a playlist whose id is its name
		 */
		public Playlist build() {
			// The id is the name, so two builders with the same name make playlists that
			// isSamePlaylist treats as the same.
			Playlist playlist = new Playlist(name, name, items);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = detailActivityClassName;
			return playlist;
		}
	}

	/**
	 * Builds a playlist on a playlist manager's worker thread, fetching each feed the arrays name
	 * and putting its episodes in its place. {@link #cancel()} may be called from another thread.
	 */
	public static class PlaylistExpander {
		public String title;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public String keywords;
		public String language;
		public String baseUrl;
		public String userId;
		public String fileType;
		public String trackType;

		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile so that a cancel() from another thread is seen by the loop in expand.
		 */
		private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isPending() {
			return state == PlaylistFile.FileState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.FileState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.FileState.CANCELLED;
		}

		public void cancel() {
			state = PlaylistFile.FileState.CANCELLED;
		}

		/**
		 * Adds the tracks of the arrays, a feed's episodes in place of the feed. A feed that cannot
		 * be fetched or read fails the whole expansion; build() then returns null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Once cancelled, the state stays CANCELLED, so build() returns null.
			if (isCancelled()) {
				return this;
			}
			state = PlaylistFile.FileState.RUNNING;
			try {
				// Cancellation is checked before each entry. A feed fetch already in progress is
				// not interrupted and runs until it finishes or times out.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.Type type = AudioItem.Type.fromString(at(types, i));
					if (type == AudioItem.Type.FEED) {
						// Blocks on the network for up to the connect and read timeouts of
						// fetchFeed; a failure throws out of the loop and stops the remaining
						// entries.
						addFeed(fetchFeed(files[i]), at(titles, i));
					} else {
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
					}
				}
			} catch (IOException e) {
				Log.w(TAG, "Cannot expand the playlist " + id, e);
				state = PlaylistFile.FileState.FAILED;
			}
			// Only a run that is still RUNNING becomes FINISHED. A cancel during the loop keeps
			// CANCELLED, and build() returns null even if every entry was read.
			if (state == PlaylistFile.FileState.RUNNING) {
				state = PlaylistFile.FileState.FINISHED;
			}
			return this;
		}

		private void addFeed(Feed feed, String arrayTitle) {
			// The first non-null value wins: values preset by the caller, or taken from an earlier
			// feed, are never replaced. The title falls back to the array's title only when the
			// feed has none.
			if (title == null) {
				title = feed.title != null ? feed.title : arrayTitle;
			}
			if (description == null) {
				description = feed.description;
			}
			if (author == null) {
				author = feed.author;
			}
			if (imageUrl == null) {
				imageUrl = feed.imageUrl;
			}
			if (link == null) {
				link = feed.link;
			}
			if (keywords == null) {
				keywords = feed.keywords;
			}
			if (language == null) {
				language = feed.language;
			}
			for (Feed.Item entry : feed.items) {
				// Only entries with something to play become tracks.
				if (entry.enclosureUrl == null) {
					continue;
				}
				AudioItem item = new AudioItem(entry.enclosureUrl, entry.title,
						entry.description != null ? entry.description : entry.summary, AudioItem.Type.AUDIO);
				item.artist = entry.author != null ? entry.author : feed.author;
				// The album is always the feed's own title, even when the playlist title came from
				// the array or an earlier feed.
				item.album = feed.title;
				item.date = entry.date;
				item.duration = entry.duration;
				items.add(item);
			}
		}

		/**
		 * @return the expanded playlist, or null when the expansion failed, was cancelled or has
		 *         not run
		 */
		public Playlist build() {
			if (state != PlaylistFile.FileState.FINISHED) {
				return null;
			}
			// The constructor copies the list, so nothing the expander does afterwards changes
			// this playlist.
			Playlist playlist = new Playlist(id, name, items);
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.keywords = keywords;
			playlist.language = language;
			playlist.baseUrl = baseUrl;
			playlist.userId = userId;
			playlist.fileType = fileType;
			playlist.trackType = trackType;
			return playlist;
		}
	}

	/**
	 * Fetches a feed over HTTP and reads it with {@link #parseFeed(InputStream)}.
	 *
	 * @throws IOException when the feed cannot be fetched (also for an HTTP status other than 2xx)
	 *                     or is not an RSS feed
	 */
	public static Feed fetchFeed(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try {
			int code = connection.getResponseCode();
			// A redirect that is not followed comes back as 3xx and fails here; HttpURLConnection
			// does not follow redirects between http and https.
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				return parseFeed(in);
			} finally {
				// The stream is closed before the connection is disconnected, and both happen even
				// when parsing throws.
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads an RSS 2.0 feed: the channel and each item.
	 *
	 * @throws IOException when the stream is not well-formed XML or not a feed
	 */
	public static Feed parseFeed(InputStream in) throws IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, prefixed names such as "itunes:summary" arrive exactly as
			// written, which is what the switches below match.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser take it from the XML declaration or detect it.
			parser.setInput(in, null);
			Feed feed = new Feed();
			Feed.Item item = null;
			boolean isFeed = false;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					// Depth 1 is the root element. Any root other than rss, such as an Atom feed,
					// stops the loop at once and is rejected below.
					if (parser.getDepth() == 1) {
						isFeed = tag.equals("rss");
						if (!isFeed) {
							break;
						}
					} else if (tag.equals("item")) {
						item = new Feed.Item();
					} else if (item != null) {
						// The read helpers consume an element through its end tag. An element they
						// do not consume, such as the channel itself, lets its children reach this
						// loop one by one.
						readItemElement(parser, tag, item);
					} else {
						readChannelElement(parser, tag, feed);
					}
				} else if (event == XmlPullParser.END_TAG && item != null
						&& parser.getName().equals("item")) {
					feed.items.add(item);
					item = null;
				}
				event = parser.next();
			}
			// An empty document also ends up here, because no rss start tag was ever seen.
			if (!isFeed) {
				throw new IOException("Not an RSS feed");
			}
			return feed;
		} catch (XmlPullParserException e) {
			// Wrapped so that callers need to handle only IOException.
			throw new IOException(e);
		}
	}

	private static void readChannelElement(XmlPullParser parser, String tag, Feed feed)
			throws IOException, XmlPullParserException {
		switch (tag) {
			case "title":
				feed.title = readText(parser);
				break;
			case "description":
				feed.description = readText(parser);
				break;
			case "itunes:summary":
				// An itunes:summary fills the description only if it is still empty, but a later
				// description element replaces it, so description takes precedence whatever the
				// order.
				if (feed.description == null) {
					feed.description = readText(parser);
				}
				break;
			case "link":
				feed.link = readText(parser);
				break;
			case "image":
				feed.imageUrl = readImageUrl(parser);
				break;
			case "itunes:image":
				if (feed.imageUrl == null) {
					// Taken from the href attribute; getAttributeValue gives null when it is
					// absent.
					feed.imageUrl = parser.getAttributeValue(null, "href");
				}
				break;
			case "author":
			case "itunes:author":
			case "managingEditor":
				// The first of these three tags to appear sets the author; the others are not
				// read.
				if (feed.author == null) {
					feed.author = readAuthor(parser);
				}
				break;
			case "language":
				feed.language = readText(parser);
				break;
			case "itunes:keywords":
				feed.keywords = readText(parser);
				break;
			case "textInput":
				// Its title, description and link are not the channel's.
				readText(parser);
				break;
			default:
				break;
		}
	}

	private static void readItemElement(XmlPullParser parser, String tag, Feed.Item item)
			throws IOException, XmlPullParserException {
		switch (tag) {
			case "title":
				item.title = readText(parser);
				break;
			case "description":
				item.description = readText(parser);
				break;
			case "itunes:summary":
				item.summary = readText(parser);
				break;
			case "content:encoded":
				item.content = readText(parser);
				break;
			case "link":
				item.link = readText(parser);
				break;
			case "guid":
				item.guid = readText(parser);
				break;
			case "enclosure":
				// null when the attribute is missing; addFeed then skips the entry.
				item.enclosureUrl = parser.getAttributeValue(null, "url");
				break;
			case "pubDate":
				item.date = readText(parser);
				break;
			case "author":
			case "dc:creator":
			case "itunes:author":
				if (item.author == null) {
					item.author = readAuthor(parser);
				}
				break;
			case "itunes:duration":
				// readText never returns null. An empty element gives "", which parseDuration
				// turns into 0.
				item.duration = parseDuration(readText(parser));
				break;
			case "itunes:image":
			case "media:thumbnail":
				// The first of the two tags wins; href is tried before url.
				if (item.thumbnail == null) {
					String url = parser.getAttributeValue(null, "href");
					item.thumbnail = url != null ? url : parser.getAttributeValue(null, "url");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The text of the current element and of the elements in it, up to its end tag.
	 */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		StringBuilder text = new StringBuilder();
		// Starts at depth 1 because the parser is on the element's start tag. It stops on the
		// matching end tag, where the main loop picks up again. For example, <title>A
		// <b>B</b></title> gives "A B"; next() also reports CDATA sections as TEXT.
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				// Stops at the end of the document instead of looping when the end tag never
				// comes.
				break;
			}
		}
		return text.toString().trim();
	}

	/** An RSS author's text, or the name of an Atom person. */
	private static String readAuthor(XmlPullParser parser) throws IOException, XmlPullParserException {
		// <author>Jo</author> gives "Jo", and <author><name>Jo</name></author> also gives "Jo".
		return readChild(parser, "name");
	}

	/** The url of an RSS channel image. */
	private static String readImageUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
		return readChild(parser, "url");
	}

	/**
	 * The text of the named child element; without one, the element's own text.
	 */
	private static String readChild(XmlPullParser parser, String child) throws IOException, XmlPullParserException {
		StringBuilder text = new StringBuilder();
		String found = null;
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.START_TAG) {
				// Only the first direct child with that name is read. readText consumes its end
				// tag, so the depth is not raised for it, and the count stays balanced.
				if (depth == 1 && found == null && parser.getName().equals(child)) {
					found = readText(parser);
				} else {
					depth++;
				}
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		// For example, <image><url>u</url><title>t</title></image> gives "u". Without a url child,
		// the text of every nested element is joined and trimmed.
		return found != null ? found : text.toString().trim();
	}

	/**
	 * Reads "seconds", "minutes:seconds" or "hours:minutes:seconds".
	 *
	 * @return the duration in seconds, or 0 when it cannot be read
	 */
	static int parseDuration(String text) {
		int seconds = 0;
		try {
			for (String part : text.trim().split(":")) {
				// For example, "1:02:03" gives ((0·60+1)·60+2)·60+3 = 3723, and "1:30.5" gives 90
				// because the cast drops the fraction. Any part that is not a number, including an
				// empty one, gives 0.
				seconds = seconds * 60 + (int) Double.parseDouble(part);
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return seconds;
	}

	/**
	 * An RSS 2.0 feed as {@link #parseFeed(InputStream)} reads it. Texts are as the feed
	 * gives them; dates are for DateParser.parse.
	 */
	public static class Feed {
		public String title;
		public String description;
		public String link;
		public String imageUrl;
		public String author;
		public String language;
		public String keywords;
		public final List<Item> items = new ArrayList<>();

		public static class Item {
			public String title;
			public String link;
			public String description;
			public String summary;
			public String content;
			public String date;
			public String author;
			public String enclosureUrl;
			public String guid;
			public String thumbnail;
			/** In seconds; 0 when unknown. */
			public int duration;
		}
	}

	/**
	 * Loads or saves a playlist as JSON in the app's files directory. The state may be set to
	 * CANCELLED from another thread; a load then drops what it read.
	 */
	public static class PlaylistFile {
		public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile so that a cancel set from another thread is seen by load.
		 */
		public volatile FileState state = FileState.PENDING;
		/** When the loaded file was last written, in milliseconds. */
		public long lastModified;
		/**
		 * The playlist given to the constructor for saving, or the one from the last successful
		 * load.
		 */
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == FileState.PENDING;
		}

		public boolean isRunning() {
			return state == FileState.RUNNING;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean isFailed() {
			return state == FileState.FAILED;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read or holds no playlist
		 */
		public void load(Context context, String filename) throws IOException {
			// A file cancelled before loading stays CANCELLED and reads nothing.
			if (isCancelled()) {
				return;
			}
			state = FileState.RUNNING;
			// The name is resolved inside the app's private files directory.
			File file = new File(context.getFilesDir(), filename);
			try {
				// A missing file throws FileNotFoundException, an IOException, so the handler
				// below sets FAILED and rethrows it unchanged.
				InputStream in = new FileInputStream(file);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					// The whole file is read into memory before parsing starts.
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				lastModified = file.lastModified();
				Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
				// If cancelled meanwhile, the result is dropped, the state stays CANCELLED and no
				// exception is thrown.
				if (!isCancelled()) {
					playlist = loaded;
					state = FileState.FINISHED;
				}
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			}
		}

		/**
		 * @return the loaded playlist, or null when none was loaded
		 */
		public Playlist createPlaylist(Context context) {
			// The context is not used. This returns whatever the field holds, including a playlist
			// given to the constructor.
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			// The cancelled state is ignored here, and FileOutputStream truncates any existing
			// file before writing.
			state = FileState.RUNNING;
			try {
				byte[] json = toJson(playlist).toString().getBytes("UTF-8");
				OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
				try {
					out.write(json);
				} finally {
					out.close();
				}
				state = FileState.FINISHED;
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject o = new JSONObject();
			// JSONObject.put with a null value removes the key, so null fields are missing from
			// the file and text() reads them back as null.
			o.put("id", p.id);
			o.put("name", p.name);
			o.put("folder", p.folder);
			o.put("activityClassName", p.activityClassName);
			o.put("title", p.title);
			o.put("description", p.description);
			o.put("author", p.author);
			o.put("imageUrl", p.imageUrl);
			o.put("link", p.link);
			o.put("keywords", p.keywords);
			o.put("language", p.language);
			o.put("baseUrl", p.baseUrl);
			o.put("userId", p.userId);
			o.put("fileType", p.fileType);
			o.put("trackType", p.trackType);
			o.put("repeatMode", p.repeatMode.name());
			o.put("shuffleMode", p.shuffleMode.name());
			// Only the current index is saved, not the shuffle order; the order is rebuilt after a
			// load.
			o.put("currentIndex", p.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject i = new JSONObject();
				i.put("uri", item.uri);
				i.put("title", item.title);
				i.put("description", item.description);
				i.put("artist", item.artist);
				i.put("album", item.album);
				i.put("year", item.year);
				i.put("date", item.date);
				i.put("duration", item.duration);
				// Stored by enum name because fromJson reads it back with valueOf, which needs the
				// exact name.
				i.put("type", item.type.name());
				items.put(i);
			}
			o.put("items", items);
			return o;
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			// A file without an items array throws JSONException, which load turns into an
			// IOException.
			JSONArray array = o.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int k = 0; k < array.length(); k++) {
				JSONObject i = array.getJSONObject(k);
				AudioItem item = new AudioItem(text(i, "uri"), text(i, "title"), text(i, "description"),
						AudioItem.Type.valueOf(i.getString("type")));
				item.artist = text(i, "artist");
				item.album = text(i, "album");
				item.year = text(i, "year");
				item.date = text(i, "date");
				// A missing duration reads as 0, the value meaning unknown.
				item.duration = i.optInt("duration");
				items.add(item);
			}
			Playlist p = new Playlist(text(o, "id"), text(o, "name"), items);
			p.folder = text(o, "folder");
			p.activityClassName = text(o, "activityClassName");
			p.title = text(o, "title");
			p.description = text(o, "description");
			p.author = text(o, "author");
			p.imageUrl = text(o, "imageUrl");
			p.link = text(o, "link");
			p.keywords = text(o, "keywords");
			p.language = text(o, "language");
			p.baseUrl = text(o, "baseUrl");
			p.userId = text(o, "userId");
			p.fileType = text(o, "fileType");
			p.trackType = text(o, "trackType");
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
			// A missing or out-of-range index is rejected, so the playlist keeps the -1 the
			// constructor gave it.
			p.setCurrentIndex(o.optInt("currentIndex", -1));
			return p;
		}

		/** The string under the key, or null when it is absent (JSONObject.put drops null values). */
		private static String text(JSONObject o, String key) {
			// isNull is true both for a missing key and for JSON null. optString turns any other
			// value, such as a number, into text.
			return o.isNull(key) ? null : o.optString(key);
		}
	}
}

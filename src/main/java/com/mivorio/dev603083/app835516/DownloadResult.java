/*
 * Carries a lookup's values as plain fields that the parser fills. A fresh result has zeros and an
 * empty song title, and empty() returns the same shared instance to every caller.
 */
package com.mivorio.dev603083.app835516;

/**
 * What a track-info lookup found: a live stream's status (from its server's status page) or a
 * file's tags. empty() is the one result that stands for "nothing was looked up"; callers compare
 * it by identity. A lookup that fails gives a new, blank result (no song title).
 */
public class DownloadResult {

	/**
	 * Every caller shares this one instance, so writing to it would change what all of them see.
	 */
	private static final DownloadResult EMPTY = new DownloadResult();

	/** Non-zero when the stream's source is connected (on air). */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** Stream bitrate in kbit/s. */
	public int bitrate;

	/** The song now playing on a stream, or a file's title tag; never null. */
	String songTitle = "";

	// A file's tags (null when absent).
	public String title;
	public String artist;
	public String album;
	public String year;

	public static DownloadResult empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}

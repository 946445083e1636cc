/*
 * Tries a fixed list of date patterns in order, in US English, and returns the first one that
 * matches the whole trimmed text. getCurrentDate writes with the first pattern, so its output
 * reads back.
 */
package com.mivorio.dev603083.app835516;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of RSS (RFC 822) feeds, and the date format of
 * {@link #getCurrentDate()}.
 */
public final class DateParser {
	/** The format of getCurrentDate(), which is also the RSS one. */
	private static final String RFC_822 = "EEE, dd MMM yyyy HH:mm:ss Z";

	private static final String[] FORMATS = {
		RFC_822,
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy HH:mm Z",
		"EEE, dd MMM yyyy HH:mm zzz",
		"dd MMM yyyy HH:mm:ss Z",
		"dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy",
	};

	private DateParser() {
	}

	/**
	 * @return the date, or null when the text is null or in none of the known formats
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		for (String format : FORMATS) {
			SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
			// Strict parsing rejects out-of-range fields instead of rolling them over into the
			// next unit.
			f.setLenient(false);
			// Patterns with no zone field, such as the date-only one, are read as UTC rather than
			// in the device's zone.
			if (format.indexOf('Z') < 0 && format.indexOf('z') < 0) {
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			// The parse must consume all of the text; a match that stops early moves on to the
			// next pattern.
			if (d != null && pos.getIndex() == s.length()) {
				return d;
			}
		}
		return null;
	}

	/**
	 * The current time in the format {@link #parse(String)} reads.
	 */
	public static String getCurrentDate() {
		return new SimpleDateFormat(RFC_822, Locale.US).format(new Date());
	}

	/**
	 * The time of date relative to now, for example "5 minutes ago".
	 */
	public static String getRelativeTime(Date date, Date now) {
		return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}
}

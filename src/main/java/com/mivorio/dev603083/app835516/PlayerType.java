/*
 * The constants are stored by name, so renaming one breaks values already saved under the old
 * name.
 */
package com.mivorio.dev603083.app835516;

/**
 * How an episode is played by default (the DEFAULT_PLAY_MODE preference stores the name):
 * streamed, or downloaded first and played from the download.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}

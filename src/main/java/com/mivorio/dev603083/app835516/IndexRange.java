/*
 * Describes a range by its start index and its end index.
 */
package com.mivorio.dev603083.app835516;

public interface IndexRange<T> {
	int getStart();
	int getEnd();
}

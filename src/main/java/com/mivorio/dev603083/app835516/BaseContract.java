package com.mivorio.dev603083.app835516;

/**
 * Base of the app's contract interfaces (ExtendedContract).
 */
public interface BaseContract {
}

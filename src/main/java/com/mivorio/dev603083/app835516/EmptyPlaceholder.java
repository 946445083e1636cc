/*
 * Final class with no members, holding no state or behavior.
 */
package com.mivorio.dev603083.app835516;

public final class EmptyPlaceholder {
}

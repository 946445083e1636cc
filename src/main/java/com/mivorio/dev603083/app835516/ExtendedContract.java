/*
 * Adds no members of its own and only inherits BaseContract's members.
 */
package com.mivorio.dev603083.app835516;

public interface ExtendedContract extends BaseContract {
	
}

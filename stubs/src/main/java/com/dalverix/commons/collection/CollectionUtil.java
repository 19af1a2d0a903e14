/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.collection;

import java.util.Collection;

public class CollectionUtil {

	public static boolean isEmpty(Collection c) {
		return c == null || c.isEmpty();
	}
}

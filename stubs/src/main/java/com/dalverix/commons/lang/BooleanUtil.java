/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.lang;

public class BooleanUtil {

	/**
	 * True for "true" in any case; null or anything else is false.
	 */
	public static boolean booleanValue(String s) {
		return "true".equalsIgnoreCase(s);
	}
}

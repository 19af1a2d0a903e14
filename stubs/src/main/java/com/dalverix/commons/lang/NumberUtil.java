/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.lang;

public class NumberUtil {

	/**
	 * The trimmed value as an int, or def for null, "" or anything that is not a number.
	 */
	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}
}

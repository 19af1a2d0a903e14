/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.io;

import java.io.Closeable;

public class StreamUtil {

	/**
	 * Closes quietly; null is allowed.
	 */
	public static void close(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			// ignore
		}
	}
}

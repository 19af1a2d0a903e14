/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.util;

public interface Filter {
	boolean accept(Object obj);
}

/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.util;

public interface Processor {
	void execute(Object obj);
}

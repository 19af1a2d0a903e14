/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.util;

public interface Transformer {
	Object transform(Object obj);
}

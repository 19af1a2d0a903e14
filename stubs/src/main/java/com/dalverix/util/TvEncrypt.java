/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The maker's cipher is not known: this stand-in decodes Base64 to UTF-8 text.
 */
public class TvEncrypt {

	public static String decode(String s) {
		if (s == null) {
			return null;
		}
		return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}
}

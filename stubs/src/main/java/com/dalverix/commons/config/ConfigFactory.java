/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.config;

import java.io.FileNotFoundException;

public class ConfigFactory {

	public static Config newConfig(String path) {
		return newConfig(path, null);
	}

	/**
	 * Loads the XML file from the class path (a leading "/" is its root), else from the file
	 * system; null when neither holds it. The loader is the thread's context loader when null.
	 */
	public static Config newConfig(String path, ClassLoader loader) {
		try {
			return new Config(path, loader);
		} catch (RuntimeException e) {
			if (e.getCause() instanceof FileNotFoundException) {
				return null;
			}
			throw e;
		}
	}
}

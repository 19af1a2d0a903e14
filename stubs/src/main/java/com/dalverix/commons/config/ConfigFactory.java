/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.config;

import com.dalverix.commons.io.FileUtil;
import com.dalverix.commons.io.StreamUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class ConfigFactory {

	public static Config newConfig(String path) {
		return newConfig(path, null);
	}

	/**
	 * Loads the XML file from the class path (a leading "/" is its root), else from the file
	 * system; null when neither holds it. The loader is the thread's context loader when null.
	 */
	public static Config newConfig(String path, ClassLoader loader) {
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			Thread.currentThread().setContextClassLoader(loader);
		}
		InputStream is = null;
		try {
			is = FileUtil.openInputStream(path);
			return new Config(path, loader);
		} catch (FileNotFoundException e) {
			return null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			StreamUtil.close(is);
			Thread.currentThread().setContextClassLoader(old);
		}
	}
}

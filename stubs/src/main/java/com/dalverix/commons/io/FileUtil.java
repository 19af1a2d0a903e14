/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileUtil {

	/**
	 * Opens path from the class path (a leading "/" is its root), else from the file system.
	 */
	public static InputStream openInputStream(String path) throws IOException {
		URL url = getResource(path);
		if (url != null) {
			return url.openStream();
		}
		if (new File(path).isFile()) {
			return new FileInputStream(path);
		}
		throw new FileNotFoundException(path + " was not found");
	}

	private static URL getResource(String path) {
		String name = path.startsWith("/") ? path.substring(1) : path;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader == null ? null : loader.getResource(name);
		return url != null ? url : FileUtil.class.getResource("/" + name);
	}
}

/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.logging;

/**
 * The path of a java.util.logging properties file, on the class path or the file system.
 */
public class LogConfig {
	private String path;

	public LogConfig(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}

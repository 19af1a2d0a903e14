/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.util;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through the java.util.logging logger of the same name.
 */
public class CommonLogger implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	public CommonLogger(String name) {
		this.name = name;
	}

	private Logger logger() {
		return Logger.getLogger(name);
	}

	public void debug(Object msg) {
		logger().fine(String.valueOf(msg));
	}

	public void info(Object msg) {
		logger().info(String.valueOf(msg));
	}

	public void warn(Object msg) {
		logger().warning(String.valueOf(msg));
	}

	public void error(Object msg) {
		logger().severe(String.valueOf(msg));
	}

	public void error(Object msg, Throwable t) {
		logger().log(Level.SEVERE, String.valueOf(msg), t);
	}
}

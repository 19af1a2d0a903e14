/*
 * A small stand-in for the maker's support library, written from this project's calls.
 */
package com.dalverix.commons.logging;

import com.dalverix.commons.io.FileUtil;
import com.dalverix.commons.io.StreamUtil;
import com.dalverix.commons.util.CommonLogger;
import com.dalverix.commons.util.LogUtil;

import java.io.InputStream;
import java.util.logging.LogManager;

/**
 * Hands out CommonLoggers over java.util.logging.
 */
public class LogFactory {
	private static final LogFactory me = new LogFactory();

	private LogFactory() {
	}

	/**
	 * Applies the logging properties file that config names.
	 */
	public LogFactory(LogConfig config) {
		InputStream is = null;
		try {
			is = FileUtil.openInputStream(config.getPath());
			LogManager.getLogManager().readConfiguration(is);
		} catch (Exception e) {
			LogUtil.LOGGER.error(e, e);
		} finally {
			StreamUtil.close(is);
		}
	}

	public static LogFactory getInstance() {
		return me;
	}

	public CommonLogger getLogger(String name) {
		return new CommonLogger(name);
	}
}

package com.dalverix.taurus.text;

import java.util.Properties;

/**
 * 
 * <code>TextProcessor</code>
 *
 * @see		com.dalverix.taurus.text.TextReader,
 *			com.dalverix.taurus.text.TextWriter
 */

public class TextProcessor {
	/**
	 * Initialize
	 * 
	 * @param prop
	 */
	public void init(Properties prop) {
	}
}

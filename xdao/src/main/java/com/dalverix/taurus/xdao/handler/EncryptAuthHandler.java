/*
 * Extends the property-driven auth handler so a password given in encrypted form is decoded after
 * normal setup.
 */
package com.dalverix.taurus.xdao.handler;

import com.dalverix.util.TvEncrypt;

import java.util.Properties;

/**
 * <p>Description: 可由Properties初始化AuthHandler物件, encrypted为true时密码以加密形式设定.</p>
 */

public class EncryptAuthHandler extends DalverixAuthHandler {
	
	/**
	 * 初始化设定.
	 * @param prop the prop
	 */
	public void init(Properties prop) {
		String encrypted = prop.getProperty("encrypted");
		// Must run first: decoding needs the loaded password.
		super.init(prop);
		if ("true".equalsIgnoreCase(encrypted)) {
			setPassword(TvEncrypt.decode(this.getPassword()));
		}
	}
}

package com.dalverix.taurus.xdao.handler;

import java.util.Properties;

/**
 * <p>Description: 提供资料源连线的帐号密码, 由init(Properties)初始化.</p>
 */

public abstract class AuthHandler {

	/** The id. */
	private String id = null;

	/** The password. */
	private String password = null;

	/**
	 * Gets the id.
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id.
	 * @param id the id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the password.
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the password.
	 * @param password the password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 初始化设定.
	 * @param prop the prop
	 */
	public abstract void init(Properties prop);
}

package com.dalverix.taurus.xdao.sp;

import java.io.Serializable;

/**
 * <p>Description: 预存程序的输出参数, 以名称及java.sql.Types型态表示.</p>
 */

public class OutType implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -4190768137375432107L;

	/** The name. */
	private String name = null;

	/** The sql type. */
	private int type;

	/**
	 * Instantiates a new out type.
	 * @param name the name
	 * @param sqlType the sqlType, one of java.sql.Types
	 */
	public OutType(String name, int sqlType) {
		this.name = name;
		this.type = sqlType;
	}

	/**
	 * Gets the name.
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the sql type.
	 * @return the type
	 */
	public int getType() {
		return type;
	}
}

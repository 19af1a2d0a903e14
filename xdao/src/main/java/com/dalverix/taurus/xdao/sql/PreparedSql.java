package com.dalverix.taurus.xdao.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: SQL字串及其依'?'順序排列的綁定值.</p>
 */

public class PreparedSql implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 2386178398810214873L;

	/** The sql string, "" until set. */
	private String sqlString = "";

	/** The values in bind order. */
	private List values = new ArrayList();

	/**
	 * Instantiates a new prepared sql.
	 */
	public PreparedSql() {
	}

	/**
	 * Instantiates a new prepared sql.
	 * @param sql the sql
	 */
	public PreparedSql(String sql) {
		this.sqlString = sql;
	}

	/**
	 * Gets the sql string.
	 * @return the sql string
	 */
	public String getSqlString() {
		return sqlString;
	}

	/**
	 * Sets the sql string.
	 * @param sql the sql
	 */
	public void setSqlString(String sql) {
		this.sqlString = sql;
	}

	/**
	 * Adds the value of the next '?', null included.
	 * @param value the value
	 */
	public void addValue(Object value) {
		values.add(value);
	}

	/**
	 * Adds the values in order; null adds nothing.
	 * @param values the values
	 */
	public void addValues(Object[] values) {
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				this.values.add(values[i]);
			}
		}
	}

	/**
	 * Gets the values in bind order, never null.
	 * @return the values
	 */
	public Object[] getValues() {
		return values.toArray();
	}
}

package com.dalverix.taurus.xdao;

import java.io.Serializable;

/**
 * SQL text that is written into a statement as it is and never bound, such as SYSDATE or COL + 1.
 */
public class SqlExpression implements Serializable {
	private static final long serialVersionUID = -3197455602418224580L;

	private String sql = null;

	public SqlExpression(String sql) {
		this.sql = sql;
	}

	public String toString() {
		return sql;
	}
}

/*
 * Appends an H2 LIMIT clause to the base generator's SELECT when a maximum row count is set.
 */
package com.dalverix.taurus.xdao.sql;

import com.dalverix.taurus.xdao.QueryParameter;

/**
 * <p>Description: 产生H2 SQL.</p>
 */

public class H2Generator extends SqlGenerator {
	
	/** The Constant TYPE_ID. */
	public static final String TYPE_ID = "h2";

	/* (non-Javadoc)
	 * @see com.dalverix.taurus.xdao.sql.SqlGenerator#getSelect(com.dalverix.taurus.xdao.QueryParameter, com.dalverix.taurus.xdao.sql.PreparedSql)
	 */
	protected String getSelect(QueryParameter param, PreparedSql preparedSql) {
		int startRow = param.getStartRow();
		int maxRow = param.getMaxRow();
		String sql = super.getSelect(param, preparedSql);
		if (startRow > 0 && maxRow > -1) {
			// startRow is 1-based, so the offset is one less: startRow 11, maxRow 5 gives LIMIT
			// 10, 5.
			return sql + " LIMIT " + (startRow - 1) + ", " + maxRow;
		} else if (maxRow > -1) {
			return sql + " LIMIT " + maxRow;
		} else {
			return sql;
		}
	}
}

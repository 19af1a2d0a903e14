package com.dalverix.taurus.xdao.sql;

import com.dalverix.taurus.xdao.QueryParameter;

/**
 * <p>Description: 产生MySQL SQL.</p>
 */

public class MySqlGenerator extends SqlGenerator {
	
	/** The Constant TYPE_ID. */
	public static final String TYPE_ID = "mysql";

	/* (non-Javadoc)
	 * @see com.dalverix.taurus.xdao.sql.SqlGenerator#getSelect(com.dalverix.taurus.xdao.QueryParameter, com.dalverix.taurus.xdao.sql.PreparedSql)
	 */
	protected String getSelect(QueryParameter param, PreparedSql preparedSql) {
		int startRow = param.getStartRow();
		int maxRow = param.getMaxRow();
		String sql = super.getSelect(param, preparedSql);
		// LIMIT takes a 0-based offset. In prepared mode the numbers are bound after the WHERE
		// values.
		if (startRow > 0 && maxRow > -1) {
			return sql + " LIMIT " + number(startRow - 1, preparedSql) + ", " + number(maxRow, preparedSql);
		} else if (maxRow > -1) {
			return sql + " LIMIT " + number(maxRow, preparedSql);
		} else {
			return sql;
		}
	}
}

package com.dalverix.taurus.xdao.sql;

import com.dalverix.taurus.xdao.QueryParameter;

/**
 * <p>Description: 产生PostgreSQL SQL.</p>
 */

public class PostgreSqlGenerator extends SqlGenerator {
	
	/** The Constant TYPE_ID. */
	public static final String TYPE_ID = "postgresql";

	/* (non-Javadoc)
	 * @see com.dalverix.taurus.xdao.sql.SqlGenerator#getSelect(com.dalverix.taurus.xdao.QueryParameter, com.dalverix.taurus.xdao.sql.PreparedSql)
	 */
	protected String getSelect(QueryParameter param, PreparedSql preparedSql) {
		int startRow = param.getStartRow();
		int maxRow = param.getMaxRow();
		String sql = super.getSelect(param, preparedSql);
		// OFFSET is 0-based: startRow 11 with maxRow 10 gives LIMIT 10 OFFSET 10.
		if (startRow > 0 && maxRow > -1) {
			return sql + " LIMIT " + number(maxRow, preparedSql) + " OFFSET " + number(startRow - 1, preparedSql);
		} else if (maxRow > -1) {
			return sql + " LIMIT " + number(maxRow, preparedSql);
		} else {
			return sql;
		}
	}
}

package com.dalverix.taurus.xdao.sql;

import com.dalverix.taurus.xdao.QueryParameter;

/**
 * <p>Description: 产生Oracle SQL.</p>
 */

public class OracleGenerator extends SqlGenerator {
	
	/** The Constant TYPE_ID. */
	public static final String TYPE_ID = "oracle";

	/* (non-Javadoc)
	 * @see com.dalverix.taurus.xdao.sql.SqlGenerator#getSelect(com.dalverix.taurus.xdao.QueryParameter, com.dalverix.taurus.xdao.sql.PreparedSql)
	 */
	protected String getSelect(QueryParameter param, PreparedSql preparedSql) {
		int startRow = param.getStartRow();
		int maxRow = param.getMaxRow();
		String sql = super.getSelect(param, preparedSql);
		if (maxRow <= -1) {
			return sql;
		}

		StringBuffer sb = new StringBuffer(sql.length() + 128);
		// ROWNUM is 1-based, so a startRow up to 1 takes the first maxRow rows. Later pages,
		// startRow 41 with maxRow 20: ROWNUM < 61 inside, PAGEDAO_RNUM >= 41 outside.
		if (startRow <= 1) {
			sb.append("SELECT * FROM (").append(sql).append(") WHERE ROWNUM <= ").append(number(maxRow, preparedSql));
		} else {
			sb.append("SELECT * FROM (SELECT PAGEDAO.*, ROWNUM PAGEDAO_RNUM FROM (").append(sql)
					.append(") PAGEDAO WHERE ROWNUM < ").append(number(startRow + maxRow, preparedSql))
					.append(") WHERE PAGEDAO_RNUM >= ").append(number(startRow, preparedSql));
		}
		return sb.toString();
	}
}

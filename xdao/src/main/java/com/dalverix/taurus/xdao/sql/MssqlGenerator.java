package com.dalverix.taurus.xdao.sql;

import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.QueryParameter;

/**
 * <p>Description: 产生MS SQL Server SQL.</p>
 */

public class MssqlGenerator extends SqlGenerator {
	
	/** The Constant TYPE_ID. */
	public static final String TYPE_ID = "mssql";

	/* (non-Javadoc)
	 * @see com.dalverix.taurus.xdao.sql.SqlGenerator#getSelect(com.dalverix.taurus.xdao.QueryParameter, com.dalverix.taurus.xdao.sql.PreparedSql)
	 */
	protected String getSelect(QueryParameter param, PreparedSql preparedSql) {
		int startRow = param.getStartRow();
		int maxRow = param.getMaxRow();
		String orderBy = param.getOrderBy();
		// TOP stands before the WHERE values, so the base SQL gathers its values apart and they
		// are added after the paging numbers.
		PreparedSql base = preparedSql == null ? null : new PreparedSql();
		String sql = super.getSelect(param, base);

		if (maxRow > -1 && StringUtil.isEmpty(orderBy)) {
			logger.warn("MssqlGenerator: Pageation was disabled because of no order field");
		} else if (maxRow > -1 && startRow <= 1) {
			// TOP goes after SELECT, or after DISTINCT.
			int pos = param.isDistinct() ? "SELECT DISTINCT ".length() : "SELECT ".length();
			sql = sql.substring(0, pos) + top(maxRow, preparedSql) + sql.substring(pos);
		}
		if (preparedSql != null) {
			preparedSql.addValues(base.getValues());
		}
		// Later pages skip the rows before startRow after the ORDER BY: startRow 41 with maxRow 20
		// gives rows 41 to 60, and a last page gives only the rows left.
		if (maxRow > -1 && startRow > 1 && !StringUtil.isEmpty(orderBy)) {
			sql = sql + " OFFSET " + number(startRow - 1, preparedSql) + " ROWS FETCH NEXT "
					+ number(maxRow, preparedSql) + " ROWS ONLY";
		}
		return sql;
	}

	/**
	 * The TOP clause of n.
	 * @param n the number
	 * @param preparedSql the preparedSql
	 * @return the TOP clause
	 */
	private String top(int n, PreparedSql preparedSql) {
		return "TOP (" + number(n, preparedSql) + ") ";
	}
}

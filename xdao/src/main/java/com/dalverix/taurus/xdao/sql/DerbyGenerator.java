/*
 * Produces the Derby form of a paged SELECT from a QueryParameter: the select list and table or
 * nested joins, followed by whichever of WHERE, GROUP BY, HAVING and ORDER BY are set. For paging
 * it numbers the rows with ROW_NUMBER() OVER () in a subquery and filters on that number.
 */
package com.dalverix.taurus.xdao.sql;

import com.dalverix.commons.collection.CollectionUtil;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.QueryParameter;
import com.dalverix.taurus.xdao.SqlWhere;

import java.util.List;

/**
 * <p>Description: 产生Derby Sql </p>
 */

public class DerbyGenerator extends SqlGenerator {
	
	/** The Constant TYPE_ID. */
	public static final String TYPE_ID = "derby";

	/**
	 * Gets the select.
	 * @param param the param
	 * @param preparedSql the preparedSql
	 * @return the select
	 */
	protected String getSelect(QueryParameter param, PreparedSql preparedSql) {
		StringBuffer sql = new StringBuffer(64);
		int startRow = param.getStartRow();
		int maxRow = param.getMaxRow();

		sql.append("SELECT ");
		if (param.isDistinct()) {
			sql.append("DISTINCT ");
		}
		sql.append(param.getSelectField());
		if (CollectionUtil.isEmpty(param.getJoinList())) {
			sql.append(" FROM ").append(param.getTable());
		} else {
			List list = param.getJoinList();
			// Each further join wraps what came before: T with J1, J2, J3 becomes ((T J1) J2) J3.
			String tableJoin = param.getTable() + " " + list.get(0);
			for (int i = 1; i < list.size(); i++) {
				tableJoin = "(" + tableJoin + ") " + list.get(i);
			}
			sql.append(" FROM ").append(tableJoin);
		} 

		String where = null;
		if (param.getWhere() != null) {
			// Prepared path: placeholder text goes into the query and the bound values join
			// preparedSql; a null PreparedSql leaves no WHERE.
			if (param.getWhere() instanceof SqlWhere && preparedSql != null) {
				PreparedSql ps = ((SqlWhere) param.getWhere()).toPreparedSql();
				if (ps != null) {
					where = ps.getSqlString();
					preparedSql.addValues(ps.getValues());
				}
			} else {
				where = param.getWhere().toString();	
			}
			// An empty condition adds no WHERE keyword.
			if (!StringUtil.isEmpty(where)) {
				sql.append(" WHERE ").append(where);
			}
		}
		if (!StringUtil.isEmpty(param.getGroupBy())) {
			sql.append(" GROUP BY ").append(param.getGroupBy());
		}
		if (!StringUtil.isEmpty(param.getHaving())) {
			sql.append(" HAVING ").append(param.getHaving());
		}
		if (!StringUtil.isEmpty(param.getOrderBy())) {
			sql.append(" ORDER BY ").append(param.getOrderBy());
		}
	
		StringBuffer sb = new StringBuffer(sql.length() + 128);
		// Negative maxRow means no limit; startRow under 1 keeps rows numbered 1 to maxRow.
		if (maxRow > -1 && startRow < 1) {
			sb.append("SELECT TB.* FROM"
					+ " (SELECT PAGEDAO.*, ROW_NUMBER() "
					+ "OVER () PAGEDAO_RNUM FROM (").append(sql)
					.append(") PAGEDAO) TB WHERE PAGEDAO_RNUM <= ").append(maxRow);
			return sb.toString();
		} else if (maxRow > -1 && startRow >= 1) {
			sb.append("SELECT TB.* FROM"
					+ " (SELECT PAGEDAO.*, ROW_NUMBER()"
					+ " OVER () PAGEDAO_RNUM FROM (").append(sql)
					.append(") PAGEDAO) TB WHERE "
							+ "PAGEDAO_RNUM >= ")
					.append(startRow)
					.append(" AND PAGEDAO_RNUM < ")
					.append(startRow + maxRow);
			return sb.toString();
		} else {
			return sql.toString();
		}
	}
}

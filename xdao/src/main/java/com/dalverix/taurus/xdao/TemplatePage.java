/*
 * Pages through the rows of a SQL template query. The constructor builds the query parameters,
 * picks a page size, derives a count query and runs it. setPageSize turns the row count into a
 * page count, and previous, next and setCurrentPage move a 1-based page cursor within it.
 * getDataList re-counts when a refresh interval is set and has passed, sets the start row from the
 * cursor and regenerates the SQL. In prepared mode it also rewrites that SQL for Oracle, MySQL or
 * SQL Server. The shared param object carries the start row and max row into both SQL generation
 * and execution.
 */
package com.dalverix.taurus.xdao;

import com.dalverix.commons.collection.DataList;
import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.sql.MssqlGenerator;
import com.dalverix.taurus.xdao.sql.MySqlGenerator;
import com.dalverix.taurus.xdao.sql.OracleGenerator;
import com.dalverix.taurus.xdao.sql.PreparedSql;
import com.dalverix.taurus.xdao.sql.SelectCommand;
import com.dalverix.taurus.xdao.sql.SqlGenerator;
import com.dalverix.taurus.xdao.tpl.SqlTemplate;
import com.dalverix.taurus.xdao.tpl.StatementTemplate;

import java.io.Serializable;

public class TemplatePage implements Serializable {

	private static final long serialVersionUID = -6161676003839691896L;
	private XdaoConnection xdaoConn = null;
	private SqlTemplate sqlTemplate = null;
	private StatementTemplate stmtTemplate = null;
	private QueryParameter param = null;
	private DataObject dataobject = null;
	private DataList dataList = null;
	private int pageSize;
	private int currentPage = 1; // start from 1
	/**
	 * -1 until a count query returns a row; totalPages also stays -1 until then.
	 */
	private int totalRows = -1;
	private int totalPages = -1;
	private PreparedSql psTotalRows = null;
	/**
	 * Milliseconds of the last count query that did not throw; refreshTime is in seconds, and -1
	 * turns automatic re-counting off.
	 */
	private long lastCountTime = -1;
	private int refreshTime = -1;

	public TemplatePage(XdaoConnection xdaoConn, SqlTemplate sqlTemplate, Object data) throws XdaoException {
		this(xdaoConn, sqlTemplate, null, null, data);
	}

	public TemplatePage(XdaoConnection xdaoConn, SqlTemplate sqlTemplate, StatementTemplate stmtTemplate, Object data) throws XdaoException {
		this(xdaoConn, sqlTemplate, stmtTemplate, null, data);
	}

	public TemplatePage(XdaoConnection xdaoConn, SqlTemplate sqlTemplate, StatementTemplate stmtTemplate, String sqlCountTotalRows, Object data) throws XdaoException {
		this.xdaoConn = xdaoConn;
		this.sqlTemplate = sqlTemplate;
		this.stmtTemplate = stmtTemplate;

		if (data instanceof DataObject) {
			dataobject = (DataObject) data;
		} else if (data instanceof DataList) {
			dataList = (DataList) data;
		}

		// param must exist before initPsTotalRows, which changes its start row and max row to
		// build unpaged SQL.
		param = getQueryParameter();

		// The connection's page size wins; otherwise the max row from param is used, which
		// getQueryParameter copied from the connection.
		if (xdaoConn.getPageSize() > 0) {
			pageSize = xdaoConn.getPageSize();
		} else if (param.getMaxRow() > 0) {
			pageSize = param.getMaxRow();
		} else {
			pageSize = xdaoConn.getMaxRow();
		}

		refreshTime = xdaoConn.getPageRefreshTime();

		if (StringUtil.isEmpty(sqlCountTotalRows)) {
			this.initPsTotalRows();
		} else {
			psTotalRows = new PreparedSql(sqlCountTotalRows);
		}

		// Counting once here makes totalRows and totalPages known before the first page is read;
		// if the count query fails, the constructor throws.
		this.countTotalRows();
	}

	public QueryParameter getQueryParameter() {
		QueryParameter param = new QueryParameter();
		param.setResultClass(xdaoConn.getDataClass());
		param.setMaxRow(xdaoConn.getMaxRow());
		if (xdaoConn.isKeepDataType()) {
			param.setKeepTypeField("*");
		}
		return param;
	}

	public DataList getDataList() throws XdaoException {
		// refreshTime is in seconds: with 30, a call more than 30000 ms after the last count
		// re-counts first, which can also pull currentPage back.
		if (refreshTime > -1 && System.currentTimeMillis() - lastCountTime > refreshTime * 1000) {
			xdaoConn.getLogger().info("Refreshing total rows....");
			this.refresh();
		}

		// Page 3 with a page size of 20 starts at row 41.
		param.setStartRow((currentPage - 1) * pageSize + 1);

		int timeout = (sqlTemplate.getSqlTimeout() > -1 ? sqlTemplate.getSqlTimeout() : xdaoConn.getSqlTimeout());
		param.setQueryTimeout(timeout);

		if (stmtTemplate != null && stmtTemplate.getResultClass() != null) {
			param.setResultClass(stmtTemplate.getResultClass());
		}

		// SQL is rebuilt on each call so the current start row reaches toPageSql; outside prepared
		// mode the template SQL is sent without wrapping, together with param.
		PreparedSql ps = getPreparedSql();
		SelectCommand executor = new SelectCommand(xdaoConn);
		return executor.executeQuery(ps.getSqlString(), ps.getValues(), param);
	}

	public boolean previous() throws XdaoException {
		if (!this.isFirstPage()) {
			currentPage--;
			return true;
		}
		return false;
	}

	public boolean next() throws XdaoException {
		if (!this.isLastPage()) {
			currentPage++;
			return true;
		}
		return false;
	}

	/**
	 * On failure the error is logged, false is returned, and the counts and currentPage keep their
	 * old values; lastCountTime is not updated, so the next getDataList tries again.
	 */
	public boolean refresh() {
		try {
			this.countTotalRows();
			// Clamps down if rows shrank. With zero rows totalPages is 0, and currentPage stays 1.
			if (currentPage > totalPages) {
				currentPage = Math.max(totalPages, 1);
			}
			return true;
		} catch (Exception e) {
			xdaoConn.getLogger().error(e, e);
		}
		return false;
	}

	public int getTotalRows() {
		return totalRows;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
		// This also sets param's max row, so later pages fetch this many rows.
		param.setMaxRow(pageSize);

		if (totalRows > -1 && pageSize > 0) {
			// Rounds up: 45 rows at 20 per page give 2 full pages plus 1, so 3.
			totalPages = totalRows / pageSize;
			if (totalRows % pageSize != 0) {
				totalPages++;
			}
		} else {
			// When rows are not yet counted, or the page size is 0 or less, one page is assumed.
			totalPages = 1;
		}
		xdaoConn.getLogger().debug("set page size to " + pageSize + " / " + totalRows + ". Total pages: " + totalPages);
	}

	public int getTotalPages() {
		return totalPages;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int pageNum) {
		// With totalPages 0, when no row matches, every pageNum gives page 1.
		if (pageNum < 1) {
			currentPage = 1;
		} else if (pageNum > totalPages) {
			currentPage = Math.max(totalPages, 1);
		} else {
			currentPage = pageNum;
		}
	}

	public boolean isFirstPage() {
		return currentPage <= 1;
	}

	public boolean isLastPage() {
		// Also true while totalPages is 0 or -1, so next() then returns false.
		return currentPage >= totalPages;
	}

	public int getRefreshTime() {
		return refreshTime;
	}

	public void setRefreshTime(int refreshTime) {
		this.refreshTime = refreshTime;
	}

	private void countTotalRows() throws XdaoException {
		// get total rows
		SelectCommand command = new SelectCommand(xdaoConn);
		DataList list = command.executeQuery(psTotalRows.getSqlString(), psTotalRows.getValues(), param);
		// An empty result leaves totalRows and totalPages unchanged; setPageSize recomputes
		// totalPages and resets param's max row, which initPsTotalRows set to -1.
		if (!list.isEmpty()) {
			DataObject obj = list.get(0);
			totalRows = obj.getInt("TOTAL_ROWS");
			setPageSize(pageSize);
		}
		lastCountTime = System.currentTimeMillis();
	}

	private void initPsTotalRows() {
		// A start row and max row of -1 keep toPageSql from adding any paging, so the count covers
		// every row.
		param.setStartRow(-1);
		param.setMaxRow(-1);

		psTotalRows = getPreparedSql();
		String sql = psTotalRows.getSqlString();
		// Everything from the last ORDER BY onward is cut before wrapping, when it stands outside
		// parentheses. One inside a window function or a subquery has more ')' than '(' after it.
		int pos = sql.toUpperCase().lastIndexOf("ORDER BY");
		String tail = pos > -1 ? sql.substring(pos) : "";
		if (pos > -1 && tail.replace(")", "").length() >= tail.replace("(", "").length()) {
			sql = sql.substring(0, pos);
		}
		// For SELECT a FROM t ORDER BY a this gives SELECT COUNT(*) AS TOTAL_ROWS FROM (SELECT a
		// FROM t ) X_DATAPAGE.
		String countSql = "SELECT COUNT(*) AS TOTAL_ROWS FROM (" + sql + ") X_DATAPAGE";
		psTotalRows.setSqlString(countSql);
	}

	private PreparedSql getPreparedSql() {
		SqlGenerator sqlGenerator = SqlGenerator.getGenerator(xdaoConn.getType());
		sqlGenerator.setLogger(xdaoConn.getLogger());

		if (xdaoConn.isPreparedMode()) {
			PreparedSql prepared = sqlTemplate.getPreparedSql(stmtTemplate, dataobject);
			String sqlString = toPageSql(prepared.getSqlString(), param, xdaoConn.getType());
			prepared.setSqlString(sqlString);
			return prepared;
		} else {
			return new PreparedSql(sqlTemplate.getSqlString(stmtTemplate, dataobject));
		}
	}

	public String toPageSql(String sqlString, QueryParameter param, String type) {
		int startRow = param.getStartRow();
		int maxRow = param.getMaxRow();

		if (OracleGenerator.TYPE_ID.equals(type)) {
			StringBuffer sb = new StringBuffer(sqlString.length() + 128);

			if (maxRow > -1 && startRow <= 1) {
				// The query is wrapped, so ROWNUM counts the rows after its ORDER BY.
				sb.append("SELECT * FROM (").append(sqlString).append(") WHERE ROWNUM <= ").append(maxRow);
				return sb.toString();
			} else if (startRow > 1) {
				// With start row 41 and max row 20, the inner query numbers the rows below 61 and
				// the outer query keeps those from 41 on, so rows 41 to 60.
				if (maxRow > -1) {
					sb.append("SELECT * FROM (SELECT PAGEDAO.*, ROWNUM PAGEDAO_RNUM FROM (").append(sqlString).append(") PAGEDAO WHERE ROWNUM  < ").append((startRow + maxRow))
							.append(") WHERE PAGEDAO_RNUM >= ").append(startRow);
				} else {
					sb.append("SELECT * FROM (SELECT PAGEDAO.*, ROWNUM PAGEDAO_RNUM FROM (").append(sqlString).append(") PAGEDAO) WHERE PAGEDAO_RNUM >= ").append(startRow);
				}
				return sb.toString();
			}
		} else if (MySqlGenerator.TYPE_ID.equals(type)) {
			if (startRow > 0 && maxRow > -1) {
				// Start row 41 and max row 20 give LIMIT 40, 20, since the MySQL offset counts
				// from 0.
				return sqlString + " LIMIT " + (startRow - 1) + ", " + maxRow;
			} else if (maxRow > -1) {
				return sqlString + " LIMIT " + maxRow;
			}
		} else if (MssqlGenerator.TYPE_ID.equals(type)) {
			// SQL Server paging needs an ORDER BY outside parentheses; without one, no paging is
			// added.
			String orderField = this.parseOrderBy(sqlString);
			System.out.println(orderField + "-");

			if (!StringUtil.isEmpty(orderField)) {
				if (maxRow > -1) {
					int fSelect = sqlString.toUpperCase().indexOf("SELECT");
					int topIndex = sqlString.toUpperCase().indexOf("TOP");
					// A query that already has TOP is wrapped so that the outer TOP applies;
					// otherwise TOP is inserted right after the first SELECT. For start row 41 and
					// max row 20 the count is 41 + 20 - 1 = 60.
					if (topIndex > -1) {
						if (startRow > 1) {
							sqlString = "SELECT TOP " + (startRow + maxRow - 1) + " * FROM (" + sqlString + ") X_PAGEDAOT ORDER BY " + orderField;
						} else {
							sqlString = "SELECT TOP " + maxRow + " * FROM (" + sqlString + ") X_PAGEDAOT ORDER BY " + orderField;
						}
					} else {
						String substmt = sqlString.substring(fSelect + "SELECT".length());
						if (startRow > 1) {
							sqlString = "SELECT TOP " + (startRow + maxRow - 1) + " " + substmt;
						} else {
							sqlString = "SELECT TOP " + maxRow + " " + substmt;
						}
					}
				}

				// Reverse the order, take maxRow rows from the end, then restore the order. Of the
				// top 60, the last 20 are rows 41 to 60. A last page takes no more than the rows left.
				if (maxRow > -1 && startRow > 1) {
					String descOrder = this.descOrderBy(orderField);
					// With 50 rows, start row 41 and max row 20, this gives min(20, 10) = 10.
					int top = totalRows > -1 ? Math.min(maxRow, totalRows - startRow + 1) : maxRow;
					StringBuffer sb = new StringBuffer(sqlString.length() + 64);
					sb.append("SELECT * FROM (SELECT TOP ").append(top).append(" * FROM (").append(sqlString).append(") X_PAGEDAOT1 ORDER BY ").append(descOrder).append(") X_PAGEDAOT2 ORDER BY ")
							.append(orderField);
					return sb.toString();
				}
			} else {
				xdaoConn.getLogger().warn("MssqlGenerator: Pageation was disabled because of no order field was specified !");
			}
		}
		// When no branch applies, such as max row -1 with start row 1 or below, or an unknown
		// type, the SQL is returned unchanged.
		return sqlString;
	}

	private String parseOrderBy(String sqlString) {
		// Only an ORDER BY after the last ')' counts, so one inside a subquery or function call
		// yields an empty string; SELECT a FROM t ORDER BY a DESC yields a DESC.
		int lastOrderBy = sqlString.toUpperCase().lastIndexOf("ORDER BY");
		int lastParenthese = sqlString.lastIndexOf(")");
		String orderby = "";
		if (lastOrderBy > lastParenthese) {
			orderby = sqlString.substring(lastOrderBy + "ORDER BY".length());
		}
		return orderby.trim();
	}

	private String descOrderBy(String orderField) {
		// Flips each comma-separated term, splitting it at its first space: DESC becomes ASC, and
		// any other direction or none becomes DESC; a,b DESC gives a DESC, b ASC.
		StringBuffer sb = new StringBuffer(orderField.length());
		String[] fields = StringUtil.splitByStr(orderField, ",");
		int j = -1;
		String field = null;
		String ad = "";
		for (int i = 0; i < fields.length; i++) {
			field = fields[i];
			j = field.indexOf(" ");
			if (j > -1) {
				ad = field.substring(j + 1).trim();
				field = field.substring(0, j);
				if ("DESC".equalsIgnoreCase(ad)) {
					ad = " ASC";
				} else {
					ad = " DESC";
				}
			} else {
				ad = " DESC";
			}

			if (i > 0) {
				sb.append(", ");
			}
			sb.append(field).append(ad);
		}
		return sb.toString();
	}
}

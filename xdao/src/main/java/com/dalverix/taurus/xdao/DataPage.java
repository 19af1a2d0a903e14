/*
 * Pages through the result of one QueryParameter on an XdaoConnection. The constructor picks a
 * page size, sets up a count statement (derived from the parameter or supplied as SQL) and runs it
 * to fill total rows and pages. getDataList then sets the start row for the current page and runs
 * the select. previous, next, setCurrentPage and refresh keep currentPage inside 1..totalPages.
 * The QueryParameter is changed in place (start row, max row, and for a while the select list and
 * order by), so anyone sharing it sees those changes.
 */
package com.dalverix.taurus.xdao;

import com.dalverix.commons.collection.DataList;
import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.sql.PreparedSql;
import com.dalverix.taurus.xdao.sql.SelectCommand;
import com.dalverix.taurus.xdao.sql.SqlGenerator;

import java.io.Serializable;

public class DataPage implements Serializable {
    private static final long serialVersionUID = -6161676003839691896L;
    private XdaoConnection xdaoConn = null;
    private QueryParameter param = null;
    private int pageSize;
    private int currentPage = 1;
    /**
     * -1 until a count query returns a row; while it is -1, setPageSize reports one page.
     */
    private int totalRows = -1;
    private int totalPages = -1;
    private PreparedSql psTotalRows = null;
    private long lastCountTime = -1L;
    /**
     * Seconds between automatic recounts in getDataList; -1 turns them off.
     */
    private int refreshTime = -1;

    public DataPage(final XdaoConnection xdaoConn, final QueryParameter parameter) throws XdaoException {
        this(xdaoConn, parameter, null);
    }

    public DataPage(final XdaoConnection xdaoConn, final QueryParameter parameter, final String sqlCountTotalRows) throws XdaoException {
        this.xdaoConn = xdaoConn;
        if (parameter == null) {
            throw new XdaoException("QueryParameter is null!");
        }
        this.param = parameter;
        // Page size precedence: the connection's page size if positive, else the parameter's max
        // row if positive, else the connection's max row.
        if (xdaoConn.getPageSize() > 0) {
            this.pageSize = xdaoConn.getPageSize();
        }
        else if (parameter.getMaxRow() > 0) {
            this.pageSize = parameter.getMaxRow();
        }
        else {
            this.pageSize = xdaoConn.getMaxRow();
        }
        this.refreshTime = xdaoConn.getPageRefreshTime();
        if (StringUtil.isEmpty(sqlCountTotalRows)) {
            this.initPsTotalRows();
        }
        else {
            this.psTotalRows = new PreparedSql(sqlCountTotalRows);
        }
        // countTotalRows needs psTotalRows, so it runs after either branch has set it; one count
        // query is issued before any page is read.
        this.countTotalRows();
    }

    public DataList getDataList() throws XdaoException {
        // refreshTime is in seconds and lastCountTime in milliseconds. With refreshTime 30, a
        // recount runs once more than 30000 ms have passed since the last count. A failed refresh
        // is only logged, and the page is still read with the old totals.
        if (this.refreshTime > -1 && System.currentTimeMillis() - this.lastCountTime > this.refreshTime * 1000) {
            this.xdaoConn.getLogger().info("Refreshing total rows....");
            this.refresh();
        }
        // Start row is 1-based: page 3 with page size 20 gives (3-1)*20+1 = 41.
        this.param.setStartRow((this.currentPage - 1) * this.pageSize + 1);
        final PreparedSql ps = this.getPreparedSql();
        final SelectCommand executor = new SelectCommand(this.xdaoConn);
        return executor.executeQuery(ps.getSqlString(), ps.getValues(), this.param);
    }

    public boolean previous() throws XdaoException {
        if (!this.isFirstPage()) {
            --this.currentPage;
            return true;
        }
        return false;
    }

    public boolean next() throws XdaoException {
        if (!this.isLastPage()) {
            ++this.currentPage;
            return true;
        }
        return false;
    }

    public boolean refresh() {
        try {
            this.countTotalRows();
            // Pulls the current page back when the new count has fewer pages; with zero pages it
            // lands on page 1.
            if (this.currentPage > this.totalPages) {
                this.currentPage = Math.max(this.totalPages, 1);
            }
            return true;
        }
        catch (Exception e) {
            this.xdaoConn.getLogger().error(e, e);
            return false;
        }
    }

    public int getTotalRows() {
        return this.totalRows;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public void setPageSize(final int pageSize) {
        this.pageSize = pageSize;
        this.param.setMaxRow(pageSize);
        // Total pages is rounded up: 45 rows at 20 per page gives 45/20 = 2, plus 1 for the
        // remainder 5, so 3 pages. An uncounted total or a non-positive size gives 1 page.
        if (this.totalRows <= -1 || pageSize <= 0) {
            this.totalPages = 1;
        }
        else {
            this.totalPages = this.totalRows / pageSize;
            if (this.totalRows % pageSize != 0) {
                ++this.totalPages;
            }
        }
        this.xdaoConn.getLogger().debug("set page size to " + this.pageSize + " / " + this.totalRows + ". Total pages: " + this.totalPages);
    }

    public int getTotalPages() {
        return this.totalPages;
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    public void setCurrentPage(final int pageNum) {
        if (pageNum < 1) {
            this.currentPage = 1;
        }
        else if (pageNum > this.totalPages) {
            this.currentPage = Math.max(this.totalPages, 1);
        }
        else {
            this.currentPage = pageNum;
        }
    }

    public boolean isFirstPage() {
        return this.currentPage <= 1;
    }

    public boolean isLastPage() {
        return this.currentPage >= this.totalPages;
    }

    public int getRefreshTime() {
        return this.refreshTime;
    }

    public void setRefreshTime(final int refreshTime) {
        this.refreshTime = refreshTime;
    }

    private void countTotalRows() throws XdaoException {
        final SelectCommand command = new SelectCommand(this.xdaoConn);
        final DataList list = command.executeQuery(this.psTotalRows.getSqlString(), this.psTotalRows.getValues(), this.param);
        if (!list.isEmpty()) {
            final DataObject obj = list.get(0);
            // A count statement passed to the constructor must return its count in a column named
            // TOTAL_ROWS.
            this.totalRows = obj.getInt("TOTAL_ROWS");
            // Recomputes totalPages and also sets the parameter's max row back to the page size,
            // undoing the -1 set in initPsTotalRows when that ran.
            this.setPageSize(this.pageSize);
        }
        this.lastCountTime = System.currentTimeMillis();
    }

    private void initPsTotalRows() {
        // The count must cover every row, so paging limits and ORDER BY are removed while the
        // count SQL is generated; only ORDER BY is put back afterwards.
        this.param.setStartRow(-1);
        this.param.setMaxRow(-1);
        final String orderTmp = this.param.getOrderBy();
        this.param.orderBy(null);
        boolean distinct = this.param.isDistinct();
        // A select list starting with DISTINCT, in any case, counts as distinct even when the flag
        // is off.
        if (!distinct && this.param.getSelectField() != null) {
            final String selectField = this.param.getSelectField().toUpperCase();
            if (selectField.startsWith("DISTINCT")) {
                distinct = true;
            }
        }
        // Without GROUP BY or DISTINCT, the select list is swapped for COUNT(*) directly.
        // Otherwise the whole query is wrapped as a subquery, so COUNT(*) counts grouped or
        // distinct rows rather than base rows. The count statement is built once here, so it
        // reflects the parameter as it stood at construction.
        if (StringUtil.isEmpty(this.param.getGroupBy()) && !distinct) {
            final String fieldsTmp = this.param.getSelectField();
            this.param.select("COUNT(*) AS TOTAL_ROWS");
            this.psTotalRows = this.getPreparedSql();
            this.param.select(fieldsTmp);
        }
        else {
            this.psTotalRows = this.getPreparedSql();
            final String countSql = "SELECT COUNT(*) AS TOTAL_ROWS FROM (" + this.psTotalRows.getSqlString() + ") X_DATAPAGE";
            this.psTotalRows.setSqlString(countSql);
        }
        this.param.orderBy(orderTmp);
    }

    private PreparedSql getPreparedSql() {
        // Connections not in prepared mode get a plain SQL string from getSelectSql, wrapped in a
        // PreparedSql so callers read both modes through getSqlString and getValues.
        final SqlGenerator sqlGenerator = SqlGenerator.getGenerator(this.xdaoConn.getType());
        sqlGenerator.setLogger(this.xdaoConn.getLogger());
        if (!this.xdaoConn.isPreparedMode()) {
            return new PreparedSql(sqlGenerator.getSelectSql(this.param));
        }
        return sqlGenerator.prepareSelectSql(this.param);
    }
}

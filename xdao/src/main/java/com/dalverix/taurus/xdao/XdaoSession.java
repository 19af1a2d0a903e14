/*
 * Wraps one XdaoConnection and a default table name, and turns select, insert, update, delete, raw
 * SQL and stored-procedure calls into command objects built on that connection. Query methods
 * start from getQueryParameter, which fills a QueryParameter from the connection's settings.
 * executeQuery then chooses plain or prepared SQL by the connection's mode and passes it to
 * SelectCommand. Overloads with a table argument use it for that call only; the others use the
 * session's table field. beginTransaction turns off auto-commit, and commit or rollback closes the
 * connection whether or not the call succeeds.
 */
package com.dalverix.taurus.xdao;

import com.dalverix.commons.collection.DataList;
import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.sp.ProcedureParameter;
import com.dalverix.taurus.xdao.sp.StoredProcedure;
import com.dalverix.taurus.xdao.sql.DeleteCommand;
import com.dalverix.taurus.xdao.sql.InsertCommand;
import com.dalverix.taurus.xdao.sql.PreparedSql;
import com.dalverix.taurus.xdao.sql.SelectCommand;
import com.dalverix.taurus.xdao.sql.SqlCommand;
import com.dalverix.taurus.xdao.sql.SqlGenerator;
import com.dalverix.taurus.xdao.sql.UpdateCommand;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

public class XdaoSession implements Serializable {
    private static final long serialVersionUID = 6941181321888325255L;
    /**
     * Default table for every overload without a table argument; setTable changes it for all later
     * calls on this session.
     */
    private String table = null;
    /**
     * Shared by every command this session creates; its type, prepared mode, max row, data class
     * and logger all shape the generated SQL and results.
     */
    private XdaoConnection xdaoConn = null;

    public XdaoSession(XdaoConnection conn, String table) {
        this.xdaoConn = conn;
        this.table = table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getTable() {
        return this.table;
    }

    public XdaoConnection getXdaoConnection() {
        return this.xdaoConn;
    }

    /**
     * Builds a new parameter on each call, so callers can add conditions without affecting other
     * queries. When the connection keeps data types, "*" marks every field for that.
     */
    public QueryParameter getQueryParameter() {
        QueryParameter param = new QueryParameter();
        param.from(table);
        param.setResultClass(this.xdaoConn.getDataClass());
        param.setMaxRow(this.xdaoConn.getMaxRow());

        if (this.xdaoConn.isKeepDataType())
            param.setKeepTypeField("*");

        return param;
    }

    /**
     * Returns the first row, or null when nothing matches; any further rows are read and
     * discarded, bounded only by the connection's max row.
     */
    public DataObject selectOne(SqlWhere where) throws XdaoException {
        QueryParameter param = this.getQueryParameter().where(where);

        DataList list = executeQuery(param);
        if (list.isEmpty())
            return null;
        else
            return list.get(0);
    }

    public DataObject selectOne(String table, SqlWhere where) throws XdaoException {
        // Calls from again with the given table after getQueryParameter has set the session's
        // table, so the argument is the one chained last.
        QueryParameter param = this.getQueryParameter().from(table).where(where);

        DataList list = executeQuery(param);
        if (list.isEmpty())
            return null;
        else
            return list.get(0);
    }

    public DataObject selectOne(QueryParameter param) throws XdaoException {
        DataList list = executeQuery(param);
        if (list.isEmpty())
            return null;
        else
            return list.get(0);
    }

    public DataList select(SqlWhere where) throws XdaoException {
        QueryParameter param = this.getQueryParameter().where(where);
        return executeQuery(param);
    }

    public DataList select(String table, SqlWhere where) throws XdaoException {
        QueryParameter param = this.getQueryParameter().from(table).where(where);
        return executeQuery(param);
    }

    public DataList executeQuery(QueryParameter param) throws XdaoException {
        // Gets a generator for the connection's database type and gives it the connection's
        // logger.
        SqlGenerator sqlGenerator = SqlGenerator.getGenerator(this.xdaoConn.getType());
        sqlGenerator.setLogger(this.xdaoConn.getLogger());

        String sql = null;
        Object[] values = null;

        // In non-prepared mode values stays null, and SelectCommand receives only the SQL string;
        // in prepared mode the bound values come from the same PreparedSql as the string.
        if (this.xdaoConn.isPreparedMode() == false) {
            sql = sqlGenerator.getSelectSql(param);
        } else {
            PreparedSql ps = sqlGenerator.prepareSelectSql(param);
            sql = ps.getSqlString();
            values = ps.getValues();
        }

        SelectCommand executor = new SelectCommand(xdaoConn);
        return executor.executeQuery(sql, values, param);
    }

    public DataList executeQuery(String selectSql, QueryParameter param) throws XdaoException {
        SelectCommand command = new SelectCommand(xdaoConn);
        // A null param becomes a bare QueryParameter, which does not carry the connection's result
        // class or max row the way getQueryParameter does.
        if (param == null) {
            param = new QueryParameter();
        }
        return command.executeQuery(selectSql, null, param);
    }

    public int insert(DataObject obj) throws XdaoException {
        InsertCommand command = new InsertCommand(xdaoConn);
        return command.insert(table, obj);
    }

    /**
     * Without a batch flag, list inserts pass true for batch.
     */
    public int insert(List objs) throws XdaoException {
        InsertCommand command = new InsertCommand(xdaoConn);
        return command.insert(table, objs, true);
    }

    public int insert(List objs, boolean batch) throws XdaoException {
        InsertCommand command = new InsertCommand(xdaoConn);
        return command.insert(table, objs, batch);
    }

    public int insert(String table, DataObject obj) throws XdaoException {
        InsertCommand command = new InsertCommand(xdaoConn);
        return command.insert(table, obj);
    }

    public int insert(String table, List objs) throws XdaoException {
        InsertCommand command = new InsertCommand(xdaoConn);
        return command.insert(table, objs, true);
    }

    public int insert(String table, List objs, boolean batch) throws XdaoException {
        InsertCommand command = new InsertCommand(xdaoConn);
        return command.insert(table, objs, batch);
    }

    /**
     * Keys are comma-separated column names; "id, code" splits into "id" and " code", and each is
     * trimmed before use.
     */
    public int update(DataObject obj, String keys) throws XdaoException {
        return this.update(obj, StringUtil.splitByStr(keys, ","));
    }

    /**
     * Builds a condition that matches each key column to the object's own value for it, e.g. keys
     * {"id"} with id 7 gives id = 7, then updates the session's table.
     */
    public int update(DataObject obj, String[] keys) throws XdaoException {
        SqlWhere sqlWhere = new SqlWhere();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i].trim();
            sqlWhere.add(key, obj.getValue(key));
        }
        return update(this.table, obj, sqlWhere);
    }

    public int update(List objs, String keys) throws XdaoException {
        return update(this.table, objs, keys);
    }

    /**
     * Trims the keys in place before handing them to UpdateCommand, and always passes true for
     * batch.
     */
    public int update(String table, List objs, String keys) throws XdaoException {
        String[] k = StringUtil.splitByStr(keys, ",");
        for (int i = 0; i < k.length; i++) {
            k[i] = k[i].trim();
        }
        UpdateCommand command = new UpdateCommand(this.xdaoConn);
        return command.update(table, objs, k, true);
    }

    /**
     * Same key-to-condition build as the String[] overload, but against the given table.
     */
    public int update(String table, DataObject obj, String keys) throws XdaoException {
        String[] k = StringUtil.splitByStr(keys, ",");
        SqlWhere sqlWhere = new SqlWhere();
        for (int i = 0; i < k.length; i++) {
            String key = k[i].trim();
            sqlWhere.add(key, obj.getValue(key));
        }
        return update(table, obj, sqlWhere);
    }

    public int update(DataObject obj, SqlWhere where) throws XdaoException {
        UpdateCommand command = new UpdateCommand(this.xdaoConn);
        return command.update(this.table, obj, where);
    }

    public int update(String table, DataObject obj, SqlWhere where) throws XdaoException {
        UpdateCommand command = new UpdateCommand(this.xdaoConn);
        return command.update(table, obj, where);
    }

    public int delete(SqlWhere where) throws XdaoException {
        return this.delete(table, where);
    }

    public int delete(String table, SqlWhere where) throws XdaoException {
        DeleteCommand command = new DeleteCommand(this.xdaoConn);
        return command.delete(table, where);
    }

    /**
     * Runs caller-written SQL as given, with values as its parameters.
     */
    public int executeUpdate(String sql, Object[] values) throws XdaoException {
        SqlCommand command = new SqlCommand(this.xdaoConn);
        return command.executeUpdate(sql, values);
    }

    public Object[] call(String procedureName, ProcedureParameter param) throws XdaoException {
        StoredProcedure procedure = new StoredProcedure(this.xdaoConn);
        // The procedure's results are returned as an array.
        return procedure.call(procedureName, param).toArray();
    }

    public Object[] call(String procedureName, Object[] in, int[] outTypes) throws XdaoException {
        StoredProcedure procedure = new StoredProcedure(this.xdaoConn);
        return procedure.call(procedureName, in, outTypes).toArray();
    }

    public Object[] callPLSql(String plSql, ProcedureParameter param) throws XdaoException {
        StoredProcedure procedure = new StoredProcedure(this.xdaoConn);
        // Takes the parameter's values as a plain array and passes them to the overload that takes
        // the procedure text and input values.
        return procedure.call(plSql, param.toArray()).toArray();
    }

    /**
     * Opens the connection first if it is closed, so a session can start a new transaction after
     * commit or rollback has closed it.
     */
    public void beginTransaction() throws XdaoException {
        try {
            if (this.xdaoConn.isClosed()) {
                this.xdaoConn.open();
            }
            this.xdaoConn.setAutoCommit(false);
        } catch (SQLException e) {
            this.xdaoConn.getLogger().error(e, e);
            throw new XdaoException(e);
        }
    }

    public void commit() throws XdaoException {
        try {
            xdaoConn.commit();
        } catch (SQLException e) {
            xdaoConn.getLogger().error(e, e);
            throw new XdaoException(e);
        } finally {
            // Closes even when commit fails, so the transaction cannot be retried on this
            // connection without calling beginTransaction again.
            xdaoConn.close();
        }
    }

    /**
     * Declares no checked exception; rollback runs first and close still runs in finally if it
     * throws.
     */
    public void rollback() {
        try {
            xdaoConn.rollback();
        } finally {
            xdaoConn.close();
        }
    }

    /**
     * 取得分頁資料的資料物件
     *
     * @param sqlWhere 指定產生SQL查詢使用的條件式
     * @return 分頁查詢結果
     */
    public DataPage getDataPage(SqlWhere sqlWhere) throws XdaoException {
        QueryParameter param = this.getQueryParameter();
        param.where(sqlWhere);

        // A null count SQL leaves the total row count to DataPage.
        return new DataPage(this.xdaoConn, param, null);
    }

    /**
     * 取得分頁查詢結果的資料物件
     *
     * @param sqlWhere          指定產生SQL查詢使用的條件式
     * @param sqlCountTotalRows 指定計算查詢資料總筆數使用的SQL
     * @return 分頁查詢結果
     */
    public DataPage getDataPage(SqlWhere sqlWhere, String sqlCountTotalRows) throws XdaoException {
        QueryParameter param = this.getQueryParameter();
        param.where(sqlWhere);

        return new DataPage(this.xdaoConn, param, sqlCountTotalRows);
    }

    /**
     * 取得分頁查詢結果的資料物件
     *
     * @param parameter 分頁查詢參數
     * @return 分頁查詢結果
     */
    public DataPage getDataPage(QueryParameter parameter) throws XdaoException {
        // Uses the given parameter unchanged; the session's table and the connection's defaults
        // are applied only if the caller built it from getQueryParameter.
        return new DataPage(this.xdaoConn, parameter, null);
    }

    /**
     * 取得分頁查詢結果的資料物件
     *
     * @param parameter         分頁查詢參數
     * @param sqlCountTotalRows 指定計算查詢資料總筆數使用的SQL
     * @return 分頁查詢結果
     */
    public DataPage getDataPage(QueryParameter parameter, String sqlCountTotalRows) throws XdaoException {
        return new DataPage(this.xdaoConn, parameter, sqlCountTotalRows);
    }
}

/*
 * Runs SQL UPDATE statements for a connection, building the SQL with the SqlGenerator chosen by
 * the connection type. The single-record update opens a closed connection, runs one statement, and
 * closes the connection afterwards when auto-commit is on. The list update clones each object and
 * moves its key columns into a SqlWhere. It then either updates row by row or, when batching is
 * allowed, prepares one statement from the first object and binds every object into a JDBC batch.
 * If auto-commit was on, it switches it off so that the whole list commits or rolls back as one
 * transaction.
 */
package com.dalverix.taurus.xdao.sql;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.taurus.xdao.NullValueMode;
import com.dalverix.taurus.xdao.SqlExpression;
import com.dalverix.taurus.xdao.SqlWhere;
import com.dalverix.taurus.xdao.XdaoConnection;
import com.dalverix.taurus.xdao.XdaoException;
import com.dalverix.taurus.xdao.util.XdaoUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Update Command
 * 
 */
public class UpdateCommand extends SqlCommand {

	/**
	 * Holds only the connection's null value mode, so that the generator's update building skips,
	 * empties or inlines null values the same way the connection does.
	 */
	private Properties prop;
	private SqlGenerator sqlGenerator = null;

	/**
	 * UpdateCommand Constructor
	 * 
	 * @param xdaoConn
	 */
	public UpdateCommand(XdaoConnection xdaoConn) {
		super(xdaoConn);
		sqlGenerator = SqlGenerator.getGenerator(xdaoConn.getType());
		sqlGenerator.setLogger(xdaoConn.getLogger());
		prop = new Properties();
		// The mode is read once here; a later change on the connection is not seen by the
		// generator for this command.
		prop.setProperty(XdaoConnection.NULL_VALUE_MODE, xdaoConn.getNullValueMode().toString());
	}

	/**
	 * update records matching the where condition
	 * 
	 * @param table
	 * @param obj
	 * @param sqlWhere
	 * @return number of updated records
	 * @throws XdaoException
	 */
	public int update(String table, DataObject obj, SqlWhere sqlWhere) throws XdaoException {
		int result = 0;
		try {
			if (xdaoConn.isClosed()) {
				xdaoConn.open();
			}
			result = executeUpdate(table, obj, sqlWhere);
			if (xdaoConn.isShowSql()) {
				logger.info("Affected records: " + result);
			}
		} catch (Exception e) {
			logger.error(e, e);
			throw new XdaoException(e);
		} finally {
			if (xdaoConn.isAutoCommit()) {
				xdaoConn.close();
			}
		}
		return result;
	}

	/**
	 * update multiple records(batch mode optional)
	 * 
	 * @param table
	 * @param objs
	 * @param keys
	 * @param batchMode
	 * @return number of updated records
	 * @throws XdaoException
	 */
	public int update(String table, List objs, String[] keys, boolean batchMode) throws XdaoException {
		// An empty list returns 0 without opening the connection.
		if (objs != null && objs.size() == 0) {
			return 0;
		}

		NullValueMode nvm = xdaoConn.getNullValueMode();
		// A batch needs one SQL text for every row. Skip mode drops null columns per row and
		// string mode inlines NULL, so either could change the text. Without prepared mode there
		// are no placeholders to bind.
		if (batchMode && (nvm.isSkipMode() || nvm.isStringMode() || !xdaoConn.isPreparedMode())) {
			batchMode = false;
			logger.info("UpdateCommand: batch mode is disabled because one of following reason: "
					+ "skipNullValue, nullToString, not prepreadMode!");
		}

		int result = 0;
		boolean isAutoCommit = true;
		try {
			if (xdaoConn.isClosed()) {
				xdaoConn.open();
			}

			// Only when auto-commit was on does this method own the transaction; otherwise commit,
			// rollback and close are left to the caller.
			isAutoCommit = xdaoConn.isAutoCommit();
			if (isAutoCommit) {
				xdaoConn.setAutoCommit(false);
			}

			if (batchMode) {
				result = executeUpdate(table, objs, keys);
			} else {
				Iterator it = objs.iterator();
				while (it.hasNext()) {
					// The clone keeps the removal of key columns from altering the caller's
					// objects.
					DataObject obj = (DataObject) ((DataObject) it.next()).clone();
					SqlWhere sqlWhere = new SqlWhere();
					for (int i = 0; i < keys.length; i++) {
						// Key values become the WHERE and are removed so they are not also SET;
						// for example, keys {"id"} with {id=5, name="a"} give SET name=? WHERE
						// id=?.
						sqlWhere.add(keys[i], obj.getValue(keys[i]));
						obj.remove(keys[i]);
					}
					result += executeUpdate(table, obj, sqlWhere);
				}
			}

			if (isAutoCommit) {
				xdaoConn.commit();
			}
			if (xdaoConn.isShowSql()) {
				logger.info("Affected records: " + result);
			}
		} catch (Exception e) {
			logger.error(e, e);
			if (isAutoCommit) {
				xdaoConn.rollback();
			}
			throw new XdaoException(e);
		} finally {
			if (isAutoCommit) {
				xdaoConn.close();
			}
		}
		return result;
	}

	/**
	 * execute update SQL
	 * 
	 * @param table
	 * @param obj
	 * @param sqlWhere
	 * @return number of updated records
	 * @throws SQLException
	 */
	private int executeUpdate(String table, DataObject obj, SqlWhere sqlWhere) throws SQLException {
		String sql;
		Object[] values = null;
		if (!xdaoConn.isPreparedMode()) {
			sql = sqlGenerator.getUpdateSql(table, obj, sqlWhere.toString(), prop);
		} else {
			PreparedSql ps = sqlGenerator.prepareUpdateSql(table, obj, sqlWhere, prop);
			sql = ps.getSqlString();
			values = ps.getValues();
		}
		return super.executeUpdate(sql, values, xdaoConn.getSqlTimeout());
	}

	/**
	 * execute update SQL for multiple records in batch
	 * 
	 * @param table
	 * @param objs
	 * @param keys
	 * @return number of updated records
	 * @throws SQLException
	 */
	private int executeUpdate(String table, List objs, String[] keys) throws SQLException {
		// extract where to build PreparedStatement
		DataObject obj = (DataObject) ((DataObject) objs.get(0)).clone();

		SqlWhere sqlWhere = new SqlWhere();
		for (int i = 0; i < keys.length; i++) {
			sqlWhere.add(keys[i], obj.getValue(keys[i]));
			obj.remove(keys[i]);
		}

		// create key
		List keyList = new ArrayList();
		// The bind order lists the non-key columns in getKeys order, then the key columns,
		// matching the placeholders in SET and then WHERE. SqlExpression values are written into
		// the SQL and take no placeholder. Every object is assumed to have the same columns as the
		// first.
		Object[] objKeys = obj.getKeys();
		for (int i = 0; i < objKeys.length; i++) {
			if (!(obj.getValue((String) objKeys[i]) instanceof SqlExpression)) {
				keyList.add(objKeys[i]);
			}
		}

		PreparedSql ps = sqlGenerator.prepareUpdateSql(table, obj, sqlWhere, prop);
		String sql = ps == null ? null : ps.getSqlString();
		// A null result means the first object had no columns left to set after its keys were
		// removed.
		if (sql == null) {
			return 0;
		}

		if (doConvert) {
			sql = XdaoUtil.convert(sql, jvmEncoding, dbEncoding);
		}
		for (int i = 0; i < keys.length; i++) {
			keyList.add(keys[i]);
		}
		Object[] key = keyList.toArray();

		int result = 0;
		PreparedStatement ps2 = xdaoConn.getPreparedStatement(sql);
		try {
			Iterator it = objs.iterator();
			while (it.hasNext()) {
				super.setPreparedValue(ps2, (DataObject) it.next(), key);
				ps2.addBatch();
			}
			int[] rows = ps2.executeBatch();
			// SUCCESS_NO_INFO counts as one row and EXECUTE_FAILED as none; for example, {2,
			// SUCCESS_NO_INFO, EXECUTE_FAILED} sums to 3.
			for (int r = 0; r < rows.length; r++) {
				result += (rows[r] == Statement.SUCCESS_NO_INFO ? 1
						: rows[r] == Statement.EXECUTE_FAILED ? 0 : rows[r]);
			}
		} finally {
			XdaoUtil.close(ps2);
		}
		return result;
	}

}

package com.dalverix.taurus.xdao.sql;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.taurus.xdao.NullValueMode;
import com.dalverix.taurus.xdao.SqlExpression;
import com.dalverix.taurus.xdao.XdaoConnection;
import com.dalverix.taurus.xdao.XdaoException;
import com.dalverix.taurus.xdao.util.XdaoUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * <p>Description: 用以执行INSERT命令 </p>
 */

public class InsertCommand extends SqlCommand {
	
	/** The prop. */
	private Properties prop;
	
	/** The sql generator. */
	private SqlGenerator sqlGenerator = null;
	
	/** The generated key. */
	private boolean generatedKey = false;
	
	/** The generated key name. */
	private String generatedKeyName;

	/**
	 * Instantiates a new insert command on the given connection.
	 * @param xdaoConn the xdaoConn
	 */
	public InsertCommand(XdaoConnection xdaoConn) {
		super(xdaoConn);
		this.sqlGenerator = SqlGenerator.getGenerator(xdaoConn.getType());
		this.sqlGenerator.setLogger(xdaoConn.getLogger());
		prop = new Properties();
		// The null value mode reaches the generator only through these properties.
		prop.setProperty(XdaoConnection.NULL_VALUE_MODE, xdaoConn.getNullValueMode().toString());
		this.generatedKey = xdaoConn.isGeneratedKey();
		this.generatedKeyName = xdaoConn.getGeneratedKeyName();
	}

	/**
	 * insert to a table
	 * @param table the table
	 * @param objs the objs
	 * @param batchMode the batchMode
	 * @return the int
	 * @throws XdaoException the XdaoException
	 */
	public int insert(String table, List objs, boolean batchMode) throws XdaoException {
		// An empty list returns 0 without opening the connection.
		if (objs != null && objs.size() == 0) {
			return 0;
		}
		
		NullValueMode nvm = xdaoConn.getNullValueMode();
		// Batching binds every row by the first row's keys and SQL. It is turned off when null
		// handling can change columns per row, without prepared mode, or when each row's generated
		// key must be read back.
		if ((batchMode && (nvm.isSkipMode() || nvm.isStringMode() || !xdaoConn.isPreparedMode())) || this.generatedKey) {
			batchMode = false;
			logger.info("InsertCommand: batch mode is disabled due to one of following reason: 1. null value mode is 'skip' or 'string'; 2. not prepreadMode; 3. generatedKey is true!");
		}
			
		int result = 0;
		boolean isAutoCommit = true;

		try {
			if (xdaoConn.isClosed()) {
				xdaoConn.open();
			}
			isAutoCommit = xdaoConn.isAutoCommit();
			// Auto-commit is switched off so that all rows commit or roll back together.
			if (isAutoCommit) {
				xdaoConn.setAutoCommit(false);
			}

			if (batchMode) {
				result = executeInsert(table, objs);
			} else {
				Iterator it = objs.iterator();
				while (it.hasNext()) {
					result += executeInsert(table, (DataObject) it.next());
				}
			}

			if (isAutoCommit) {
				xdaoConn.commit();
			}
			if (xdaoConn.isShowSql()) {
				logger.info("Insert records: " + result);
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
	 * insert to a table
	 * @param table the table
	 * @param obj the obj
	 * @return the int
	 * @throws XdaoException the XdaoException
	 */
	public int insert(String table, DataObject obj) throws XdaoException {
		// A single insert keeps the connection's current commit mode and never commits or rolls
		// back itself.
		int result = 0;
		try {
			if (xdaoConn.isClosed()) {
				xdaoConn.open();
			}
			result = executeInsert(table, obj);
			if (xdaoConn.isShowSql()) {
				logger.info("Insert records: " + result);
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
	 * Execute insert.
	 * @param table the table
	 * @param obj the obj
	 * @return the int
	 * @throws SQLException the SQLException
	 */
	private int executeInsert(String table, DataObject obj) throws SQLException {
		Object[] values = null;
		String sql;
		if (!xdaoConn.isPreparedMode()) {
			sql = sqlGenerator.getInsertSql(table, obj, prop);
		} else {
			PreparedSql ps = sqlGenerator.prepareInsertSql(table, obj, prop);
			sql = ps == null ? null : ps.getSqlString();
			values = ps == null ? null : ps.getValues();
		}
		// A row without fields, or with only skipped null values, gives no statement and inserts
		// nothing.
		if (sql == null) {
			return 0;
		}
		
		if (doConvert) {			
			sql = XdaoUtil.convert(sql, jvmEncoding, dbEncoding);
		}
		
		int result = 0;
		PreparedStatement ps = xdaoConn.getPreparedStatement(sql, xdaoConn.getSqlTimeout());
		try {
			setPreparedValue(ps, values);
			result = executeUpdate(ps);
			// Only the first generated key column is read. It is stored back into obj under
			// generatedKeyName.
			if (this.generatedKey) {
				ResultSet gKeys = ps.getGeneratedKeys();
				if (gKeys.next()) {
					obj.setValue(this.generatedKeyName, gKeys.getObject(1));
				}
			}
		} finally {
			XdaoUtil.close(ps);
		}
		return result;
	}

	/**
	 * Execute insert.
	 * @param table the table
	 * @param objs the objs
	 * @return the int
	 * @throws SQLException the SQLException
	 */
	private int executeInsert(String table, List objs) throws SQLException {
		List keyList = new ArrayList();

		// Columns and SQL come from the first row only, so later rows must have the same keys.
		// SqlExpression values are left out of the bind keys because they are written into the
		// SQL.
		DataObject obj = (DataObject) objs.get(0);
		Object[] objKeys = obj.getKeys();
		for (int i = 0; i < objKeys.length; i++) {
			if (!(obj.getValue((String) objKeys[i]) instanceof SqlExpression)) {
				keyList.add(objKeys[i]);
			}
		}

		PreparedSql psql = sqlGenerator.prepareInsertSql(table, obj, prop);
		
		String sql = psql == null ? null : psql.getSqlString();
		
		if (doConvert) {			
			sql = XdaoUtil.convert(sql, jvmEncoding, dbEncoding);
		}
		// A null statement from the generator inserts nothing and returns 0.
		if (sql == null) {
			return 0;
		}

		Object[] keys = keyList.toArray();
		int result = 0;
		// Unlike the single-row path, no SQL timeout is passed here.
		PreparedStatement ps = xdaoConn.getPreparedStatement(sql);
		try {
			Iterator it = objs.iterator();
			while (it.hasNext()) {
				DataObject dataobject = (DataObject) it.next();
				super.setPreparedValue(ps, dataobject, keys);
				ps.addBatch();
			}
			int[] rows = ps.executeBatch();

			for (int r = 0; r < rows.length; r++) {
				// SUCCESS_NO_INFO counts as one row and EXECUTE_FAILED as zero. Counts 1,
				// SUCCESS_NO_INFO and EXECUTE_FAILED sum to 2.
				result += rows[r] == Statement.SUCCESS_NO_INFO ? 1 : rows[r] == Statement.EXECUTE_FAILED ? 0 : rows[r];
			}
		} finally {
			XdaoUtil.close(ps);
		}

		return result;
	}
}

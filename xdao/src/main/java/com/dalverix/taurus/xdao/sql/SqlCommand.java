package com.dalverix.taurus.xdao.sql;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.commons.util.CommonLogger;
import com.dalverix.taurus.xdao.XdaoConnection;
import com.dalverix.taurus.xdao.XdaoException;
import com.dalverix.taurus.xdao.util.XdaoUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * <p>Description: 用以执行SQL命令, 并绑定PreparedStatement参数. </p>
 */

public class SqlCommand {

	/** The xdaoConn. */
	protected XdaoConnection xdaoConn = null;

	/** The logger. */
	protected CommonLogger logger = null;

	/** The jvm encoding. */
	protected String jvmEncoding = null;

	/** The db encoding. */
	protected String dbEncoding = null;

	/** Whether SQL and String values are converted between the two encodings. */
	protected boolean doConvert = false;

	/**
	 * Instantiates a new sql command on the given connection.
	 * @param xdaoConn the xdaoConn
	 */
	public SqlCommand(XdaoConnection xdaoConn) {
		this.xdaoConn = xdaoConn;
		this.logger = xdaoConn.getLogger();
		this.jvmEncoding = xdaoConn.getJvmEncoding();
		this.dbEncoding = xdaoConn.getDbEncoding();
		this.doConvert = !StringUtil.isEmpty(jvmEncoding) || !StringUtil.isEmpty(dbEncoding);
	}

	/**
	 * Executes an update SQL with its bind values. The connection is closed only in auto-commit
	 * mode. There is no rollback here, so inside a transaction the caller handles failure.
	 * @param sql the sql
	 * @param values the values
	 * @return the number of affected records
	 * @throws XdaoException the XdaoException
	 */
	public int executeUpdate(String sql, Object[] values) throws XdaoException {
		int result = 0;
		try {
			if (xdaoConn.isClosed()) {
				xdaoConn.open();
			}
			result = executeUpdate(sql, values, xdaoConn.getSqlTimeout());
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
	 * Executes an update SQL on the open connection, which it neither opens, commits nor closes.
	 * @param sql the sql
	 * @param values the values
	 * @param sqlTimeout the sqlTimeout
	 * @return the number of affected records
	 * @throws SQLException the SQLException
	 */
	public int executeUpdate(String sql, Object[] values, int sqlTimeout) throws SQLException {
		if (doConvert) {
			sql = XdaoUtil.convert(sql, jvmEncoding, dbEncoding);
		}
		PreparedStatement ps = xdaoConn.getPreparedStatement(sql, sqlTimeout);
		try {
			setPreparedValue(ps, values);
			return executeUpdate(ps);
		} finally {
			XdaoUtil.close(ps);
		}
	}

	/**
	 * Execute update.
	 * @param ps the ps
	 * @return the number of affected records
	 * @throws SQLException the SQLException
	 */
	protected int executeUpdate(PreparedStatement ps) throws SQLException {
		return ps.executeUpdate();
	}

	/**
	 * Binds the values in order; a null array binds nothing.
	 * @param ps the ps
	 * @param values the values
	 * @throws SQLException the SQLException
	 */
	protected void setPreparedValue(PreparedStatement ps, Object[] values) throws SQLException {
		if (values == null) {
			return;
		}
		for (int i = 0; i < values.length; i++) {
			Object value = values[i];
			if (value == null) {
				ps.setNull(i + 1, ps.getParameterMetaData().getParameterType(i + 1));
			} else if (doConvert && value instanceof String) {
				ps.setString(i + 1, XdaoUtil.convert((String) value, jvmEncoding, dbEncoding));
			} else {
				ps.setObject(i + 1, value);
			}
		}
	}

	/**
	 * Binds the values of obj in the order of keys. Under null-value-mode 'empty' a null binds "".
	 * @param ps the ps
	 * @param obj the obj
	 * @param keys the keys
	 * @throws SQLException the SQLException
	 */
	protected void setPreparedValue(PreparedStatement ps, DataObject obj, Object[] keys) throws SQLException {
		Object[] values = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) {
			values[i] = obj.getValue((String) keys[i]);
			if (values[i] == null && xdaoConn.getNullValueMode().isEmptyMode()) {
				values[i] = "";
			}
		}
		setPreparedValue(ps, values);
	}
}

package com.dalverix.taurus.xdao.sql;

import com.dalverix.taurus.xdao.SqlWhere;
import com.dalverix.taurus.xdao.XdaoConnection;
import com.dalverix.taurus.xdao.XdaoException;

/**
 * <p>Description: 用以执行DELETE命令. </p>
 */

public class DeleteCommand extends SqlCommand {
	
	/** The sql generator. */
	private SqlGenerator sqlGenerator = null;

	/**
	 * Instantiates a new delete command on the given connection.
	 * @param xdaoConn the xdaoConn
	 */
	public DeleteCommand(XdaoConnection xdaoConn) {
		super(xdaoConn);
		// The generator is chosen by the connection type, so SQL syntax follows that database.
		this.sqlGenerator = SqlGenerator.getGenerator(xdaoConn.getType());
		this.sqlGenerator.setLogger(xdaoConn.getLogger());
	}

	/**
	 * Deletes records from a table.
	 * @param table the table
	 * @param sqlWhere the sqlWhere
	 * @return the int
	 * @throws XdaoException the XdaoException
	 */
	public int delete(String table, SqlWhere sqlWhere) throws XdaoException {
		Object[] values = null;
		String sql;
		// Non-prepared mode inlines the condition text. A null sqlWhere passes a null condition to
		// the generator.
		if (!xdaoConn.isPreparedMode()) {
			String where = sqlWhere == null ? null : sqlWhere.toString(); 
			sql = sqlGenerator.getDeleteSql(table, where);
		} else {
			PreparedSql ps = sqlGenerator.prepareDeleteSql(table, sqlWhere);
			sql = ps.getSqlString();
			values = ps.getValues();
		}

		int result = 0;
		
		try {
			if (xdaoConn.isClosed()) {
				xdaoConn.open();
			}
			result = super.executeUpdate(sql, values, xdaoConn.getSqlTimeout());
			if (xdaoConn.isShowSql()) {
				logger.info("Affected records: " + result);
			}
		} catch (Exception e) {
			logger.error(e, e);
			throw new XdaoException(e);
		} finally {
			// The connection is closed only in auto-commit mode. There is no rollback here, so
			// inside a transaction the caller handles failure.
			if (xdaoConn.isAutoCommit()) {
				xdaoConn.close();
			}
		}
		return result;
	}
}

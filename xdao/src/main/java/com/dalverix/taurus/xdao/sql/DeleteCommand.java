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

		return executeUpdate(sql, values);
	}
}

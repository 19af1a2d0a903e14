package com.dalverix.taurus.xdao.sql;

import com.dalverix.commons.collection.DataList;
import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.QueryParameter;
import com.dalverix.taurus.xdao.XdaoConnection;
import com.dalverix.taurus.xdao.XdaoException;
import com.dalverix.taurus.xdao.util.ColumnInfo;
import com.dalverix.taurus.xdao.util.XdaoUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * <p>Description: 用以执行SELECT命令, 每一笔资料封装为QueryParameter指定的DataObject. </p>
 */

public class SelectCommand extends SqlCommand {

	/**
	 * Instantiates a new select command on the given connection.
	 * @param xdaoConn the xdaoConn
	 */
	public SelectCommand(XdaoConnection xdaoConn) {
		super(xdaoConn);
	}

	/**
	 * Executes a query. The SQL is already paged, so no row is skipped here.
	 * @param sql the sql
	 * @param values the values
	 * @param param the param
	 * @return the rows, never null
	 * @throws XdaoException the XdaoException
	 */
	public DataList executeQuery(String sql, Object[] values, QueryParameter param) throws XdaoException {
		DataList result = new DataList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (xdaoConn.isClosed()) {
				xdaoConn.open();
			}
			if (doConvert) {
				sql = XdaoUtil.convert(sql, jvmEncoding, dbEncoding);
			}
			int timeout = param.getQueryTimeout() > -1 ? param.getQueryTimeout() : xdaoConn.getSqlTimeout();
			ps = xdaoConn.getPreparedStatement(sql, timeout);
			if (param.getMaxRow() > 0) {
				ps.setMaxRows(param.getMaxRow());
			}
			setPreparedValue(ps, values);
			rs = ps.executeQuery();

			ColumnInfo[] columns = XdaoUtil.getColumnInfo(rs, param.getSelectFieldMode());
			String[] names = new String[columns.length];
			int[] kinds = new int[columns.length];
			for (int i = 0; i < columns.length; i++) {
				names[i] = xdaoConn.isFieldCaseSensitive() ? columns[i].getName() : columns[i].getName().toUpperCase();
				// 0: String, 1: the JDBC object, 2: byte[]
				if (isNamed(param.getKeepTypeField(), columns[i].getName())) {
					kinds[i] = 1;
				} else if (isNamed(param.getByteField(), columns[i].getName())) {
					kinds[i] = 2;
				}
			}

			while (rs.next()) {
				DataObject obj = (DataObject) param.getResultClass().newInstance();
				for (int i = 0; i < columns.length; i++) {
					Object value;
					if (kinds[i] == 1) {
						value = rs.getObject(i + 1);
					} else if (kinds[i] == 2) {
						value = rs.getBytes(i + 1);
					} else {
						String s = rs.getString(i + 1);
						value = doConvert ? XdaoUtil.convert(s, dbEncoding, jvmEncoding) : s;
					}
					obj.setValue(names[i], value);
				}
				result.add(obj);
			}
		} catch (Exception e) {
			logger.error(e, e);
			throw new XdaoException(e);
		} finally {
			XdaoUtil.close(rs);
			XdaoUtil.close(ps);
			if (xdaoConn.isAutoCommit()) {
				xdaoConn.close();
			}
		}
		return result;
	}

	/**
	 * Whether the comma-separated fields name the column, ignoring case; "*" names every column.
	 * @param fields the fields
	 * @param column the column
	 * @return true when named
	 */
	private boolean isNamed(String fields, String column) {
		if (StringUtil.isEmpty(fields)) {
			return false;
		}
		if ("*".equals(fields.trim())) {
			return true;
		}
		String[] f = StringUtil.splitByStr(fields, ",");
		for (int i = 0; i < f.length; i++) {
			if (f[i].trim().equalsIgnoreCase(column)) {
				return true;
			}
		}
		return false;
	}
}

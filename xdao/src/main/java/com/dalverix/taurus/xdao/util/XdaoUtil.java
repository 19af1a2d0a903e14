/*
 * Static helpers for building SQL text and reading JDBC metadata. The escape methods prepare
 * values for quoting in SQL literals or LIKE patterns, and mergeCollection uses them to build
 * comma-separated value lists. getColumnInfo and getTableColumns turn result-set and database
 * metadata into ColumnInfo arrays, and the close methods release JDBC resources while ignoring any
 * errors.
 */
package com.dalverix.taurus.xdao.util;

import com.dalverix.commons.collection.ArrayUtil;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.commons.util.LogUtil;
import com.dalverix.taurus.xdao.QueryParameter;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class XdaoUtil {
	/**
	 * Quote modes for mergeCollection: TRUE quotes every value, FALSE none, and AUTO quotes only
	 * String values.
	 */
	public static final int QUOTE_MODE_TRUE = 1;
	public static final int QUOTE_MODE_FALSE = 2;
	public static final int QUOTE_MODE_AUTO = 3;

	private static final char[] _ESCAPE_LIKE_CHAR = { '\'', '_', '%' };
	private static final char _DEFAULT_ESCAPE_CHAR = '\\';

	/**
	 * Puts a backslash before each quote, underscore and percent sign, so "50%_off" becomes
	 * "50\%\_off".
	 */
	public static String escapeLike(String str) {
		return escape(str, _ESCAPE_LIKE_CHAR, _DEFAULT_ESCAPE_CHAR);
	}

	/**
	 * Each character is prefixed with escapeChar once for every time it appears in the escape
	 * array, so a repeated entry adds the prefix more than once. Null or empty input, or an empty
	 * escape set, is returned unchanged.
	 */
	public static String escape(String str, char[] escape, char escapeChar) {
		if (StringUtil.isEmpty(str) || ArrayUtil.isEmpty(escape)) {
			return str;
		}
		char[] chArray = str.toCharArray();
		int len = chArray.length;
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char ch = chArray[i];

			for (int j = 0; j < escape.length; j++) {
				if (ch == escape[j]) {
					sb.append(escapeChar);
				}
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Doubles every single quote, so "O'Neil" becomes "O''Neil", which is the standard way to
	 * embed a quote inside an SQL string literal. Null and empty strings come back as they are.
	 */
	public static String escape(String str) {
		if (StringUtil.isEmpty(str)) {
			return str;
		}
		char[] chArray = str.toCharArray();
		int len = chArray.length;
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char ch = chArray[i];
			if (ch == '\'') sb.append('\'');
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Joins the elements with commas and no spaces. Under AUTO, [1, "a'b"] gives "1,'a''b'", while
	 * FALSE gives "1,a'b". An empty collection yields "". The capacity of four characters per
	 * element is only a starting size for the buffer.
	 */
	public static String mergeCollection(Collection collection, int quoteMode) {
		StringBuffer sb = new StringBuffer(collection.size() * 4);
		Iterator it = collection.iterator();
		if (it.hasNext()) {
			Object value = it.next();
			if ((quoteMode == QUOTE_MODE_TRUE) || ((quoteMode == QUOTE_MODE_AUTO) && ((value instanceof String)))) {

				sb.append("'");
				sb.append(escape(value.toString()));
				sb.append("'");
			} else {
				sb.append(value);
			}

			while (it.hasNext()) {
				value = it.next();
				sb.append(",");
				if ((quoteMode == QUOTE_MODE_TRUE) || ((quoteMode == QUOTE_MODE_AUTO) && ((value instanceof String)))) {

					sb.append("'");
					sb.append(escape(value.toString()));
					sb.append("'");
				} else {
					sb.append(value);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Re-encodes a string by getting its bytes in one charset and decoding them in another. When
	 * only one encoding is named, the platform default is used for the other step. An unsupported
	 * encoding is logged and the input is returned unchanged.
	 */
	public static String convert(String str, String fromEncoding, String toEncoding) {
		if (StringUtil.isEmpty(str)) {
			return str;
		}

		boolean hasFromEncoding = !StringUtil.isEmpty(fromEncoding);
		boolean hasToEncoding = !StringUtil.isEmpty(toEncoding);

		if ((!hasFromEncoding) && (!hasToEncoding)) {
			return str;
		}
		try {
			if ((hasFromEncoding) && (hasToEncoding))
				return new String(str.getBytes(fromEncoding), toEncoding);
			if (hasFromEncoding) {
				return new String(str.getBytes(fromEncoding));
			}
			if (hasToEncoding) {
				return new String(str.getBytes(), toEncoding);
			}

		} catch (UnsupportedEncodingException e) {
			LogUtil.LOGGER.error(e, e);
		}
		return str;
	}

	/**
	 * 取得欄位資訊。
	 * 
	 * @param rs  查詢結果集
	 * @param selectFieldMode  重複欄位名稱的命名方式
	 * @return ColumnInfo[]
	 * @exception SQLException 
	 */
	public static ColumnInfo[] getColumnInfo(ResultSet rs, int selectFieldMode) throws SQLException {
		// Column positions in ResultSetMetaData are 1-based, hence every i + 1 below, while
		// colInfo is 0-based.
		ResultSetMetaData rsMetadata = rs.getMetaData();
		int cols = rsMetadata.getColumnCount();
		ColumnInfo[] colInfo = new ColumnInfo[cols];
		String column = null;
		Map columnMap = new HashMap();
		
		for (int i = 0; i < cols; i++) {
			column = rsMetadata.getColumnLabel(i + 1);
			switch (selectFieldMode) {
			case QueryParameter.SELECT_FIELD_MODE1:
				// duplicated columns are prefixed with their table name
				if (columnMap.containsKey(column)) {
					Integer colPos = (Integer) columnMap.get(column);
					int pos = colPos.intValue();
					colInfo[pos].setName(rsMetadata.getTableName(pos + 1) + "." + column);
					column = rsMetadata.getTableName(i + 1) + "." + column;
				} else {
					columnMap.put(column, new Integer(i));
				}
				break;
			case QueryParameter.SELECT_FIELD_MODE2:
			case QueryParameter.SELECT_FIELD_MODE3:
				// duplicated columns get a running number; mode 2 also renames the first one
				if (columnMap.containsKey(column)) {
					int[] b = (int[]) columnMap.get(column);
					// The flag makes sure the first column is renamed only once, on the first
					// duplicate.
					if (b[2] == 0) {
						if (selectFieldMode == QueryParameter.SELECT_FIELD_MODE2) {
							colInfo[b[0]].setName(column + b[1]);
						}
						b[2] = 1;
					}
					b[1]++;
					column = column + b[1];
				} else {
					int[] b = { i, 1, 0 };
					columnMap.put(column, b);
				}
				break;
			}
			// Any other mode keeps the labels as reported, duplicates included, and type names are
			// upper-cased so callers can compare them without regard to case.
			colInfo[i] = new ColumnInfo(column, rsMetadata.getColumnTypeName(i + 1).toUpperCase());
		}
		columnMap.clear();
		return colInfo;
	}

	/**
	 * 取得本系統連線資料庫之特定TABLE所有欄位資訊。
	 * 
	 * @param table
	 *            TABLENAME
	 * @exception SQLException
	 * @return ColumnInfo[]
	 */
	public static ColumnInfo[] getTableColumns(Connection connection, String table) throws SQLException {
		DatabaseMetaData dbMetadata = connection.getMetaData();
		// A null catalog and schema do not narrow the search, so a table with the same name in
		// several schemas returns the columns of all of them. In the standard JDBC getColumns
		// result, column 4 is COLUMN_NAME and column 6 is TYPE_NAME.
		ResultSet rs = dbMetadata.getColumns(null, null, table, null);
		List list = new ArrayList();
		try {
			while (rs.next()) {
				list.add(new ColumnInfo(rs.getString(4), rs.getString(6)));
			}
		} finally {
			// The result set is closed even when reading fails, and the SQLException still reaches
			// the caller.
			close(rs);
		}
		ColumnInfo[] colInfo = new ColumnInfo[list.size()];
		list.toArray(colInfo);
		return colInfo;
	}

	/**
	 * Null is accepted, and any error thrown by close is discarded so cleanup code never throws.
	 */
	public static void close(PreparedStatement ps) {
		if (ps != null) {
			try {
				ps.close();
			} catch (Exception ex) {
			}
		}
	}

	public static void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception ex) {
			}
		}
	}
}

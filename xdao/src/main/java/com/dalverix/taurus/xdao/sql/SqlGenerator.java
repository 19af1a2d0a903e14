package com.dalverix.taurus.xdao.sql;

import com.dalverix.commons.collection.CollectionUtil;
import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.commons.util.CommonLogger;
import com.dalverix.commons.util.LogUtil;
import com.dalverix.taurus.xdao.NullValueMode;
import com.dalverix.taurus.xdao.QueryParameter;
import com.dalverix.taurus.xdao.SqlExpression;
import com.dalverix.taurus.xdao.SqlWhere;
import com.dalverix.taurus.xdao.XdaoConnection;
import com.dalverix.taurus.xdao.XdaoRuntimeException;
import com.dalverix.taurus.xdao.util.XdaoUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

/**
 * Xdao Sql Generator
 * 
 */
public class SqlGenerator {
	protected CommonLogger logger = LogUtil.LOGGER;

	private static Map generator = new HashMap();

	static {
		generator.put(OracleGenerator.TYPE_ID, OracleGenerator.class);
		generator.put(MssqlGenerator.TYPE_ID, MssqlGenerator.class);
		generator.put(MySqlGenerator.TYPE_ID, MySqlGenerator.class);
		generator.put(DerbyGenerator.TYPE_ID, DerbyGenerator.class);
		generator.put(PostgreSqlGenerator.TYPE_ID, PostgreSqlGenerator.class);
		generator.put(DB2Generator.TYPE_ID, DB2Generator.class);
		generator.put(H2Generator.TYPE_ID, H2Generator.class);
	}

	/**
	 * register a SqlGenerator for a connection type
	 * 
	 * @param type
	 * @param sqlGenerator
	 */
	public static void register(String type, SqlGenerator sqlGenerator) {
		synchronized (generator) {
			generator.put(type, sqlGenerator == null ? null : sqlGenerator.getClass());
		}
	}

	/**
	 * create a new SqlGenerator for a connection type
	 * 
	 * @param type
	 * @return SqlGenerator
	 */
	public static SqlGenerator getGenerator(String type) {
		SqlGenerator sqlGenerator = null;
		Class generatorClass = (Class) generator.get(type);
		if (generatorClass == null) {
			throw new XdaoRuntimeException("No SqlGenerator found for connection type '" + type + "'.");
		}
		try {
			sqlGenerator = (SqlGenerator) generatorClass.newInstance();
		} catch (Exception e) {
			throw new XdaoRuntimeException("Fail to create SqlGenerator for type: " + type, e);
		}
		return sqlGenerator;
	}

	/**
	 * get select SQL statement
	 * 
	 * @param param
	 * @return String
	 */
	public String getSelectSql(QueryParameter param) {
		return getSelect(param, null);
	}

	/**
	 * get insert SQL statement
	 * 
	 * @param table
	 * @param obj
	 * @param prop
	 * @return String
	 */
	public String getInsertSql(String table, DataObject obj, Properties prop) {
		return getInsert(table, obj, prop, null);
	}

	/**
	 * get update SQL statement
	 * 
	 * @param table
	 * @param obj
	 * @param where
	 * @param prop
	 * @return String
	 */
	public String getUpdateSql(String table, DataObject obj, String where, Properties prop) {
		return getUpdate(table, obj, where, prop, null);
	}

	/**
	 * get delete SQL statement
	 * 
	 * @param table
	 * @param where
	 * @return String
	 */
	public String getDeleteSql(String table, String where) {
		StringBuffer sql = new StringBuffer(32);
		sql.append("DELETE FROM ").append(table);
		if (!StringUtil.isEmpty(where)) {
			sql.append(" WHERE ").append(where);
		}
		return sql.toString();
	}

	/**
	 * prepare select SQL statement to PreparedSql object
	 * 
	 * @param param
	 * @return PreparedSql
	 */
	public PreparedSql prepareSelectSql(QueryParameter param) {
		PreparedSql preparedSql = new PreparedSql();
		String sql = getSelect(param, preparedSql);
		preparedSql.setSqlString(sql);
		return preparedSql;
	}

	/**
	 * prepare insert SQL statement to PreparedSql object
	 * 
	 * @param table
	 * @param obj
	 * @param prop
	 * @return PreparedSql
	 */
	public PreparedSql prepareInsertSql(String table, DataObject obj, Properties prop) {
		PreparedSql preparedSql = new PreparedSql();
		String sql = getInsert(table, obj, prop, preparedSql);
		if (sql == null) {
			return null;
		}
		preparedSql.setSqlString(sql);
		return preparedSql;
	}

	/**
	 * prepare update SQL statement to PreparedSql object
	 * 
	 * @param table
	 * @param obj
	 * @param where
	 * @param prop
	 * @return PreparedSql
	 */
	public PreparedSql prepareUpdateSql(String table, DataObject obj, SqlWhere where, Properties prop) {
		PreparedSql preparedSql = new PreparedSql();
		String sql = getUpdate(table, obj, where, prop, preparedSql);
		if (sql == null) {
			return null;
		}
		preparedSql.setSqlString(sql);
		return preparedSql;
	}

	/**
	 * prepare delete SQL statement to PreparedSql object
	 * 
	 * @param table
	 * @param where
	 * @return PreparedSql
	 */
	public PreparedSql prepareDeleteSql(String table, SqlWhere where) {
		PreparedSql preparedSql = new PreparedSql();
		StringBuffer sql = new StringBuffer(32);
		sql.append("DELETE FROM ").append(table);
		if (where != null) {
			PreparedSql ps = where.toPreparedSql();
			if (!StringUtil.isEmpty(ps.getSqlString())) {
				sql.append(" WHERE ").append(ps.getSqlString());
				preparedSql.addValues(ps.getValues());
			}
		}
		preparedSql.setSqlString(sql.toString());
		return preparedSql;
	}

	/**
	 * get select SQL statement
	 * 
	 * @param param
	 * @param preparedSql
	 * @return String
	 */
	protected String getSelect(QueryParameter param, PreparedSql preparedSql) {
		StringBuffer sql = new StringBuffer(64);
		sql.append("SELECT ");

		if (param.isDistinct()) {
			sql.append("DISTINCT ");
		}
		sql.append(param.getSelectField());

		// join tables
		if (CollectionUtil.isEmpty(param.getJoinList())) {
			sql.append(" FROM ").append(param.getTable());
		} else {
			List list = param.getJoinList();
			String tableJoin = param.getTable() + " " + list.get(0);
			for (int i = 1; i < list.size(); i++) {
				tableJoin = "(" + tableJoin + ") " + list.get(i);
			}
			sql.append(" FROM ").append(tableJoin);
		}

		if (param.getWhere() != null) {
			String where = null;
			if (param.getWhere() instanceof SqlWhere && preparedSql != null) {
				PreparedSql ps = ((SqlWhere) param.getWhere()).toPreparedSql();
				if (ps != null) {
					where = ps.getSqlString();
					preparedSql.addValues(ps.getValues());
				}
			} else {
				where = param.getWhere().toString();
			}
			if (!StringUtil.isEmpty(where)) {
				sql.append(" WHERE ").append(where);
			}
		}
		if (!StringUtil.isEmpty(param.getGroupBy())) {
			sql.append(" GROUP BY ").append(param.getGroupBy());
		}
		if (!StringUtil.isEmpty(param.getHaving())) {
			sql.append(" HAVING ").append(param.getHaving());
		}
		if (!StringUtil.isEmpty(param.getOrderBy())) {
			sql.append(" ORDER BY ").append(param.getOrderBy());
		}
		return sql.toString();
	}

	/**
	 * get insert SQL statement
	 * 
	 * @param table
	 * @param obj
	 * @param prop
	 * @param preparedSql
	 * @return String
	 */
	protected String getInsert(String table, DataObject obj, Properties prop, PreparedSql preparedSql) {
		Map map = obj.toMap();
		if (map.isEmpty()) {
			return null;
		}

		NullValueMode nvm = NullValueMode.parse(prop.getProperty(XdaoConnection.NULL_VALUE_MODE));
		if (nvm == null) {
			nvm = NullValueMode.NONE;
		}

		StringBuffer sql = new StringBuffer(64);
		StringBuffer values = new StringBuffer(32);
		sql.append("INSERT INTO " + table + " (");

		Iterator it = map.entrySet().iterator();
		Entry e = null;
		Object value;
		while (it.hasNext()) {
			e = (Entry) it.next();
			value = e.getValue();
			if (value == null) {
				if (nvm.isSkipMode()) {
					continue;
				}
				if (nvm.isEmptyMode()) {
					value = "";
				}
			}

			if (values.length() > 0) {
				sql.append(",");
				values.append(",");
			}
			sql.append(e.getKey());

			if (value instanceof SqlExpression) {
				values.append(value);
			} else if (value == null && nvm.isStringMode()) {
				values.append("NULL");
			} else if (value instanceof String && preparedSql == null) {
				values.append("'" + XdaoUtil.escape((String) value) + "'");
			} else {
				if (preparedSql == null) {
					values.append(value);
				} else {
					values.append("?");
					preparedSql.addValue(value);
				}
			}
		}
		if (values.length() > 0) {
			sql.append(") VALUES (").append(values).append(")");
		} else {
			return null;
		}
		return sql.toString();
	}

	/**
	 * get update SQL statement
	 * 
	 * @param table
	 * @param obj
	 * @param where
	 * @param prop
	 * @param preparedSql
	 * @return String
	 */
	protected String getUpdate(String table, DataObject obj, Object where, Properties prop, PreparedSql preparedSql) {
		Map map = obj.toMap();
		if (map.isEmpty()) {
			return null;
		}

		NullValueMode nvm = NullValueMode.parse(prop.getProperty(XdaoConnection.NULL_VALUE_MODE));
		if (nvm == null) {
			nvm = NullValueMode.NONE;
		}

		StringBuffer sql = new StringBuffer(64);
		sql.append("UPDATE " + table + " SET ");

		boolean hasValue = false;
		Iterator it = map.entrySet().iterator();
		Entry e = null;
		Object value;
		while (it.hasNext()) {
			e = (Entry) it.next();
			value = e.getValue();

			if (value == null) {
				if (nvm.isSkipMode()) {
					continue;
				}
				if (nvm.isEmptyMode()) {
					value = "";
				}
			}

			if (hasValue) {
				sql.append(",");
			} else {
				hasValue = true;
			}
			sql.append(e.getKey());

			if (value instanceof SqlExpression) {
				sql.append("=").append(value);
			} else if (value == null && nvm.isStringMode()) {
				sql.append("=NULL");
			} else if (value instanceof String && preparedSql == null) {
				sql.append("='" + XdaoUtil.escape((String) value) + "'");
			} else if (preparedSql == null) {
				sql.append("=" + value);
			} else {
				sql.append("=?");
				preparedSql.addValue(value);
			}
		}

		if (hasValue) {
			if (where instanceof SqlWhere) {
				PreparedSql ps = ((SqlWhere) where).toPreparedSql();
				if (ps != null && !StringUtil.isEmpty(ps.getSqlString())) {
					sql.append(" WHERE ").append(ps.getSqlString());
					preparedSql.addValues(ps.getValues());
				}
			} else if (!StringUtil.isEmpty((String) where)) {
				sql.append(" WHERE ").append(where);
			}
		} else {
			return null;
		}
		return sql.toString();
	}

	/**
	 * The SQL text of a paging number: the number itself, or a '?' bound to it in prepared mode.
	 * 
	 * @param n
	 * @param preparedSql
	 * @return String
	 */
	protected String number(int n, PreparedSql preparedSql) {
		if (preparedSql == null) {
			return Integer.toString(n);
		}
		preparedSql.addValue(new Integer(n));
		return "?";
	}

	/**
	 * @param logger
	 *            the logger to set
	 */
	public void setLogger(CommonLogger logger) {
		this.logger = logger;
	}

}

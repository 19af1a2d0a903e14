/*
 * Holds one connection's settings and wraps a JDBC Connection taken from a DataSource, and builds
 * statements from those settings. The constructor reads each setting from a Properties map and
 * falls back to a fixed default when a key is absent. The conn field is shared by getConnection,
 * open, setConnection and close: getConnection reconnects on demand, while statement creation,
 * setAutoCommit and setSavepoint go through checkConnection and throw XdaoRuntimeException on a
 * closed connection. So callers must call open or getConnection before preparing statements.
 * Savepoints are kept by id in a map that rollback(String) reads back.
 */
package com.dalverix.taurus.xdao;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.BooleanUtil;
import com.dalverix.commons.lang.ClassUtil;
import com.dalverix.commons.lang.NumberUtil;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.commons.util.CommonLogger;
import com.dalverix.commons.util.LogUtil;
import com.dalverix.taurus.xdao.ds.ConnectionPool;
import com.dalverix.taurus.xdao.ds.JdbcDataSource;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * 代表一個連線。連線屬性為連線池定義的屬性。它也包含了SQL執行準備，SQL資料型態轉換等共同的參數及方法。
 */
public class XdaoConnection implements Serializable {
	/** 資料源型態屬性鍵值名 */
	public static final String DATASOURCE_TYPE = "ds-type";

	/** 資料行上限屬性鍵值名 */
	public static final String MAX_ROW = "max-row";

	/** 每一頁的資料量 */
	public static final String PAGE_SIZE = "page-size";

	/** 分頁查詢占位字串刷新時間（秒數）。 */
	public static final String PAGE_REFRESH_TIME = "page-refresh-time";

	/** SQL執行超時屬性鍵值名稱 */
	public static final String SQL_TIMEOUT = "sql-timeout";

	/** 查詢SQL顯示開關屬性鍵值名 */
	public static final String SHOW_SQL = "show-sql";

	/** 資料庫編碼屬性鍵值名 */
	public static final String DB_ENCODING = "db-encoding";

	/** JVM編碼屬性鍵值名 */
	public static final String JVM_ENCODING = "jvm-encoding";

	/** 欄位名區分大小寫屬性鍵值名 */
	public static final String FIELD_CASE_SENSITIVE = "field-case-sensitive";

	/** 資料封裝Class屬性鍵值名 */
	public static final String DATA_CLASS = "data-class";

	/** 是否保持資料原始型態屬性鍵值名 */
	public static final String KEEP_DATA_TYPE = "keep-data-type";

	/** 是否使用PreparedStatement執行SQL屬性鍵值名 */
	public static final String PREPARED_MODE = "prepared-mode";

	/** 交易執行失敗時是否自動rollback */
	public static final String AUTO_ROLLBACK = "auto-rollback";

	/** 是否取回自動增加主鍵值屬性鍵值 */
	public static final String GENERATED_KEY = "generated-key";

	/** logger 名稱 */
	public static final String LOGGER = "logger";

	/** 自動增加主鍵在DataObject的欄位名稱 */
	public static final String GENERATED_KEY_NAME = "__GENERATED_KEY";

	/** 資料值為null的處理方式屬性鍵值 */
	public static final String NULL_VALUE_MODE = "null-value-mode";

	/** 資料值null則跳過不DB Update屬性鍵值名稱 */
	public static final String SKIP_NULL_VALUE = "skip-null-value";

	/** 資料值為null轉為空字串屬性鍵值名稱 */
	public static final String NULL_TO_STRING = "null-to-string";
	
	private static final long serialVersionUID = 7251490456176378337L;

	/** 連線ID */
	private String id = null;

	/** SQL查詢最大回傳筆數 */
	private int maxRow = -1;

	/** 每頁筆數 **/
	private int pageSize = 20;

	/** 分頁查詢占位字串刷新時間（秒數）。 */
	private int pageRefreshTime = -1;

	/** SQL 執行timeout */
	private int sqlTimeout = 90;

	/** 是否Log出執行的SQL */
	private boolean showSql = false;

	/** 資料庫連線編碼 */
	private String dbEncoding = null;

	/** JVM編碼 */
	private String jvmEncoding = null;

	/** 欄位名區分大小寫 */
	private boolean fieldCaseSensitive = false;

	/** DataObject的Class */
	private Class dataClass = DataObject.class;

	/** 從是否保持DB原始資料型態 */
	private boolean keepDataType = false;

	/** 類別屬性 */
	private String type = "";

	/** 是否使用PreparedStatement執行SQL */
	private boolean preparedMode = true;

	/** 是否開啟自動回復 */
	private boolean autoRollback = true;

	/** 是否取回自動增加的主鍵 */
	private boolean generatedKey = false;

	/** 自動增加主鍵在DataObject的欄位名稱 */
	private String generatedKeyName = GENERATED_KEY_NAME;

	/** logger 名稱 */
	private String loggerName = null;

	/** 資料值為null的處理模式 */
	private NullValueMode nullValueMode = NullValueMode.NONE;

	/** CommonLogger */
	private CommonLogger logger = LogUtil.LOGGER;

	/** 資料源 */
	private DataSource ds = null;

	/** 資料庫連線 */
	private Connection conn = null;

	/** 是否印出資料庫連線資訊 */
	private boolean showPoolInfo = false;

	/** tx savepoint Map */
	private Map savepointMap = null;

	/**
	 * Each numeric key passes its default twice, as the Properties default and as the parse
	 * fallback. For example, a missing sql-timeout gives "90" and then 90. A missing ds-type
	 * replaces the "" initializer with null.
	 */
	public XdaoConnection(DataSource ds, Properties prop) {
		type = prop.getProperty(DATASOURCE_TYPE);
		maxRow = NumberUtil.parseInt(prop.getProperty(MAX_ROW, "-1"), -1);
		pageSize = NumberUtil.parseInt(prop.getProperty(PAGE_SIZE, "20"), 20);
		pageRefreshTime = NumberUtil.parseInt(prop.getProperty(PAGE_REFRESH_TIME, "-1"), -1);
		sqlTimeout = NumberUtil.parseInt(prop.getProperty(SQL_TIMEOUT, "90"), 90);
		showSql = BooleanUtil.booleanValue(prop.getProperty(SHOW_SQL, "false"));
		dbEncoding = prop.getProperty(DB_ENCODING);
		jvmEncoding = prop.getProperty(JVM_ENCODING);
		fieldCaseSensitive = BooleanUtil.booleanValue(prop.getProperty(FIELD_CASE_SENSITIVE, "false"));
		// The data class is resolved only when the key is present, and a name that cannot be
		// loaded throws here at construction.
		if (prop.containsKey(DATA_CLASS)) {
			dataClass = ClassUtil.getClass(prop.getProperty(DATA_CLASS));
			if (dataClass == null) {
				throw new XdaoRuntimeException("Data class " + prop.getProperty(DATA_CLASS) + " was not found!");
			}
		}
		keepDataType = BooleanUtil.booleanValue(prop.getProperty(KEEP_DATA_TYPE, "false"));
		preparedMode = BooleanUtil.booleanValue(prop.getProperty(PREPARED_MODE, "true"));
		autoRollback = BooleanUtil.booleanValue(prop.getProperty(AUTO_ROLLBACK, "true"));
		generatedKey = BooleanUtil.booleanValue(prop.getProperty(GENERATED_KEY, "false"));

		// An explicit null-value-mode wins, and a value that does not parse falls back to NONE.
		// Without it, the two boolean keys are checked in order: with skip-null-value=true and
		// null-to-string=true the mode is SKIP, because SKIP is tested first.
		String nv = prop.getProperty(NULL_VALUE_MODE);
		if (!StringUtil.isEmpty(nv)) {
			nullValueMode = NullValueMode.parse(nv);
			if (nullValueMode == null) {
				nullValueMode = NullValueMode.NONE;
			}
		} else {
			if (BooleanUtil.booleanValue(prop.getProperty(SKIP_NULL_VALUE, "false"))) {
				nullValueMode = NullValueMode.SKIP;
			} else if (BooleanUtil.booleanValue(prop.getProperty(NULL_TO_STRING, "false"))) {
				nullValueMode = NullValueMode.STRING;
			}
		}

		loggerName = prop.getProperty(LOGGER);
		this.ds = ds;
		// showConnectionPoolInfo casts ds to JdbcDataSource, so pool logging is enabled only for
		// that type.
		showPoolInfo = ds instanceof JdbcDataSource;
	}

	/**
	 * All fields keep their initializers and ds stays null. getConnection then cannot fetch a
	 * connection, and one has to be given through setConnection.
	 */
	protected XdaoConnection() {
	}

	/**
	 * Package-private, so only code in this package assigns the id. XdaoFactory reads it back to
	 * look up a per-connection DAO class.
	 */
	void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public int getMaxRow() {
		return maxRow;
	}

	public void setMaxRow(int maxRow) {
		this.maxRow = maxRow;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageRefreshTime() {
		return pageRefreshTime;
	}

	public void setPageRefreshTime(int pageRefreshTime) {
		this.pageRefreshTime = pageRefreshTime;
	}

	public int getSqlTimeout() {
		return sqlTimeout;
	}

	public void setSqlTimeout(int sqlTimeout) {
		this.sqlTimeout = sqlTimeout;
	}

	public boolean isShowSql() {
		return showSql;
	}

	public void setShowSql(boolean showSql) {
		this.showSql = showSql;
	}

	public String getDbEncoding() {
		return dbEncoding;
	}

	public void setDbEncoding(String dbEncoding) {
		this.dbEncoding = dbEncoding;
	}

	public String getJvmEncoding() {
		return jvmEncoding;
	}

	public void setJvmEncoding(String jvmEncoding) {
		this.jvmEncoding = jvmEncoding;
	}

	public boolean isFieldCaseSensitive() {
		return fieldCaseSensitive;
	}

	public void setFieldCaseSensitive(boolean fieldCaseSensitive) {
		this.fieldCaseSensitive = fieldCaseSensitive;
	}

	public Class getDataClass() {
		return dataClass;
	}

	public void setDataClass(Class dataClass) {
		this.dataClass = dataClass;
	}

	public boolean isKeepDataType() {
		return keepDataType;
	}

	public void setKeepDataType(boolean keepDataType) {
		this.keepDataType = keepDataType;
	}

	/**
	 * This flag is not stored on its own; it is read from nullValueMode, which it shares with
	 * isNullToString.
	 */
	public boolean isSkipNullValue() {
		return nullValueMode.isSkipMode();
	}

	/**
	 * Clearing resets the mode to NONE only when it is currently SKIP. A STRING mode survives
	 * setSkipNullValue(false).
	 */
	public void setSkipNullValue(boolean skipNullValue) {
		if (skipNullValue) {
			nullValueMode = NullValueMode.SKIP;
		} else {
			if (isSkipNullValue())
				nullValueMode = NullValueMode.NONE;
		}
	}

	public boolean isNullToString() {
		return nullValueMode.isStringMode();
	}

	/**
	 * Mirrors setSkipNullValue: clearing affects only STRING mode, so SKIP stays in place after
	 * setNullToString(false).
	 */
	public void setNullToString(boolean nullToString) {
		if (nullToString) {
			nullValueMode = NullValueMode.STRING;
		} else {
			if (isNullToString())
				nullValueMode = NullValueMode.NONE;
		}
	}

	public void setNullValueMode(NullValueMode mode) {
		this.nullValueMode = mode;
	}

	public NullValueMode getNullValueMode() {
		return nullValueMode;
	}

	public boolean isPreparedMode() {
		return preparedMode;
	}

	public void setPreparedMode(boolean preparedMode) {
		this.preparedMode = preparedMode;
	}

	public boolean isAutoRollback() {
		return autoRollback;
	}

	public void setAutoRollback(boolean autoRollback) {
		this.autoRollback = autoRollback;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	public boolean isGeneratedKey() {
		return generatedKey;
	}

	public void setGeneratedKey(boolean generatedKey) {
		this.generatedKey = generatedKey;
	}

	public String getGeneratedKeyName() {
		return generatedKeyName;
	}

	public void setGeneratedKeyName(String generatedKeyName) {
		this.generatedKeyName = generatedKeyName;
	}

	/**
	 * 取得實際的Connection物件，如果連線已被關閉，會自動重新取得
	 * 
	 * @return Connection
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException {
		// The connection is fetched lazily, whenever it is null or closed and a DataSource exists.
		// With no DataSource, the current (possibly null) conn is returned unchanged.
		if (isClosed() && ds != null) {
			conn = ds.getConnection();

			if (showPoolInfo) {
				showConnectionPoolInfo();
			}
		}
		
		return conn;
	}

	/**
	 * Any open connection is closed before it is replaced. After that, the given connection is
	 * closed by close() like one taken from ds.
	 */
	public void setConnection(Connection conn) {
		if (!isClosed()) {
			close();
		}
		this.conn = conn;
	}

	/**
	 * Unlike getConnection, this always takes a fresh connection, even when the current one is
	 * still open.
	 */
	public void open() throws SQLException {
		if (!isClosed()) {
			close();
		}
		conn = ds.getConnection();

		if (showPoolInfo) {
			showConnectionPoolInfo();
		}
	}

	/**
	 * A SQLException is swallowed, and conn is set to null in every case, so isClosed reports true
	 * afterwards.
	 */
	public void close() {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}

			if (showPoolInfo) {
				showConnectionPoolInfo();
			}
		} catch (SQLException e) {
			// do nothing
		}
		conn = null;
	}

	/**
	 * A failure while checking is treated as closed, which makes getConnection try to fetch a new
	 * connection.
	 */
	public boolean isClosed() {
		try {
			return (conn == null || conn.isClosed());
		} catch (SQLException se) {
			return true;
		}
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		checkConnection();

		conn.setAutoCommit(autoCommit);
	}

	/**
	 * A closed connection, or an error while reading the flag, reports true.
	 */
	public boolean isAutoCommit() {
		try {
			if (isClosed()) {
				return true;
			} else {
				return conn.getAutoCommit();
			}
		} catch (SQLException e) {
			return true;
		}
	}

	/**
	 * The map is created on first use. Reusing an id replaces the earlier savepoint, and entries
	 * are not removed by commit or rollback.
	 */
	public void setSavepoint(String id) throws SQLException {
		checkConnection();

		if (savepointMap == null) {
			savepointMap = new HashMap();
		}

		savepointMap.put(id, conn.setSavepoint(id));
	}

	/**
	 * Does nothing on a closed connection. Unlike rollback, a SQLException from commit reaches the
	 * caller.
	 */
	public void commit() throws SQLException {
		if (conn != null && !conn.isClosed()) {
			conn.commit();
		}
	}

	/**
	 * An unknown id throws XdaoRuntimeException, which the SQLException catch does not stop, while
	 * JDBC errors are swallowed. On a closed connection nothing happens, even for an unknown id.
	 */
	public void rollback(String savepointId) {
		try {
			if (conn != null && !conn.isClosed()) {
				Savepoint sp = savepointMap == null ? null : (Savepoint) savepointMap.get(savepointId);
				if (sp == null) {
					String msg = "Savepoint " + savepointId + " does not exist!";
					logger.error(msg);
					throw new XdaoRuntimeException(msg);
				}

				conn.rollback(sp);
				logger.info("rollback to " + savepointId);
			}
		} catch (SQLException e) {
			// do nothing
		}
	}

	public void rollback() {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.rollback();
			}
		} catch (SQLException e) {
			// do nothing
		}
	}

	/**
	 * 取得PrepareStatement物件，如果showSql屬性值為true，會印出SQL
	 * @param sql sql 字串
	 * @return PrepareStatement
	 * @throws SQLException
	 */
	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		// Uses the timeout configured for this connection, 90 seconds unless set otherwise.
		return getPreparedStatement(sql, sqlTimeout);
	}

	/**
	 * 取得PrepareStatement物件，如果showSql屬性值為true，會印出SQL
	 * @param sql sql 字串
	 * @param sqlTimeout sql timeout
	 * @return PrepareStatement
	 * @throws SQLException
	 */
	public PreparedStatement getPreparedStatement(String sql, int sqlTimeout) throws SQLException {
		// Unlike getConnection, this does not reconnect: a closed connection throws here.
		checkConnection();

		if (showSql) {
			logger.info("Prepare SQL (timeout: " + sqlTimeout + ") " + sql);
		}
		PreparedStatement ps = null;

		// With generated-key on, the statement is prepared with RETURN_GENERATED_KEYS so the
		// inserted key can be read after execution.
		if (!generatedKey) {
			ps = conn.prepareStatement(sql);
		} else {
			ps = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
		}

		// Any negative timeout skips the call, so the default -1 means none is set; 0 is passed on
		// and in JDBC means no limit. A driver that rejects the timeout only produces a warning,
		// and the statement is still returned.
		if (sqlTimeout > -1) {
			try {
				ps.setQueryTimeout(sqlTimeout);
			} catch (SQLException e) {
				// ignore SQLException
				logger.warn(e.getMessage());
			}
		}

		return ps;
	}

	/**
	 * 取得CallableStatement物件, 如果showSql屬性值為true，會印出SQL. 
	 * @param procedure stored procedure語句
	 * @return CallableStatement
	 * @throws SQLException
	 */
	public CallableStatement getCallableStatement(String procedure) throws SQLException {
		return getCallableStatement(procedure, sqlTimeout);
	}

	
	/**
	 * 取得CallableStatement物件, 如果showSql屬性值為true，會印出SQL. 
	 * @param procedure stored procedure語句
	 * @param sqlTimeout sql timeout sec.
	 * @return CallableStatement
	 * @throws SQLException
	 */
	public CallableStatement getCallableStatement(String procedure, int sqlTimeout) throws SQLException {
		checkConnection();

		if (showSql) {
			logger.info("Callable statement (timeout: " + sqlTimeout + ") " + procedure);
		}
		
		// Callable statements ignore the generated-key setting.
		CallableStatement cs = conn.prepareCall(procedure);
		
		if (sqlTimeout > -1) {
			try {
				cs.setQueryTimeout(sqlTimeout);
			} catch (SQLException e) {
				// ignore SQLException
				logger.warn(e.getMessage());
			}
		}

		return cs;
	}
	
	/**
	 * 檢查connection，如果已closed會拋出XdaoRuntimeException
	 */
	private void checkConnection() {
		if (isClosed()) {
			throw new XdaoRuntimeException("Connection is closed!");
		}
	}

	/**
	 * show connection pool info.
	 */
	private void showConnectionPoolInfo() {
		try {
			// Any failure here, such as a cast or pool error, is swallowed so that diagnostic
			// logging cannot break open or close.
			ConnectionPool pool = ((JdbcDataSource) ds).getConnectionPool();
			logger.debug("Connection Active: " + pool.getNumActive() + " / " + pool.getMaxActive() + ", Idle:"
					+ pool.getNumIdle());
		} catch (Exception e) {
			// do nothing
		}
	}

	public void setLogger(CommonLogger logger) {
		// A null logger is ignored and the current one kept, so logger is never set to null
		// through this method.
		if (logger != null) {
			this.logger = logger;
		}
	}

	public CommonLogger getLogger() {
		return logger;
	}
}

/*
 * Turns setting lookups into XPath queries over one Config. Each key constant is a MessageFormat
 * pattern. The per-id getters fill in a data-source or connection id, and property values also
 * take a property name. The filled-in path is then passed to the Config to read a string, string
 * array, int or boolean. getInstance lazily builds one shared instance for CONFIG_FILE, while the
 * constructor can open any other file. Nothing is cached here, so each getter queries the Config
 * again on every call.
 */
package com.dalverix.taurus.xdao;

import com.dalverix.commons.config.Config;
import com.dalverix.commons.config.ConfigFactory;

import java.text.MessageFormat;
import java.util.Properties;

/**
 * Reads data-source, connection and template settings as XPath expressions over one config file.
 */
public class XdaoConfig {

	private static final String CONFIG_FILE = "/conf/xdao.xml";
	private static final String DATA_SOURCE_ID = "data-source/@id";
	private static final String DATA_SOURCE_CLASS = "data-source[@id=''{0}'']/@class";
	private static final String DATA_SOURCE_TYPE = "data-source[@id=''{0}'']/@type";
	private static final String DATA_SOURCE_LOAD_ON_START = "data-source[@id=''{0}'']/@loadOnStart";
	private static final String DATA_SOURCE_PROPERTIES = "data-source[@id=''{0}'']/property/@name";
	private static final String DATA_SOURCE_PROPERTY = "data-source[@id=''{0}'']/property[@name=''{1}'']/@value";
	/**
	 * The connection-wide defaults, logger and JTA factory keys take no id and are read as fixed
	 * paths.
	 */
	private static final String DEFAULT_MAX_ROWS = "connections/@defaultMaxRow";
	private static final String DEFAULT_PAGE_SIZE = "connections/@defaultPageSize";
	private static final String DEFAULT_SQL_TIMEOUT = "connections/@defaultSqlTimeout";
	private static final String DEFAULT_LOGGER = "connections/@logger";
	private static final String LOG_CONFIG = "connections/@logConfig";
	private static final String JTA_FACTORY = "connections/@jtaFactory";
	private static final String CONNECTION_ID = "connections/connection/@id";
	private static final String CONNECTION_DATA_SOURCE = "connections/connection[@id=''{0}'']/@dataSource";
	private static final String CONNECTION_DAO_CLASS = "connections/connection[@id=''{0}'']/@daoClass";
	private static final String CONNECTION_LOGGER = "connections/connection[@id=''{0}'']/@logger";
	private static final String CONNECTION_PROPERTIES = "connections/connection[@id=''{0}'']/property/@name";
	private static final String CONNECTION_PROPERTY = "connections/connection[@id=''{0}'']/property[@name=''{1}'']/@value";
	private static final String TEMPLATE_CONFIG_FILE = "template-config/template/@file";
	
	/**
	 * volatile lets the double-checked lock in getInstance publish a fully built instance. Without
	 * it, another thread could see the reference before the constructor finishes.
	 */
	private static volatile XdaoConfig me = null;
	
	private Config config = null;
	
	/**
	 * Each XdaoConfig holds its own Config, so instances made for different files share no state.
	 */
	public XdaoConfig(String conf) {
		// Throws XdaoRuntimeException when the file cannot be loaded. XPath is enabled because
		// every key is an XPath expression.
		config = ConfigFactory.newConfig(conf, null);
		if (config == null) {
			throw new XdaoRuntimeException("Config file '"+conf+"' was not found!");
		}
		config.enableXpath(true);
	}

	public static XdaoConfig getInstance() {
		// Double-checked lock so only one instance is built for CONFIG_FILE. Other files need the
		// public constructor.
		if (me == null) {
			synchronized (XdaoConfig.class) {
				if (me == null) {
					me = new XdaoConfig(CONFIG_FILE);
				}
			}
		}
		return me;
	}
	
	public void reload() {
		config.reload();
	}
	
	public String[] getDataSources() {
		return config.getStringArray(DATA_SOURCE_ID);
	}
	
	public String[] getDataSources(boolean loadOnStart) {
		//data-source[@loadOnStart='true']/@id
		String path = "data-source[@loadOnStart='"+loadOnStart+"']/@id";
		return config.getStringArray(path);
	}
	
	public String getDataSourceClass(String datasourceId) {
		return this.getString(DATA_SOURCE_CLASS, datasourceId);
	}
	
	public String getDataSourceType(String datasourceId) {
		return this.getString(DATA_SOURCE_TYPE, datasourceId);
	}
	
	public boolean isLoadOnStart(String datasourceId) {
		// Unlike the other per-id getters, this one passes a default, so a missing loadOnStart
		// attribute reads as false.
		return config.getBoolean(MessageFormat.format(DATA_SOURCE_LOAD_ON_START, datasourceId), false);
	}
	
	public Properties getDataSourceProperties(String datasourceId) {
		return this.getProperties(datasourceId, DATA_SOURCE_PROPERTIES, DATA_SOURCE_PROPERTY);
	}
	
	public int getDefaultMaxRows() {
		// Returns -1 when the attribute is absent; the two getters below do the same.
		return config.getInt(DEFAULT_MAX_ROWS, -1);
	}
	
	public int getDefaultPageSize() {
		return config.getInt(DEFAULT_PAGE_SIZE, -1);
	}
	
	public int getDefaultSqlTimeout() {
		return config.getInt(DEFAULT_SQL_TIMEOUT, -1);
	}
		
	public String getDefaultLogger() {
		// Falls back to the logger name "XDAO".
		return config.getString(DEFAULT_LOGGER, "XDAO");
	}

	public String getLogConfig() {
		return config.getString(LOG_CONFIG);
	}
	
	public String getJtaFactory() {
		return config.getString(JTA_FACTORY);
	}
	
	public String[] getConnections() {
		return config.getStringArray(CONNECTION_ID);
	}
	
	public String getDataSource(String connectionId) {
		return this.getString(CONNECTION_DATA_SOURCE, connectionId);
	}
	
	public String getDaoClass(String connectionId) {
		return this.getString(CONNECTION_DAO_CLASS, connectionId);
	}

	public String getConnectionLogger(String connectionId) {
		return this.getString(CONNECTION_LOGGER, connectionId);
	}

	public Properties getConnectionProperties(String connectionId) {
		return this.getProperties(connectionId, CONNECTION_PROPERTIES, CONNECTION_PROPERTY);
	}

	public String[] getTemplateConfig() {
		return config.getStringArray(TEMPLATE_CONFIG_FILE);
	}
	
	private String getString(String key, String id) {
		return config.getString(MessageFormat.format(key, id));
	}
	
	private String[] getStringArray(String key, String id) {
		return config.getStringArray(MessageFormat.format(key, id));
	}
	
	/**
	 * namesKey lists the property names and valueKey fetches each value by id and name. A repeated
	 * name keeps the last value; no names gives empty Properties.
	 */
	private Properties getProperties(String id, String namesKey, String valueKey) {
		Properties prop = new Properties();
		String[] propName = this.getStringArray(namesKey, id);
		String value;
		for (int i = 0; i < propName.length; i++) {
			// The id fills {0} and the name fills {1}, so id "db1" and name "url" give
			// connections/connection[@id='db1']/property[@name='url']/@value.
			value = config.getString(MessageFormat.format(valueKey, id, propName[i]));
			// a property without a value attribute is left unset
			if (value != null) prop.setProperty(propName[i], value);
		}
		return prop;
	}
}

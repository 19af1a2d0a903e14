/*
 * Builds XdaoConnection objects from connection ids in XdaoConfig. Each id maps to a data source
 * id, whose DataSource comes from a DataSourceFactory built on the same config. A Properties set
 * is attached to each connection. The Properties for an id are assembled once, given config
 * defaults for max rows, page size, SQL timeout, logger and data source type, and cached for later
 * calls.
 */
package com.dalverix.taurus.xdao;

import com.dalverix.commons.lang.StringUtil;
import com.dalverix.commons.logging.LogFactory;
import com.dalverix.taurus.xdao.ds.DataSourceFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

public class ConnectionManager {
    private XdaoConfig config = null;
    private DataSourceFactory dsFactory = null;
    /**
     * Assembled Properties keyed by connection id. Entries are never removed, and the same
     * Properties instance is handed to every XdaoConnection built for that id.
     */
    private Map connPropertiesMap = Collections.synchronizedMap(new HashMap());
    private Class jtaClass = null;
    private LogFactory logFactory = null;

    public ConnectionManager(XdaoConfig config) {
        this.config = config;
        this.dsFactory = new DataSourceFactory(config);
    }

    public XdaoConnection getXdaoConnection(final String connectionId) {
        final String dsId = this.config.getDataSource(connectionId);
        // Fails with XdaoRuntimeException when the connection id has no data source configured,
        // before any DataSource lookup happens.
        if (StringUtil.isEmpty(dsId)) {
            throw new XdaoRuntimeException("Please specify 'dataSource' attribute for <connection id=" + connectionId + ">");
        }
        final DataSource ds = this.dsFactory.getDataSource(dsId);
        final Properties prop = this.getConnectionProperties(connectionId);
        final XdaoConnection xdaoConn = new XdaoConnection(ds, prop);
        xdaoConn.setId(connectionId);
        // A logger is looked up through logFactory only when the connection reports a non-empty
        // logger name, so setLogFactory must be called before such connections are requested.
        if (!StringUtil.isEmpty(xdaoConn.getLoggerName())) {
            xdaoConn.setLogger(this.logFactory.getLogger(xdaoConn.getLoggerName()));
        }
        return xdaoConn;
    }

    public Properties getConnectionProperties(final String connectionId) {
        Properties prop = (Properties) this.connPropertiesMap.get(connectionId);
        // Double-checked lookup: the unlocked get serves the cached case. The containsKey check
        // under the map's lock stops two threads from both building and storing properties for the
        // same id.
        if (prop == null) {
            synchronized (this.connPropertiesMap) {
                if (!this.connPropertiesMap.containsKey(connectionId)) {
                    prop = this.config.getConnectionProperties(connectionId);
                    if (StringUtil.isEmpty(prop.getProperty(XdaoConnection.MAX_ROW))) {
                        prop.setProperty(XdaoConnection.MAX_ROW, Integer.toString(this.config.getDefaultMaxRows()));
                    }
                    if (StringUtil.isEmpty(prop.getProperty(XdaoConnection.PAGE_SIZE))) {
                        prop.setProperty(XdaoConnection.PAGE_SIZE, Integer.toString(this.config.getDefaultPageSize()));
                    }
                    if (StringUtil.isEmpty(prop.getProperty(XdaoConnection.SQL_TIMEOUT))) {
                        prop.setProperty(XdaoConnection.SQL_TIMEOUT, Integer.toString(this.config.getDefaultSqlTimeout()));
                    }
                    // Logger precedence: a logger set on the connection in config wins, then a
                    // LOGGER property already present, then the config default logger.
                    String loggerName = this.config.getConnectionLogger(connectionId);
                    if (StringUtil.isEmpty(loggerName)) {
                        loggerName = prop.getProperty(XdaoConnection.LOGGER);
                        if (StringUtil.isEmpty(loggerName)) {
                            prop.setProperty(XdaoConnection.LOGGER, this.config.getDefaultLogger());
                        }
                    }
                    else {
                        prop.setProperty(XdaoConnection.LOGGER, loggerName);
                    }
                    // Data source type is always overwritten, taken from the type of the data
                    // source this connection id points at.
                    prop.setProperty(XdaoConnection.DATASOURCE_TYPE, this.config.getDataSourceType(this.config.getDataSource(connectionId)));
                    this.connPropertiesMap.put(connectionId, prop);
                }
                else {
                    prop = (Properties) this.connPropertiesMap.get(connectionId);
                }
            }
        }
        return prop;
    }

    void setLogFactory(final LogFactory logFactory) {
        this.logFactory = logFactory;
    }
}

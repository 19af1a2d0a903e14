package com.dalverix.taurus.xdao.jta;

import com.dalverix.commons.util.LogUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * Exposes an XADataSource through the DataSource interface.
 * Each getConnection call opens a new XA connection and returns its connection, and closing
 * that connection closes the XA connection too.
 */
public class DataSourceBridge implements DataSource {

    private XADataSource xads = null;

    public DataSourceBridge(XADataSource xaDataSource) {
        this.xads = xaDataSource;
    }

    public XADataSource getXADataSource() {
        return this.xads;
    }

    public Connection getConnection()
            throws SQLException {
        // Each call opens a new XAConnection and returns only its logical Connection. The
        // XAConnection itself is not kept here: it closes when that Connection closes.
        return getConnection(xads.getXAConnection());
    }

    public Connection getConnection(String username, String password)
            throws SQLException {
        return getConnection(xads.getXAConnection(username, password));
    }

    private Connection getConnection(final XAConnection xaConn) throws SQLException {
        xaConn.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
                try {
                    xaConn.close();
                } catch (SQLException e) {
                    LogUtil.LOGGER.error(e, e);
                }
            }

            public void connectionErrorOccurred(ConnectionEvent event) {
            }
        });
        return xaConn.getConnection();
    }

    /**
     * Log writer and login timeout go straight to the wrapped XADataSource, so settings made
     * through the bridge change that source.
     */
    public PrintWriter getLogWriter() throws SQLException {
        return xads.getLogWriter();
    }

    public int getLoginTimeout() throws SQLException {
        return xads.getLoginTimeout();
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        xads.setLogWriter(out);
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        xads.setLoginTimeout(seconds);
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return xads.getParentLogger();
    }

    /**
     * Only the bridge itself can be unwrapped; the XADataSource is reached by getXADataSource.
     */
    public Object unwrap(Class iface) throws SQLException {
        if (iface.isInstance(this)) {
            return this;
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        return iface.isInstance(this);
    }

}

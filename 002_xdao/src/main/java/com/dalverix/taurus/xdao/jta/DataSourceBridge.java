package com.dalverix.taurus.xdao.jta;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * Exposes an XADataSource through the DataSource interface.
 * Each getConnection call opens a new XA connection and returns its connection.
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
        // XAConnection itself is not kept here.
        return xads.getXAConnection().getConnection();
    }

    public Connection getConnection(String username, String password)
            throws SQLException {
        return xads.getXAConnection(username, password).getConnection();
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

/*
 * Abstract JDBC DataSource that a subclass configures in init(Properties) and backs with the
 * DataSource returned by getDataSource(). Each connection, log writer or timeout call asks
 * getDataSource() again and forwards the call to the result. A null result makes the call fail
 * with an SQLException naming this source's id. unwrap and isWrapperFor answer for this object
 * first and ask the backing source only when this object is not of the requested type.
 */
package com.dalverix.taurus.xdao.ds;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * DataSource set up from the properties of a configured data source. Every DataSource call goes
 * to the DataSource that getDataSource() gives.
 *
 */
public abstract class XdaoDataSource implements DataSource {
    
    /**
     * Identifies this source; it appears in the "not available" error messages.
     */
    private String id = null;
    
    private String type = null;
    
    public String getId() {
        return id;
    }
    
    public void setId( String id ) {
        this.id = id;
    }
    
    /**
     * The dialect type, e.g. h2, oracle.
     */
    public String getType() {
        return type;
    }
    
    public void setType( String type ) {
        this.type = type;
    }
    
    /**
     * Initiate the data source by its properties.
     * 
     * @param prop
     *      properties of the data source.
     */
    public abstract void init( Properties prop );
    
    /**
     * Get the DataSource that connections come from.
     */
    public abstract DataSource getDataSource();
    
    /**
     * getDataSource() is called on every use and nothing is cached here, so whatever the subclass
     * returns at that moment receives the call.
     */
    private DataSource dataSource() throws SQLException {
        DataSource ds = getDataSource();
        if( ds == null ) {
            throw new SQLException("DataSource " + id + " is not available!");
        }
        return ds;
    }
    
    public Connection getConnection() throws SQLException {
        return dataSource().getConnection();
    }
    
    public Connection getConnection( String username, String password ) throws SQLException {
        return dataSource().getConnection( username, password );
    }
    
    public PrintWriter getLogWriter() throws SQLException {
        return dataSource().getLogWriter();
    }
    
    public void setLogWriter( PrintWriter out ) throws SQLException {
        dataSource().setLogWriter( out );
    }
    
    public int getLoginTimeout() throws SQLException {
        return dataSource().getLoginTimeout();
    }
    
    public void setLoginTimeout( int seconds ) throws SQLException {
        dataSource().setLoginTimeout( seconds );
    }
    
    /**
     * Has its own null check because this method may only throw SQLFeatureNotSupportedException,
     * not the SQLException that dataSource() throws.
     */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        DataSource ds = getDataSource();
        if( ds == null ) {
            throw new SQLFeatureNotSupportedException("DataSource " + id + " is not available!");
        }
        return ds.getParentLogger();
    }
    
    /**
     * Returns this object when it already implements iface; only otherwise is the backing source
     * needed, and a missing one throws.
     */
    public Object unwrap( Class iface ) throws SQLException {
        if( iface.isInstance( this ) ) {
            return this;
        }
        return dataSource().unwrap( iface );
    }
    
    public boolean isWrapperFor( Class iface ) throws SQLException {
        // The || short-circuits, so the backing source is looked up only when this object is not
        // an instance of iface.
        return iface.isInstance( this ) || dataSource().isWrapperFor( iface );
    }
}

/*
 * Wraps a Commons DBCP object pool in a JDBC DataSource built from a driver class, a URL and
 * optional credentials. The constructor loads the driver and plugs a DriverManager connection
 * factory into a PoolableConnectionFactory that fills a GenericObjectPool. A PoolingDataSource
 * then hands out connections from that pool. Callers either share one process-wide pool through
 * init and getInstance, or get separate pools from newInstance. The setters then tune the pool and
 * factory in place.
 */
package com.dalverix.taurus.xdao.ds;

import com.dalverix.taurus.xdao.XdaoRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * DataSource Connection Pool
 *
 */
public class ConnectionPool {
    
    /**
     * Holds the shared pool and is volatile so that the double-checked null test in init sees a
     * fully built instance. It stays null until init runs, so getInstance returns null before
     * that.
     */
    private static volatile ConnectionPool me = null;
    
    private GenericObjectPool connectionPool;
    private PoolingDataSource dataSource;
    private PoolableConnectionFactory poolableConnectionFactory;
    
    private ConnectionPool( String jdbcDriver, String connectURI, String user, String password ) {
        
        try {
            // Loading the class lets the driver register itself with DriverManager, which the
            // DriverManagerConnectionFactory needs to open connections.
            Class.forName( jdbcDriver ); 
        } catch( ClassNotFoundException ex ) { 
            throw new XdaoRuntimeException("JDBC Driver "+ jdbcDriver +" was not found!");
        }
        
        // The pool is created with no factory because the PoolableConnectionFactory built below
        // registers itself as this pool's object factory.
        connectionPool = new GenericObjectPool( null );
        ConnectionFactory connectionFactory = new DriverManagerConnectionFactory( connectURI, user, password );
        // The nulls mean no prepared-statement pool and no validation query for now, and the two
        // flags make connections read-write with auto-commit on.
        poolableConnectionFactory = new PoolableConnectionFactory ( connectionFactory, connectionPool,
                                        null, null, false, true );
        dataSource = new PoolingDataSource( connectionPool );
    }
    
    public static void init( String jdbcDriver, String connectURI) {
        
        // Only the first init that succeeds builds the shared pool, and later calls with other
        // arguments are silently ignored.
        if( me == null ) {
            synchronized( ConnectionPool.class ) {
                if( me == null ) {
                    me = new ConnectionPool( jdbcDriver, connectURI, null, null );
                }
            }
        }
    }
    
    public static void init( String jdbcDriver, String connectURI, String user, String password) {
        
        if( me == null ) {
            synchronized( ConnectionPool.class ) {
                if( me == null ) {
                    // Same as the two-argument form, except that the user and password are passed
                    // on to DriverManager.
                    me = new ConnectionPool( jdbcDriver, connectURI, user, password );
                }
            }
        }
    }
    
    public static ConnectionPool getInstance() {
        return me;
    }
    
    public static ConnectionPool newInstance( String jdbcDriver, String connectURI) {
        
        // Each call builds a separate pool that is not stored in the shared field, so the caller
        // owns it and must keep its own reference.
        return new ConnectionPool( jdbcDriver, connectURI, null, null );
        
    }
    
    public static ConnectionPool newInstance( String jdbcDriver, String connectURI, String user, String password) {
        
        return new ConnectionPool( jdbcDriver, connectURI, user, password );
    }
    
    public DataSource getDataSource() {
        return dataSource;
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }
    
    public void setMaxActive(int max) {
        connectionPool.setMaxActive(max);
    }
    
    public int getMaxActive() {
        return connectionPool.getMaxActive();
    }
    
    public void setMaxWait(long millisec) {
        connectionPool.setMaxWait(millisec);
    }
    
    public long getMaxWait() {
        return connectionPool.getMaxWait();
    }
    
    public int getNumActive() {
        return connectionPool.getNumActive();
    }
    
    public int getNumIdle() {
        return connectionPool.getNumIdle();
    }
    
    public void setValidationQuery(String sql) {
        poolableConnectionFactory.setValidationQuery(sql);
    }
    
    public void setTestOnBorrow(boolean test) {
        connectionPool.setTestOnBorrow(test);
    }
    
    public void setTestOnReturn(boolean test) {
        connectionPool.setTestOnReturn(test);
    }
    
    public void setTestWhileIdle(boolean test) {
        connectionPool.setTestWhileIdle(test);
    }
    
    /**
     * Sets how often the pool's idle-object evictor runs, and that run is where idle testing and
     * eviction by idle time happen.
     */
    public void setTestPeriod(long ms) {
        connectionPool.setTimeBetweenEvictionRunsMillis(ms);
    }
    
    public void setTestNum(int num) {
        connectionPool.setNumTestsPerEvictionRun(num);
    }
    
    public void setIdleTime(int sec) {
        // Converts seconds to milliseconds, so for example 1800 becomes 1,800,000.
        connectionPool.setMinEvictableIdleTimeMillis(sec*1000);
    }
    
}

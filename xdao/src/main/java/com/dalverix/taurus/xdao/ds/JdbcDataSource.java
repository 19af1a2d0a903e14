/*
 * Sets up a pooled JDBC DataSource from one data source's properties. init reads the driver, URL
 * and credentials, and an optional AuthHandler may then replace the user and password. It then
 * creates a private ConnectionPool through newInstance and applies the pool size, wait time,
 * validation and eviction settings. getDataSource and getConnectionPool only return that pool, so
 * init must run first.
 */
package com.dalverix.taurus.xdao.ds;

import com.dalverix.commons.lang.BooleanUtil;
import com.dalverix.commons.lang.ClassUtil;
import com.dalverix.commons.lang.NumberUtil;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.commons.util.LogUtil;
import com.dalverix.taurus.xdao.XdaoRuntimeException;
import com.dalverix.taurus.xdao.handler.AuthHandler;

import java.io.Serializable;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * DataSource for JDBC connection.
 *
 */
public class JdbcDataSource extends XdaoDataSource implements Serializable {
    
    public static final String JDBC_DRIVER              = "jdbc-driver";
    
    public static final String JDBC_URL                 = "jdbc-url";
    
    public static final String JDBC_USER                = "user";
    
    public static final String JDBC_PASSWORD            = "password";
    
    public static final String POOL_SIZE                = "pool-size";
    
    public static final String WAIT_TIME                = "wait-time";
    
    public static final String VALIDATION_SQL           = "validation-sql";
    
    public static final String TEST_BORROW              = "test-borrow";
    
    public static final String TEST_RETURN              = "test-return";
    
    public static final String TEST_IDLE                = "test-idle";
    
    public static final String TEST_PERIOD              = "test-period";
    
    public static final String TEST_NUM                 = "test-num";
    
    public static final String IDLE_TIME                = "idle-time";
    
    public static final String AUTH_HANDLER             = "auth-handler";
    
    public static final String APPLICATION_ID           = "application-id";
    
    public static final String AUTH_USER                = "auth-user";
    
    public static final String AUTH_FILE                = "auth-file";
    
    private static final long serialVersionUID = 4156271524867518590L;
    
    /**
     * Each JdbcDataSource owns its own pool rather than the shared one from ConnectionPool.init,
     * and this field stays null until init.
     */
    private ConnectionPool connPool = null;
    
    /**
     * JdbcDataSource initiator
     * 
     * @param prop
     *      JDBC related properties of the data source.
     */
    @Override
    public void init(Properties prop) {
        
        String driver = prop.getProperty( JDBC_DRIVER );
        String url = prop.getProperty(JDBC_URL);
        String user = prop.getProperty(JDBC_USER);
        String password = prop.getProperty(JDBC_PASSWORD);
        
        // Stuff for AuthHandler
        String authHandlerClass = prop.getProperty(AUTH_HANDLER);
        // The handler receives the configured user and password plus all the properties, and
        // whatever it returns becomes the credentials used for the pool.
        if( !StringUtil.isEmpty(authHandlerClass) ) {
            
            AuthHandler authHandler = (AuthHandler) ClassUtil.newInstance(authHandlerClass);
            if(authHandler==null) throw new XdaoRuntimeException("Fail to instant AuthHandler "+authHandlerClass);
            
            // Writes into the caller's Properties, using this data source's id as the application
            // id when none is given.
            if(!prop.containsKey(APPLICATION_ID)) {
                prop.setProperty( APPLICATION_ID, super.getId() );
            }
            authHandler.setId(user);
            authHandler.setPassword(password);
            authHandler.init(prop);
            
            user = authHandler.getId();
            password = authHandler.getPassword();
        }
        
        //=================================================================
        // Parameters for JDBC connection pool
        //=================================================================
        
        if( StringUtil.isEmpty(driver) || StringUtil.isEmpty(url)) 
            throw new XdaoRuntimeException("Please specify <data-source id="+getId()+"> property '"+JDBC_DRIVER+"' or '"+JDBC_URL+"'!");
        
        // Any failure while building or setting up the pool is logged and thrown again as an
        // XdaoRuntimeException with the original message. This includes a missing driver class.
        try {
            // When a key is absent these defaults apply: pool size 8, wait -1, test period -1, 3
            // tests per evictor run and an idle time of 1800 seconds. The three test flags default
            // to false.
            int max = NumberUtil.parseInt( prop.getProperty(POOL_SIZE,"8"), 8);
            int wait = NumberUtil.parseInt( prop.getProperty(WAIT_TIME,"-1"), -1);
            String validationSql = prop.getProperty( VALIDATION_SQL, null);
            boolean testBorrow = BooleanUtil.booleanValue( prop.getProperty(TEST_BORROW,"false"));
            boolean testReturn = BooleanUtil.booleanValue( prop.getProperty(TEST_RETURN,"false"));
            boolean testIdle = BooleanUtil.booleanValue( prop.getProperty(TEST_IDLE,"false"));
            int testPeriod = NumberUtil.parseInt( prop.getProperty(TEST_PERIOD), -1 );
            int testNum = NumberUtil.parseInt( prop.getProperty(TEST_NUM), 3 );
            int idleTime = NumberUtil.parseInt( prop.getProperty(IDLE_TIME), 1800);
            
            connPool = ConnectionPool.newInstance(driver, url, user, password);
            connPool.setMaxActive(max);
            // wait-time is given in seconds, so the default -1 becomes -1000 ms. The
            // GenericObjectPool treats such a non-positive wait as blocking without limit when the
            // pool is exhausted.
            connPool.setMaxWait(wait*1000);
            // The validation query is set only when given, and otherwise the factory keeps the
            // null it was built with.
            if(!StringUtil.isEmpty(validationSql)) connPool.setValidationQuery(validationSql);
            connPool.setTestOnBorrow(testBorrow);
            connPool.setTestOnReturn(testReturn);
            connPool.setTestWhileIdle(testIdle);
            // With the default of -1 the pool runs no evictor, so test-idle, test-num and
            // idle-time only take effect when test-period is positive.
            connPool.setTestPeriod(testPeriod);
            connPool.setTestNum(testNum);
            // idle-time is passed in seconds and ConnectionPool turns it into milliseconds, so the
            // default 1800 means 30 minutes idle before a connection may be evicted.
            connPool.setIdleTime(idleTime);
        }
        catch(Exception e) {
            LogUtil.LOGGER.error(e);
            throw new XdaoRuntimeException("Fail to initiate ConnectionPool! "+e.getMessage());
        }    
    }
    
    /**
     * Get connection pooled DataSource.
     * 
     * @return
     *      connection pooled DataSource.
     */
    @Override
    public DataSource getDataSource() {
        // Fails with a NullPointerException if init has not run, because connPool is still null.
        return connPool.getDataSource();
    }
    
    /**
     * Get connection pool.
     * 
     * @return
     *      connection pool.
     */
    public ConnectionPool getConnectionPool() {
        return connPool;
    }
}

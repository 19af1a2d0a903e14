/*
 * Supplies a DataSource found by a JNDI lookup, using a name and an optional context factory,
 * provider URL and credentials taken from the data source's properties. init stores these
 * settings, and an optional AuthHandler may then replace the principal and credentials. Unless
 * always-lookup is set, init looks the DataSource up once. With always-lookup set, every
 * getDataSource call does a fresh lookup instead. A class-level lock makes lookups from all
 * instances run one at a time.
 */
package com.dalverix.taurus.xdao.ds;

import com.dalverix.commons.lang.BooleanUtil;
import com.dalverix.commons.lang.ClassUtil;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.commons.util.LogUtil;
import com.dalverix.taurus.xdao.XdaoRuntimeException;
import com.dalverix.taurus.xdao.handler.AuthHandler;

import java.io.Serializable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * DataSource for JNDI lookup.
 *
 */
public class JndiDataSource extends XdaoDataSource implements Serializable {
    
    public static final String JNDI_NAME                = "jndi-name";
    
    public static final String CONTEXT_FACTORY          = "context-factory";
    
    public static final String PROVIDER_URL             = "provider-url";

    public static final String SECURITY_PRINCIPAL       = "security-principal";
    
    public static final String SECURITY_CREDENTIALS     = "security-credetials";
    
    public static final String ALWAYS_LOOKUP            = "always-lookup";
    
    public static final String AUTH_HANDLER             = "auth-handler";
    
    public static final String APPLICATION_ID           = "application-id";
    
    public static final String AUTH_USER                = "auth-user";
    
    public static final String AUTH_FILE                = "auth-file";
    
    private static final long serialVersionUID = 8726229226412796116L;
    
    private String jndiName = null;
    
    private String contextFactory = null;
    
    private String providerUrl = null;
    
    private String securityPrincipal = null;
    
    private String securityCredentials = null;
    
    private boolean alwaysLookup = false;
    
    /**
     * Holds the last DataSource a lookup returned, and stays null until a lookup succeeds.
     */
    private DataSource ds = null;
    
    /**
     * Initiate properties
     * 
     * @param prop
     *      JNDI related properties.
     */
    @Override
    public void init(Properties prop) {
        
        jndiName = prop.getProperty( JNDI_NAME );
        contextFactory = prop.getProperty( CONTEXT_FACTORY );
        providerUrl = prop.getProperty( PROVIDER_URL );
        securityPrincipal = prop.getProperty( SECURITY_PRINCIPAL );
        securityCredentials = prop.getProperty( SECURITY_CREDENTIALS );
        alwaysLookup = BooleanUtil.booleanValue(prop.getProperty( ALWAYS_LOOKUP ) );
        
        // Stuff for AuthHandler
        String authHandlerClass = prop.getProperty(AUTH_HANDLER);
        if( !StringUtil.isEmpty(authHandlerClass) ) {
            
            AuthHandler authHandler = (AuthHandler) ClassUtil.newInstance(authHandlerClass);
            if(authHandler==null) throw new XdaoRuntimeException("Fail to instant AuthHandler "+authHandlerClass);
            
            // Writes into the caller's Properties, using this data source's id as the application
            // id when none is given.
            if(!prop.containsKey(APPLICATION_ID)) {
                prop.setProperty( APPLICATION_ID, super.getId() );
            }
            
            // The handler gets the configured principal and credentials, and what it returns
            // replaces them for every later lookup.
            authHandler.setId(securityPrincipal);
            authHandler.setPassword(securityCredentials);
            authHandler.init(prop);
            
            securityPrincipal = authHandler.getId();
            securityCredentials = authHandler.getPassword();
        }
        
        
        // With always-lookup set, nothing is resolved here, and the first getDataSource call does
        // the lookup.
        if( !alwaysLookup ) {
            ds = lookupDataSource();
        }
    }
    
    private DataSource lookupDataSource() {
        Properties h = new Properties();
        // Only non-empty settings go into the environment, so any that are unset fall back to
        // InitialContext's standard sources, such as system properties or jndi.properties.
        if( !StringUtil.isEmpty( contextFactory ) ) h.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
        if( !StringUtil.isEmpty( providerUrl ) ) h.put(Context.PROVIDER_URL, providerUrl);
        if( !StringUtil.isEmpty( securityPrincipal ) ) h.put(Context.SECURITY_PRINCIPAL, securityPrincipal);
        if( !StringUtil.isEmpty( securityCredentials ) ) h.put(Context.SECURITY_CREDENTIALS, securityCredentials);

        // Because the lock is on the class, concurrent lookups from any JndiDataSource run one at
        // a time.
        synchronized( JndiDataSource.class ) {
            InitialContext context = null;
            try {
                context = new InitialContext( h );
                // The result goes straight into the field. If the lookup or the cast fails, the
                // exception is only logged and ds keeps its previous value, which is null if no
                // lookup has worked yet.
                ds = (DataSource) context.lookup( jndiName );
                
            }
            catch ( Exception e ) {
                LogUtil.LOGGER.error(e);
            }
            finally {
                
                // The context is closed whether or not the lookup worked, and any error from close
                // is ignored.
                try{if(context!=null)context.close();}catch(Exception ex){}
            }
        }
        
        return ds;
    }
    
    /**
     * Get the DataSource, looking it up again when always-lookup is set.
     */
    @Override
    public DataSource getDataSource() {
        if( alwaysLookup ) {
            // The cached value is replaced only when the lookup works, so a failed fresh lookup
            // returns the last DataSource that was found.
            ds = lookupDataSource();
        }
        
        return ds;
    }
}

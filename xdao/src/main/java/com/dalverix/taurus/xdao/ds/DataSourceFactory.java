/*
 * Builds and caches one XdaoDataSource for each data-source id in an XdaoConfig. The constructor
 * creates every id the config lists right away, and getDataSource creates any other id the first
 * time it is asked for. Creating one reads its class name from the config and makes an instance.
 * It then sets the id and type, calls init with that id's properties and caches the result only
 * after all of this works.
 */
package com.dalverix.taurus.xdao.ds;

import com.dalverix.commons.lang.ClassUtil;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.XdaoConfig;
import com.dalverix.taurus.xdao.XdaoRuntimeException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Produce DataSource according configuration.
 *
 */
public class DataSourceFactory {
    
    private XdaoConfig config = null;
    /** Map of id and XdaoDataSource */
    private Map xdsMap = Collections.synchronizedMap(new HashMap());
    
    public DataSourceFactory( XdaoConfig config ) {
        this.config = config;
        init();
    }
    
    /**
     * Initiate the XdaoDataSources listed by the configuration.
     */
    private void init() {
        
        // Any failure here is thrown out of the constructor, so one bad entry stops the whole
        // factory from being built.
        String dsId[] = config.getDataSources(true);
        for( int i=0; i < dsId.length; i++ ) {
            getDataSource( dsId[i] );
        }
    }
    
    /**
     * Get specific XdaoDataSource by configured datasource-id.
     */
    public DataSource getDataSource( String datasourceId ) {
        
        XdaoDataSource xds = (XdaoDataSource) xdsMap.get( datasourceId );
        if( xds == null ) {
            
            // Collections.synchronizedMap locks on the map itself, so this block also holds off
            // other map calls. The second check inside it makes sure concurrent first requests for
            // an id create only one instance.
            synchronized( xdsMap ) {
                
                if( !xdsMap.containsKey( datasourceId ) ) {
                    String dsClass = config.getDataSourceClass( datasourceId );
                    if( StringUtil.isEmpty(dsClass) ) {
                        throw new XdaoRuntimeException("DataSource " + datasourceId + " not found!");
                    }
                    
                    xds = (XdaoDataSource) ClassUtil.newInstance( dsClass );
                    if( xds == null ) {
                        throw new XdaoRuntimeException("Fail to instant XdaoDataSource class " + dsClass);
                    }
                    
                    // initiate XdaoDataSource
                    String type = config.getDataSourceType(datasourceId);
                    if( StringUtil.isEmpty(type) ) {
                        throw new XdaoRuntimeException("Please specify 'type' attribute for <data-source id="+datasourceId+">");
                    }
                    
                    xds.setId(datasourceId);
                    xds.setType(type);
                    xds.init( config.getDataSourceProperties( datasourceId ) );
                    // The instance is stored only after init returns, so if any step above throws,
                    // nothing is cached and the next call tries again.
                    xdsMap.put( datasourceId, xds );
                    
                    
                }
                else {
                    xds = (XdaoDataSource) xdsMap.get( datasourceId );
                }
            }
        }
        
        return xds;
    }
}

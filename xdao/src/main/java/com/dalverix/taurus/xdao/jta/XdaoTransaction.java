package com.dalverix.taurus.xdao.jta;

import com.dalverix.taurus.xdao.XdaoConfig;
import com.dalverix.taurus.xdao.XdaoConnection;

import java.io.Serializable;

import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * <p>Description: Xdao Transaction.</p>
 */
public abstract class XdaoTransaction implements Serializable {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 4684498525220296306L;
	
	/** The config. */
	private XdaoConfig config = null;
		
	/**
	 * Instantiates a new xdao transaction.
	 * @param config the config
	 */
	public XdaoTransaction(XdaoConfig config) {
		this.config = config;
	}
	
	/**
	 * Gets the DataSource..
	 * @param dsId the ds_id
	 * @return the DataSource
	 */
	public DataSource getDataSource(String dsId) {
		// A new bridge is built on every call. It wraps whatever getXADataSource returns for the
		// id, so each getConnection on it opens a fresh XA connection.
		return new DataSourceBridge(getXADataSource(dsId));
	}
	
	/**
	 * Gets the XADataSource..
	 * @param dsId the ds_id
	 * @return the XADataSource
	 */
	public abstract XADataSource getXADataSource(String dsId);
	
	/**
	 * Begins One Transaction.
	 */
	public abstract void begin();
	
	/**
	 * Commits One Transaction.
	 */
	public abstract void commit();
	
	/**
	 * Rollback One Transaction.
	 */
	public abstract void rollback();
	
	/**
	 * Gets the XdaoConnection.
	 * @return the XdaoConnection
	 */
	public abstract XdaoConnection getXdaoConnection(); 
}

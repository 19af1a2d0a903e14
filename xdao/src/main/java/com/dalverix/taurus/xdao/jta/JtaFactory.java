package com.dalverix.taurus.xdao.jta;

import com.dalverix.taurus.xdao.XdaoConfig;

/**
 * <p>Description: JTA Transaction Factory.</p>
 */

public interface JtaFactory {
	
	/**
	 * Initializes the factory.
	 * @param config the config
	 */
	public void init(XdaoConfig config);
	
	/**
	 * Gets the XdaoTransaction..
	 * @return the XdaoTransaction
	 */
	public XdaoTransaction getXdaoTransaction();
}

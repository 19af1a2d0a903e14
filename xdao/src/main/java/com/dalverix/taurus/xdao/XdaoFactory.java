/*
 * Creates XdaoSession, XdaoTemplate and XdaoTransaction objects from one XdaoConfig. The
 * constructor sets up logging, a ConnectionManager that turns connection ids into XdaoConnection
 * objects, and the template list. Session creation picks a class per connection id: the plain
 * XdaoSession, or a configured subclass built by reflection. getInstance offers a shared factory
 * built from XdaoConfig.getInstance, while the public constructor allows separate factories with
 * their own config. The JTA factory is loaded lazily, once per factory.
 */
package com.dalverix.taurus.xdao;

import com.dalverix.commons.lang.ClassUtil;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.commons.logging.LogConfig;
import com.dalverix.commons.logging.LogFactory;
import com.dalverix.taurus.xdao.jta.JtaFactory;
import com.dalverix.taurus.xdao.jta.XdaoTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Xdao工廠，負責取得XdaoSession物件。
 */
public class XdaoFactory {
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built factory
	 * to other threads.
	 */
	private static volatile XdaoFactory me = null;

	private XdaoConfig config = null;

	private ConnectionManager connManager = null;

	private TemplateConfig[] templateConfig = new TemplateConfig[0];

	private volatile JtaFactory jtaFactory = null;

	private LogFactory logFactory = null;

	/**
	 * Private建構子，不允許外部直接建立物件
	 */
	private XdaoFactory() {
		this(XdaoConfig.getInstance());
	}

	/**
	 * XdaoFactory建構式，請提供XdaoConfig參數
	 * 
	 * @param config
	 *            XdaoConfig
	 */
	public XdaoFactory(XdaoConfig config) {
		if (config == null) {
			throw new XdaoRuntimeException("The parameter of XdaoFactory constructor must not be null!");
		}

		this.config = config;
		// An empty log config shares the global LogFactory; otherwise this factory gets its own.
		if(StringUtil.isEmpty(config.getLogConfig())) {
			logFactory = LogFactory.getInstance();	
		} else {
			logFactory = new LogFactory(new LogConfig(config.getLogConfig()));
		}
		
		// The manager is created only after logFactory is set, so it can be handed the factory
		// right away.
		connManager = new ConnectionManager(config);
		connManager.setLogFactory(logFactory);
		initTemplate();
	}

	/**
	 * 取得instance
	 * 
	 * @return XdaoFactory
	 */
	public static XdaoFactory getInstance() {
		if (me == null) {
			synchronized (XdaoFactory.class) {
				if (me == null) {
					me = new XdaoFactory();
				}
			}
		}

		return me;
	}

	/**
	 * 初始化Template設定
	 */
	private void initTemplate() {
		// Empty entries are skipped. For example, {"x", "", "y"} gives two TemplateConfig objects,
		// and an empty array keeps the zero-length default.
		String[] template = config.getTemplateConfig();

		if (template.length > 0) {
			List list = new ArrayList();
			for (int i = 0; i < template.length; i++) {
				if (!StringUtil.isEmpty(template[i])) {
					list.add(new TemplateConfig(template[i]));
				}
			}

			templateConfig = new TemplateConfig[list.size()];
			list.toArray(templateConfig);
		}
	}

	/**
	 * 依connectionId取得XdaoSession物件，物件型態依connection-id的設定判斷
	 * 
	 * @param connectionId
	 *            connection id
	 * @return XdaoSession
	 */
	public XdaoSession getXdaoSession(String connectionId) {
		XdaoConnection xdaoConn = connManager.getXdaoConnection(connectionId);
		return getXdaoSession(xdaoConn, null);
	}

	/**
	 * 依connectionId取得XdaoSession物件，物件型態依connection-id的設定判斷，預設的table為table
	 * 
	 * @param connectionId
	 *            connection id
	 * @param table
	 *            資料表名稱
	 * @return XdaoSession
	 */
	public XdaoSession getXdaoSession(String connectionId, String table) {
		XdaoConnection xdaoConn = connManager.getXdaoConnection(connectionId);
		return getXdaoSession(xdaoConn, table);
	}

	/**
	 * 依XdaoConnection取得用XdaoSession物件，物件型態依XdaoConnection設定判斷
	 * 
	 * @param xdaoConn
	 *            XdaoConnection
	 * @return XdaoSession instance.
	 */
	public XdaoSession getXdaoSession(XdaoConnection xdaoConn) {
		return getXdaoSession(xdaoConn, null);
	}

	/**
	 * 依XdaoConnection取得XdaoSession物件，物件型態依XdaoConnection設定判斷，預設的table為table
	 * 
	 * @param xdaoConn
	 *            XdaoConnection
	 * @param table
	 *            資料表
	 * @return XdaoSession instance.
	 */
	public XdaoSession getXdaoSession(XdaoConnection xdaoConn, String table) {
		XdaoSession session = null;
		// The DAO class is looked up by the connection's id. A configured class needs a public
		// (XdaoConnection, String) constructor; if ClassUtil.newInstance returns null, that is
		// reported as an error.
		String daoClass = config.getDaoClass(xdaoConn.getId());
		if (StringUtil.isEmpty(daoClass)) {
			session = new XdaoSession(xdaoConn, table);
		} else {
			Class[] argTypes = { XdaoConnection.class, String.class };
			Object[] arg = { xdaoConn, table };
			session = (XdaoSession) ClassUtil.newInstance(daoClass, argTypes, arg);
			if (session == null) {
				throw new XdaoRuntimeException("Fail to instant DAO class " + daoClass);
			}
			session.setTable(table);
		}

		return session;
	}

	/**
	 * 依connectionId取得XdaoTemplate物件
	 * 
	 * @param connectionId
	 *            connection id
	 * @return XdaoTemplate
	 */
	public XdaoTemplate getXdaoTemplate(String connectionId) {
		XdaoConnection xdaoConn = connManager.getXdaoConnection(connectionId);
		return getXdaoTemplate(xdaoConn);
	}

	/**
	 * 依XdaoConnection取得XdaoTemplate物件
	 * 
	 * @param xdaoConn
	 * @return XdaoTemplate
	 */
	public XdaoTemplate getXdaoTemplate(XdaoConnection xdaoConn) {
		// Each call creates a new template, and all templates share the one templateConfig array.
		return new XdaoTemplate(xdaoConn, templateConfig);
	}

	/**
	 * 取得XdaoTransaction物件
	 * 
	 * @return XdaoTransaction
	 */
	public XdaoTransaction getXdaoTransaction() {
		if (jtaFactory == null) {
			synchronized (this) {
				if (jtaFactory == null) {
					// A missing or unloadable jtaFactory throws before the field is set, so the
					// field stays null and a later call tries again.
					String jta = config.getJtaFactory();
					if (StringUtil.isEmpty(jta)) {
						throw new XdaoRuntimeException("Please specify 'jtaFactory' attribute in connections tag!");
					}
					// Published only once init has returned, so no caller gets a factory that was
					// never initialised.
					JtaFactory factory = (JtaFactory) ClassUtil.newInstance(jta);
					if (factory == null) {
						throw new XdaoRuntimeException("The jtaFactory " + jta + " was not found!");
					}

					factory.init(config);
					jtaFactory = factory;
				}
			}
		}

		return jtaFactory.getXdaoTransaction();
	}

	/**
	 * 取得XdaoConnection物件，請謹慎使用！ 
	 * @param connectionId connection id
	 * @return XdaoConnection
	 */
	public XdaoConnection getXdaoConnection(String connectionId) {
		// Hands out the manager's XdaoConnection itself, so closing it or changing its settings
		// affects other users of that id.
		return connManager.getXdaoConnection(connectionId);
	}
}

/*
 * Integration tests of data-source setup from an xdao.xml written to a temporary folder, using
 * in-memory H2 databases. They cover pool settings and start-up failures, JNDI lookup done once or
 * on every call, and auth handlers supplying credentials. They also cover the JTA factory named in
 * the connections settings, which is made again after a failed init and otherwise kept.
 */
package com.dalverix.taurus.xdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalverix.taurus.xdao.ds.DataSourceFactory;
import com.dalverix.taurus.xdao.ds.JdbcDataSource;
import com.dalverix.taurus.xdao.jta.JtaFactory;
import com.dalverix.taurus.xdao.jta.XdaoTransaction;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.XADataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataSourceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive after its last connection
	 * closes, so every connection reaches the same data.
	 */
	private static final String H2 = "<property name='jdbc-driver' value='org.h2.Driver'/>"
			+ "<property name='jdbc-url' value='jdbc:h2:mem:xdao;DB_CLOSE_DELAY=-1'/>";

	private static final String SA = "<property name='user' value='sa'/>";

	/** An xdao.xml in the temporary folder with these data sources, each with a connection of the same id. */
	private XdaoConfig config(String connectionsAttributes, String... dataSources) throws Exception {
		StringBuilder xml = new StringBuilder("<xdao>");
		StringBuilder conns = new StringBuilder();
		for (String ds : dataSources) {
			// The id is the text between the first "id='" and the next quote: "id='pooled'
			// class=..." gives "pooled". Each fragment must therefore start with its id.
			String id = ds.substring(ds.indexOf("id='") + 4, ds.indexOf("'", ds.indexOf("id='") + 4));
			// The fragment supplies the rest of the start tag, closes it with '>', then adds its
			// property elements.
			xml.append("<data-source type='h2' ").append(ds).append("</data-source>");
			conns.append("<connection id='").append(id).append("' dataSource='").append(id).append("'/>");
		}
		// connectionsAttributes go into the <connections> start tag, which is where the JTA test
		// puts its jtaFactory setting.
		xml.append("<connections ").append(connectionsAttributes).append(">").append(conns).append("</connections></xdao>");
		File f = tmp.newFile();
		Files.write(f.toPath(), xml.toString().getBytes("UTF-8"));
		return new XdaoConfig(f.getPath());
	}

	private static String jdbc(String id, String properties) {
		// Ends with '>' so that the properties that follow become child elements of <data-source>.
		return "id='" + id + "' class='com.dalverix.taurus.xdao.ds.JdbcDataSource'>" + properties;
	}

	private static String one(XdaoFactory factory, String connectionId) throws Exception {
		// Runs SELECT 1 through a session on the given connection id and returns the value as a
		// string, proving that a connection was obtained.
		return factory.getXdaoSession(connectionId).executeQuery("SELECT 1 AS ONE", null).get(0).getString("ONE");
	}

	@Test
	public void poolSettingsReachDbcp() throws Exception {
		XdaoConfig config = config("", jdbc("pooled", H2 + SA + "<property name='pool-size' value='3'/><property name='wait-time' value='5'/>"
				+ "<property name='validation-sql' value='SELECT 1'/><property name='test-borrow' value='true'/>"),
				jdbc("noUrl", "<property name='jdbc-driver' value='org.h2.Driver'/>"),
				jdbc("badDriver", "<property name='jdbc-driver' value='no.such.Driver'/><property name='jdbc-url' value='jdbc:x'/>"));
		JdbcDataSource ds = (JdbcDataSource) new DataSourceFactory(config).getDataSource("pooled");
		// pool-size 3 becomes a max-active of 3, and wait-time 5 becomes a max-wait of 5000, a
		// factor of 1000.
		assertEquals(3, ds.getConnectionPool().getMaxActive());
		assertEquals(5000, ds.getConnectionPool().getMaxWait());
		XdaoFactory factory = new XdaoFactory(config);
		assertEquals("1", one(factory, "pooled"));
		try {
			// Setup errors surface when a session is requested, not when XdaoFactory is built: a
			// source without jdbc-url is refused with a message naming its id.
			factory.getXdaoSession("noUrl");
			fail();
		} catch (XdaoRuntimeException e) {
			assertTrue(e.getMessage().startsWith("Please specify <data-source id=noUrl> property"));
		}
		try {
			// An unknown driver class makes the pool fail to start.
			factory.getXdaoSession("badDriver");
			fail();
		} catch (XdaoRuntimeException e) {
			assertTrue(e.getMessage().startsWith("Fail to initiate ConnectionPool!"));
		}
	}

	/**
	 * Builds an H2 XA-capable DataSource on the named in-memory database as user sa; the JTA test
	 * also hands it out as an XADataSource.
	 */
	private static org.h2.jdbcx.JdbcDataSource h2(String db) {
		org.h2.jdbcx.JdbcDataSource ds = new org.h2.jdbcx.JdbcDataSource();
		ds.setURL("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
		ds.setUser("sa");
		return ds;
	}

	@Test
	public void jndiDataSourceLooksUpOnceOrOnEveryCall() throws Exception {
		// Jetty's InitialContextFactory provides an in-process naming context, so the binding can
		// be changed during the test.
		String factoryClass = "org.eclipse.jetty.jndi.InitialContextFactory";
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, factoryClass);
		InitialContext ctx = new InitialContext(env);
		// Each database gets a table T whose column V holds the database's own name, so a query
		// shows which database a connection reached.
		for (String db : new String[] { "jndi1", "jndi2" }) {
			Connection c = h2(db).getConnection();
			c.createStatement().execute("CREATE TABLE T AS SELECT '" + db + "' AS V");
			c.close();
		}
		ctx.rebind("xdaoJndi", h2("jndi1"));

		String jndi = "class='com.dalverix.taurus.xdao.ds.JndiDataSource'><property name='jndi-name' value='xdaoJndi'/>"
				+ "<property name='context-factory' value='" + factoryClass + "'/>";
		XdaoFactory factory = new XdaoFactory(config("", "id='once' " + jndi,
				"id='always' " + jndi + "<property name='always-lookup' value='true'/>"));
		XdaoSession once = factory.getXdaoSession("once", "T");
		XdaoSession always = factory.getXdaoSession("always", "T");
		// The "always" source sees jndi1 before the rebind. Afterwards "once" still reaches jndi1,
		// even though it is first queried only then, so its lookup was done earlier and kept;
		// "always" follows the rebind to jndi2.
		assertEquals("jndi1", always.select(null).get(0).getValue("V"));
		ctx.rebind("xdaoJndi", h2("jndi2"));
		assertEquals("jndi1", once.select(null).get(0).getValue("V"));
		assertEquals("jndi2", always.select(null).get(0).getValue("V"));
	}

	@Test
	public void authHandlersSupplyTheCredentials() throws Exception {
		Db.session("main", null, "CREATE USER IF NOT EXISTS APP PASSWORD 'secret' ADMIN");
		File auth = tmp.newFile();
		// The file has one line per id. The handlers must pick their own line, myApp or encApp,
		// and not the line of "other".
		Files.write(auth.toPath(), "other APP wrong\nmyApp APP secret\nencApp APP c2VjcmV0\n".getBytes("UTF-8"));
		String handler = "<property name='auth-handler' value='com.dalverix.taurus.xdao.handler.";
		String file = "<property name='auth-file' value='" + auth.getPath() + "'/>";
		XdaoFactory factory = new XdaoFactory(config("",
				jdbc("myApp", H2 + handler + "DalverixAuthHandler'/>" + file + "<property name='auth-user' value='APP'/>"),
				jdbc("missingFile", H2 + handler + "DalverixAuthHandler'/><property name='auth-file' value='/no/such/file'/>"
						+ "<property name='user' value='sa'/>"),
				jdbc("fromFile", H2 + handler + "EncryptAuthHandler'/>" + file + "<property name='application-id' value='encApp'/>"
						+ "<property name='encrypted' value='true'/>"),
				jdbc("fromSettings", H2 + handler + "EncryptAuthHandler'/><property name='user' value='APP'/>"
						+ "<property name='password' value='c2VjcmV0'/><property name='encrypted' value='true'/>")));
		String[] ids = { "myApp", "missingFile", "fromFile", "fromSettings" };
		// H2 reports unquoted user names in upper case. "missingFile" points to a file that does
		// not exist, yet its connection is still expected to open as sa.
		String[] users = { "APP", "SA", "APP", "APP" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], users[i], factory.getXdaoSession(ids[i]).executeQuery("SELECT CURRENT_USER AS U", null).get(0).getValue("U"));
		}
	}

	/**
	 * Counts instances in the static created field. failInit makes the next init throw once. Its
	 * transactions hand out an H2 XA source named after the requested data-source id, and their
	 * begin, commit and rollback do nothing.
	 */
	public static class TestJtaFactory implements JtaFactory {
		static int created;
		static boolean failInit;
		XdaoConfig config;

		public TestJtaFactory() {
			created++;
		}

		public void init(XdaoConfig config) {
			if (failInit) {
				// The flag is cleared before throwing, so only one init fails.
				failInit = false;
				throw new XdaoRuntimeException("init failed");
			}
			this.config = config;
		}

		public XdaoTransaction getXdaoTransaction() {
			return new XdaoTransaction(config) {
				public XADataSource getXADataSource(String dsId) {
					return h2(dsId);
				}

				public void begin() {
				}

				public void commit() {
				}

				public void rollback() {
				}

				public XdaoConnection getXdaoConnection() {
					return null;
				}
			};
		}
	}

	@Test
	public void jtaFactoryIsMadeOnceFromTheSettings() throws Exception {
		try {
			// With no jtaFactory attribute, asking for a transaction fails.
			new XdaoFactory(config("")).getXdaoTransaction();
			fail();
		} catch (XdaoRuntimeException e) {
			assertTrue(e.getMessage().startsWith("Please specify 'jtaFactory'"));
		}
		XdaoConfig config = config("jtaFactory='" + TestJtaFactory.class.getName() + "'");
		XdaoFactory factory = new XdaoFactory(config);
		// Counting starts here because other tests may already have made instances.
		int before = TestJtaFactory.created;
		// a factory whose init failed is made again on the next call
		TestJtaFactory.failInit = true;
		try {
			factory.getXdaoTransaction();
			fail();
		} catch (XdaoRuntimeException e) {
			assertEquals("init failed", e.getMessage());
		}
		XdaoTransaction tx = factory.getXdaoTransaction();
		factory.getXdaoTransaction();
		// Two instances are made: the one whose init failed and the one that succeeded. The third
		// call reuses the second.
		assertEquals(before + 2, TestJtaFactory.created);
		// The connection comes through the transaction, which is expected to draw on
		// getXADataSource("jta"), here the H2 database named jta.
		Connection c = tx.getDataSource("jta").getConnection();
		assertTrue(c.createStatement().executeQuery("SELECT 1").next());
		c.close();
		// closing the connection closed its XA connection too
		c = h2("jta").getConnection();
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
		assertTrue(rs.next());
		// A count of 1 means the only open session on the jta database is this check's own.
		assertEquals(1, rs.getInt(1));
		c.close();
	}
}

/*
 * Checks that the factory builds sessions from named connection settings: one runs a query, one
 * yields the CustomSession subclass, and one without a data source throws.
 */
package com.dalverix.taurus.xdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class XdaoFactoryTest {

	public static class CustomSession extends XdaoSession {
		public CustomSession(XdaoConnection conn, String table) {
			super(conn, table);
		}
	}

	@Test
	public void sessionsComeFromTheConnectionSettings() throws Exception {
		XdaoSession s = Db.FACTORY.getXdaoSession("main");
		// The value is compared as the string "1".
		assertEquals("1", s.executeQuery("SELECT 1 AS ONE", null).get(0).getValue("ONE"));
		assertTrue(Db.FACTORY.getXdaoSession("dao", "T") instanceof CustomSession);
		try {
			Db.FACTORY.getXdaoSession("nods");
			fail();
		} catch (XdaoRuntimeException e) {
			assertTrue(e.getMessage().startsWith("Please specify 'dataSource'"));
		}
	}
}

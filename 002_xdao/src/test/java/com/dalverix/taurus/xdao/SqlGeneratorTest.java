package com.dalverix.taurus.xdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SqlGeneratorTest {

	private static String page(String type) throws Exception {
		XdaoSession s = Db.session(type, "DIALECT", "CREATE TABLE DIALECT (ID INT, NAME VARCHAR(10))");
		for (int i = 1; i <= 6; i++) {
			s.executeUpdate("INSERT INTO DIALECT VALUES (?, ?)", new Object[] { i, "n" + i });
		}
		QueryParameter param = s.getQueryParameter().where(new SqlWhere().add(new SqlPredicate("NAME", "<>", "n9")))
				.orderBy("ID DESC").setStartRow(3).setMaxRow(2);
		return Db.column(s.executeQuery(param), "ID");
	}

	@Test
	public void eachDialectPagesASortedSelect() throws Exception {
		String[] types = { "h2", "derby", "mysql", "postgresql", "oracle", "mssql", "db2" };
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], "4,3", page(types[i].equals("h2") ? "main" : types[i]));
		}
	}

	@Test
	public void unknownTypeThrows() throws Exception {
		try {
			Db.FACTORY.getXdaoSession("unknown", "T").select(null);
			fail();
		} catch (XdaoRuntimeException e) {
			assertTrue(e.getMessage().startsWith("No SqlGenerator found"));
		}
	}
}

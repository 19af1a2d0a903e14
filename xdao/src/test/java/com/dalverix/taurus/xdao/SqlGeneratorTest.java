/*
 * Checks that the paging SQL of each database type returns the same slice of a descending sort. A
 * helper rebuilds a six-row table on the chosen connection and runs one filtered, ordered, paged
 * query. An unknown type must fail with a missing-generator message.
 */
package com.dalverix.taurus.xdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SqlGeneratorTest {

	/**
	 * IDs 1 to 6 sorted by ID DESC read 6,5,4,3,2,1, and startRow counts from 1 in that order;
	 * NAME <> n9 matches every row but puts a where clause beside the paging.
	 */
	private static String page(String type, int startRow, int maxRow) throws Exception {
		XdaoSession s = Db.session(type, "DIALECT");
		try {
			// The drop fails on the first call, when the table does not exist yet, so its error is
			// ignored.
			s.executeUpdate("DROP TABLE DIALECT", null);
		} catch (XdaoException e) {
			// not made yet
		}
		s.executeUpdate("CREATE TABLE DIALECT (ID INT, NAME VARCHAR(10))", null);
		for (int i = 1; i <= 6; i++) {
			s.executeUpdate("INSERT INTO DIALECT VALUES (?, ?)", new Object[] { i, "n" + i });
		}
		QueryParameter param = s.getQueryParameter().where(new SqlWhere().add(new SqlPredicate("NAME", "<>", "n9")))
				.orderBy("ID DESC").setStartRow(startRow).setMaxRow(maxRow);
		return Db.column(s.executeQuery(param), "ID");
	}

	@Test
	public void eachDialectPagesASortedSelect() throws Exception {
		String[] types = { "h2", "derby", "mysql", "postgresql", "oracle", "mssql", "db2" };
		for (int i = 0; i < types.length; i++) {
			// h2 is reached through the main connection; rows 3 and 4 of 6..1 are 4 and 3.
			assertEquals(types[i], "4,3", page(types[i].equals("h2") ? "main" : types[i], 3, 2));
		}
	}

	@Test
	public void mssqlLastPageHoldsOnlyTheRowsLeft() throws Exception {
		// Rows 5 to 8 are asked for but only 5 and 6 exist, so the page holds just 2 and 1.
		assertEquals("2,1", page("mssql", 5, 4));
		assertEquals("2,1", page("mssqlInline", 5, 4));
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

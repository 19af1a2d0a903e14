/*
 * Integration test of DataPage paging over an H2 table of 25 rows. It checks totals, moving
 * forward and back, a grouped query and an empty result.
 */
package com.dalverix.taurus.xdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataPageTest {

	@Test
	public void pagesTwentyFiveRowsByTen() throws Exception {
		XdaoSession s = Db.session("main", "PG", "DROP TABLE IF EXISTS PG", "CREATE TABLE PG (ID INT PRIMARY KEY, GRP INT)");
		for (int i = 1; i <= 25; i++) {
			// IDs run from 1 to 25, and GRP is ID % 4, so it takes four values, 0 to 3.
			s.executeUpdate("INSERT INTO PG VALUES (?, ?)", new Object[] { i, i % 4 });
		}
		DataPage page = s.getDataPage(new SqlWhere().add(new SqlPredicate("ID", ">", 0)));
		assertEquals(25, page.getTotalRows());
		// 25 rows at 10 rows per page give 3 pages, and the first next() moves to page 2, IDs 11
		// to 20.
		assertEquals(3, page.getTotalPages());
		assertTrue(page.next());
		assertEquals("11,12,13,14,15,16,17,18,19,20", Db.column(page.getDataList(), "ID"));
		assertTrue(page.next());
		assertEquals("21,22,23,24,25", Db.column(page.getDataList(), "ID"));
		// next() on the last page returns false; previous() then returns to page 2.
		assertFalse(page.next());
		assertTrue(page.previous());
		assertEquals(2, page.getCurrentPage());

		DataPage groups = s.getDataPage(s.getQueryParameter().select("GRP").groupBy("GRP"));
		// The grouped query is counted by its 4 groups, not by the 25 rows, so it fits on one
		// page.
		assertEquals(4, groups.getTotalRows());
		assertEquals(1, groups.getTotalPages());

		DataPage none = s.getDataPage(new SqlWhere().add("ID", 0));
		// With no matching rows, setting page 1 still works and yields an empty list.
		none.setCurrentPage(1);
		assertEquals(1, none.getCurrentPage());
		assertEquals(0, none.getDataList().size());
	}
}

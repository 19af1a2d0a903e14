/*
 * Checks that rollback drops and commit keeps a session's inserts, and that rolling back to a
 * savepoint undoes only later inserts; each test starts with an empty TX table.
 */
package com.dalverix.taurus.xdao;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class TransactionTest {
	private XdaoSession s;

	@Before
	public void setUp() throws Exception {
		s = Db.session("main", "TX", "DROP TABLE IF EXISTS TX", "CREATE TABLE TX (ID INT)");
	}

	private String ids() throws Exception {
		return Db.column(s.executeQuery("SELECT ID FROM TX ORDER BY ID", null), "ID");
	}

	@Test
	public void rollbackDropsAndCommitKeeps() throws Exception {
		s.beginTransaction();
		s.insert(Db.row("ID", 1));
		s.insert(Db.row("ID", 2));
		s.rollback();
		assertEquals("", ids());

		s.beginTransaction();
		s.insert(Db.row("ID", 3));
		// A raw executeUpdate inside the transaction commits along with the insert.
		s.executeUpdate("INSERT INTO TX VALUES (?)", new Object[] { 4 });
		s.commit();
		assertEquals("3,4", ids());
	}

	@Test
	public void rollbackToASavepoint() throws Exception {
		s.beginTransaction();
		s.insert(Db.row("ID", 1));
		s.getXdaoConnection().setSavepoint("sp");
		s.insert(Db.row("ID", 2));
		// Only ID 2, inserted after the savepoint, is undone, so the commit keeps ID 1.
		s.getXdaoConnection().rollback("sp");
		s.commit();
		assertEquals("1", ids());
	}
}

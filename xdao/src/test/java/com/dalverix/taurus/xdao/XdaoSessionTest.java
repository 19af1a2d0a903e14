/*
 * Exercises a session bound to EMP: selects from nested SqlWhere trees, joined, grouped and paged
 * query parameters, single and batch inserts, updates by key or where, deletes, and inline SQL.
 * Each test starts from five EMP rows: Ann and Bob in dept 1, Cy and Di in dept 2 at salary 300,
 * and Ed with no dept.
 */
package com.dalverix.taurus.xdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalverix.commons.collection.DataList;
import com.dalverix.commons.collection.DataObject;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class XdaoSessionTest {
	private XdaoSession s;

	@Before
	public void setUp() throws Exception {
		s = Db.session("main", "EMP", "DROP TABLE IF EXISTS EMP", "DROP TABLE IF EXISTS DEPT",
				"CREATE TABLE EMP (ID INT PRIMARY KEY, NAME VARCHAR(20), DEPT_ID INT, SALARY INT DEFAULT 7)",
				"CREATE TABLE DEPT (ID INT, TITLE VARCHAR(20))", "INSERT INTO DEPT VALUES (1, 'Sales'), (2, 'Dev')");
		Object[][] rows = { { 1, "Ann", 1, 100 }, { 2, "Bob", 1, 200 }, { 3, "Cy", 2, 300 }, { 4, "Di", 2, 300 }, { 5, "Ed", null, 50 } };
		for (Object[] r : rows) {
			assertEquals(1, s.executeUpdate("INSERT INTO EMP VALUES (?, ?, ?, ?)", r));
		}
	}

	private String names(SqlWhere where) throws Exception {
		return Db.column(s.select(where), "NAME");
	}

	@Test
	public void selectsWithWheres() throws Exception {
		// A plain SqlWhere joins with AND, so only Ann is in dept 1 with salary 100.
		assertEquals("Ann", names(new SqlWhere().add("DEPT_ID", 1).add("SALARY", 100)));
		// NAME = Ann OR (dept 2 AND salary 300) gives Ann, Cy and Di.
		assertEquals("Ann,Cy,Di", names(new SqlWhere(SqlWhere.OR).add("NAME", "Ann")
				.add(new SqlWhere().add("DEPT_ID", 2).add("SALARY", 300))));
		// A null value matches only Ed, whose DEPT_ID is null.
		assertEquals("Ed", names(new SqlWhere().add("DEPT_ID", null)));
		// a where that skips null predicates skips them in its nested wheres too
		SqlWhere skip = new SqlWhere().add("DEPT_ID", 1).add(new SqlWhere().add("SALARY", 100).add("NAME", null));
		skip.setSkipNullPredicate(true);
		// The nested NAME null is dropped, leaving dept 1 AND salary 100.
		assertEquals("Ann", names(skip));
		// wheres that differ only in their operator are not equal, so remove takes the right one
		SqlWhere either = new SqlWhere(SqlWhere.OR).add("DEPT_ID", 1).add("SALARY", 100);
		SqlWhere any = new SqlWhere(SqlWhere.OR).add(new SqlWhere().add("DEPT_ID", 1).add("SALARY", 100)).add(either);
		// Removing the clone of either leaves the AND where, matching only Ann; taking the AND
		// where instead would leave dept 1 OR salary 100, matching Ann and Bob.
		assertEquals("Ann", names(any.remove((SqlWhere) either.clone())));

		assertEquals("Bob", s.selectOne(new SqlWhere().add("ID", 2)).getValue("NAME"));
		assertNull(s.selectOne(new SqlWhere().add("ID", 9)));
	}

	@Test
	public void executesQueryParameters() throws Exception {
		// Both departments have two employees, so both groups pass HAVING and come back
		// title-descending: Sales, then Dev.
		QueryParameter join = s.getQueryParameter().from("EMP E").join("DEPT D", "E.DEPT_ID", "D.ID")
				.select("D.TITLE, COUNT(*) AS CNT").groupBy("D.TITLE").having("COUNT(*) > 1").orderBy("D.TITLE DESC");
		DataList list = s.executeQuery(join);
		assertEquals("Sales,Dev", Db.column(list, "TITLE"));
		assertEquals("2,2", Db.column(list, "CNT"));

		// Distinct salaries above 60 are 300, 200 and 100; sorted down and capped at two rows they
		// give 300,200.
		QueryParameter distinct = s.getQueryParameter().select("SALARY").setDistinct(true).where("SALARY > 60")
				.orderBy("SALARY DESC").setMaxRow(2);
		assertEquals("300,200", Db.column(s.executeQuery(distinct), "SALARY"));

		// Values come back as strings, and a column alias such as NICK becomes the key.
		assertEquals("5", s.executeQuery("SELECT COUNT(*) AS N FROM EMP", null).get(0).getValue("N"));
		assertEquals("Ann", s.executeQuery("SELECT ID, NAME AS NICK FROM EMP WHERE ID = 1", null).get(0).getValue("NICK"));
	}

	@Test
	public void inserts() throws Exception {
		// The expression is evaluated by the database, so SALARY reads back as 50.
		assertEquals(1, s.insert(Db.row("ID", 6, "NAME", "Fay", "SALARY", new SqlExpression("10 * 5"))));
		assertEquals(2, s.insert(Arrays.asList(Db.row("ID", 7, "NAME", "Gil"), Db.row("ID", 8, "NAME", "Hal"))));
		assertEquals(2, s.insert(Arrays.asList(Db.row("ID", 9, "NAME", "Ida"), Db.row("ID", 10, "NAME", "Jo")), false));
		// a batch whose first row has no fields inserts nothing
		assertEquals(0, s.insert(Arrays.asList(new DataObject(), Db.row("ID", 12, "NAME", "Lu"))));
		assertEquals("50", s.selectOne(new SqlWhere().add("ID", 6)).getValue("SALARY"));
		// IDs above 6 are 7 to 10; 12 was never added, and 11 comes later.
		assertEquals("Gil,Hal,Ida,Jo", names(new SqlWhere().add(new SqlPredicate("ID", ">", 6))));

		// null-value-mode=skip leaves the column to its default
		Db.FACTORY.getXdaoSession("skip", "EMP").insert(Db.row("ID", 11, "NAME", "Kim", "SALARY", null));
		// The skip connection left out the null SALARY, so the column default 7 applies.
		assertEquals("7", s.selectOne(new SqlWhere().add("ID", 11)).getValue("SALARY"));

		XdaoSession gen = Db.session("genkey", "GK", "DROP TABLE IF EXISTS GK",
				"CREATE TABLE GK (ID INT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(10))");
		// The first insert takes key 1, so the second gets 2, which the session writes back into
		// obj.
		gen.insert(Db.row("NAME", "a"));
		DataObject obj = Db.row("NAME", "b");
		gen.insert(obj);
		assertEquals("2", String.valueOf(obj.getValue(XdaoConnection.GENERATED_KEY_NAME)));
	}

	@Test
	public void updatesAndDeletes() throws Exception {
		assertEquals(1, s.update(Db.row("ID", 1, "NAME", "Anna"), "ID"));
		assertEquals(2, s.update(Db.row("SALARY", 400), new SqlWhere().add("DEPT_ID", 2)));
		// Each row is updated by its own ID, and the counts add up to 2.
		assertEquals(2, s.update(Arrays.asList(Db.row("ID", 2, "NAME", "Bo"), Db.row("ID", 5, "NAME", "Eddy")), "ID"));
		assertEquals("Anna,Bo,Cy,Di,Eddy", names(null));
		assertEquals("400,400", Db.column(s.select(new SqlWhere().add("DEPT_ID", 2)), "SALARY"));

		// Removes Ann and Bob; Eddy stays because his DEPT_ID is null.
		assertEquals(2, s.delete(new SqlWhere().add("DEPT_ID", 1)));
		assertEquals("Cy,Di,Eddy", names(null));
	}

	@Test
	public void inlineModeEscapesQuotes() throws Exception {
		// The inline connection writes values into the SQL text, so the quote in O'Neil must be
		// escaped for the insert and the lookup to work.
		XdaoSession inline = Db.FACTORY.getXdaoSession("inline", "EMP");
		inline.insert(Db.row("ID", 6, "NAME", "O'Neil"));
		assertEquals("6", inline.selectOne(new SqlWhere().add("NAME", "O'Neil")).getValue("ID"));
	}
}

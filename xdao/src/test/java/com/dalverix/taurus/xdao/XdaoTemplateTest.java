/*
 * Runs named SQL templates through XdaoTemplate: queries whose conditions drop out when their key
 * is absent, updates, procedures, transactions with savepoints, and paging per database. Results
 * come back keyed by statement name. Condition and ConditionList are also built by hand to check
 * how they nest, join and quote in plain and prepared SQL.
 */
package com.dalverix.taurus.xdao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalverix.commons.collection.DataList;
import com.dalverix.commons.collection.DataObject;
import com.dalverix.taurus.xdao.sql.PreparedSql;
import com.dalverix.taurus.xdao.tpl.Condition;
import com.dalverix.taurus.xdao.tpl.ConditionList;
import com.dalverix.taurus.xdao.tpl.Template;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class XdaoTemplateTest {
	private XdaoSession s;
	private XdaoTemplate t;

	@Before
	public void setUp() throws Exception {
		// The four employees get STATUS new from the column default; TPL_TX starts empty.
		s = Db.session("main", "TPL_EMP", "DROP TABLE IF EXISTS TPL_EMP", "DROP TABLE IF EXISTS TPL_TX",
				"CREATE TABLE TPL_EMP (ID INT PRIMARY KEY, NAME VARCHAR(20), DEPT_ID INT, STATUS VARCHAR(10) DEFAULT 'new')",
				"CREATE TABLE TPL_TX (ID INT PRIMARY KEY)",
				"INSERT INTO TPL_EMP (ID, NAME, DEPT_ID) VALUES (1, 'Ann', 1), (2, 'Bob', 1), (3, 'Cy', 2), (4, 'Di', 2)");
		t = Db.FACTORY.getXdaoTemplate("main");
	}

	private String names() throws Exception {
		return Db.column(s.select(null), "NAME");
	}

	@Test
	public void selectsWithOptionalConditions() throws Exception {
		// find keeps IDs from MIN_ID up, here 2,3,4; DEPT_ID and NAME narrow it only when given.
		assertEquals("2,3,4", Db.column(t.executeQuery("find", Db.row("MIN_ID", 2)).getResult("rows"), "ID"));
		assertEquals("Bob", Db.column(t.executeQuery("find", Db.row("MIN_ID", 2, "DEPT_ID", 1)).getResult("rows"), "NAME"));
		assertEquals("Cy", Db.column(t.executeQuery("find", Db.row("MIN_ID", 1, "NAME", "Cy")).getResult("rows"), "NAME"));
		assertEquals("Cy,Di", Db.column(t.executeQuery("byObject", Db.row("DEPT_ID", 2)).getResult("rows"), "NAME"));
		// in plain mode a referenced list whose conditions are all ignored adds nothing
		assertEquals("2,3,4", Db.column(Db.FACTORY.getXdaoTemplate("inline").executeQuery("search", Db.row("MIN_ID", 2)).getResult("rows"), "ID"));
		// an unclosed ${ is plain text
		assertEquals("4", Db.column(t.executeQuery("unclosed", new DataObject()).getResult("rows"), "N"));
		// in prepared mode a whole-object null is IS NULL and a collection is IN (...)
		assertEquals("Ann,Cy", Db.column(t.executeQuery("byObject", Db.row("ID", Arrays.asList(1, 3))).getResult("rows"), "NAME"));
		// Ed has no DEPT_ID, so the null lookup below finds exactly him.
		s.executeUpdate("INSERT INTO TPL_EMP (ID, NAME) VALUES (5, 'Ed')", null);
		assertEquals("Ed", Db.column(t.executeQuery("byObject", Db.row("DEPT_ID", null)).getResult("rows"), "NAME"));
	}

	@Test
	public void conditionListsAreBoundInPreparedMode() throws Exception {
		// Loading the template file directly exposes the SQL and bound values a template builds.
		TemplateConfig config = new TemplateConfig("/xdao_template_test.xml");
		DataObject row = Db.row("ID", 2, "NAME", "Bo", "DEPT_ID", 1, "MIN_ID", 2);
		PreparedSql rename = config.getSqlTemplate("rename").getPreparedSql("upd", row);
		assertEquals("UPDATE TPL_EMP SET NAME = ? WHERE ID = ? AND DEPT_ID = ?", rename.getSqlString());
		// Values follow their placeholders: NAME, ID, then DEPT_ID.
		assertEquals(Arrays.asList("Bo", 2, 1), Arrays.asList(rename.getValues()));
		assertEquals(Arrays.asList(2), Arrays.asList(config.getSqlTemplate("search").getPreparedSql("rows", Db.row("MIN_ID", 2)).getValues()));
		assertEquals(1, t.executeUpdate("rename", row).getAffectedNum("upd"));
		assertEquals("Ann,Bo,Cy,Di", names());
		// a template config can be serialized
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(config);
	}

	@Test
	public void conditionListsNestAndQuote() {
		// Each Condition reads one row key; name quotes its value, so the number 7 is written '7'.
		Condition id = new Condition("ID > ${ID}");
		id.setKey("ID");
		Condition dept = new Condition("DEPT_ID = ${DEPT_ID}");
		dept.setKey("DEPT_ID");
		Condition name = new Condition("NAME = ${NAME}", Template.QUOTE_TRUE);
		name.setKey("NAME");
		// The OR list nested in the AND list is wrapped in parentheses.
		ConditionList either = new ConditionList("either");
		either.setLogic(ConditionList.LOGIC_OR);
		either.add(dept);
		either.add(name);
		ConditionList all = new ConditionList("all");
		all.add(id);
		all.add(either);
		DataObject row = Db.row("ID", 1, "DEPT_ID", 2, "NAME", 7);
		assertEquals("ID > 1 AND (DEPT_ID = 2 OR NAME = '7')", all.getSqlString(row));
		assertEquals("ID > ? AND (DEPT_ID = ? OR NAME = ?)", all.getPreparedSql(row).getSqlString());
		// Quoting dept turns 2 into '2'; rendered alone, the list gets no outer parentheses.
		dept.setQuote(Template.QUOTE_TRUE);
		assertEquals("DEPT_ID = '2' OR NAME = '7'", either.getSqlString(row));
	}

	@Test
	public void selectsWithListsAndMaps() throws Exception {
		// The template runs once per list row and the results are joined in order: MIN_ID 4 gives
		// Di, then dept 1 gives Ann and Bob.
		DataList list = new DataList(Arrays.asList(Db.row("MIN_ID", 4), Db.row("MIN_ID", 1, "DEPT_ID", 1)));
		assertEquals("Di,Ann,Bob", Db.column(t.executeQuery("find", list).getResult("rows"), "NAME"));

		// A map gives each statement its own object; b, with no entry, returns no rows.
		Map map = new HashMap();
		map.put("a", Db.row("ID", 3));
		TemplateResult r = t.executeQuery("two", map);
		assertEquals("Cy", Db.column(r.getResult("a"), "NAME"));
		assertEquals(0, r.getResult("b").size());
	}

	@Test
	public void updatesThroughTemplates() throws Exception {
		assertEquals(1, t.executeUpdate("add", Db.row("ID", 5, "NAME", "Ed")).getAffectedNum("ins"));
		// Without STATUS, Ed gets the default new; Fay keeps hired, and hire adds ID 7 as hired.
		t.executeUpdate("add", Db.row("ID", 6, "NAME", "Fay", "STATUS", "hired"));
		t.executeUpdate("hire", Db.row("ID", 7));
		assertEquals(2, t.executeUpdate("close", Db.row("DEPT_ID", 2)).getAffectedNum("upd"));
		assertEquals("new,new,closed,closed,new,hired,hired", Db.column(s.select(null), "STATUS"));

		assertEquals(1, t.executeUpdate("remove", Db.row("ID", 1)).getAffectedNum("del"));
		// s1 renames Cy to Cyd; s2 deletes four of the six rows left, keeping Bob and Cyd.
		TemplateResult r = t.executeUpdate("renameAndDrop", Db.row("ID", 3, "NAME", "Cyd"));
		assertEquals(1, r.getAffectedNum("s1"));
		assertEquals(4, r.getAffectedNum("s2"));
		assertEquals("Bob,Cyd", names());
	}

	@Test
	public void inlineModeSkipsEmptyFields() throws Exception {
		XdaoTemplate inline = Db.FACTORY.getXdaoTemplate("inline");
		// Inline mode leaves out empty fields: Ed gets the default status, and Ann keeps her name
		// while her status becomes gone.
		inline.executeUpdate("add", Db.row("ID", 5, "NAME", "Ed", "STATUS", ""));
		inline.executeUpdate("edit", Db.row("ID", 1, "NAME", "", "STATUS", "gone"));
		assertEquals("Ann,Bob,Cy,Di,Ed", names());
		assertEquals("gone,new,new,new,new", Db.column(s.select(null), "STATUS"));
	}

	/**
	 * Each statement name maps to the ID it inserts into TPL_TX.
	 */
	private Map txData(int id1, int id2) {
		Map map = new HashMap();
		map.put("t1", Db.row("ID", id1));
		map.put("t2", Db.row("ID", id2));
		return map;
	}

	private String txIds() throws Exception {
		return Db.column(s.executeQuery("SELECT ID FROM TPL_TX ORDER BY ID", null), "ID");
	}

	@Test
	public void transactionsCommitTogetherOrUpToASavepoint() throws Exception {
		assertEquals(2, t.executeTransaction("tx", txData(1, 2)).length);
		try {
			// t2 fails on the duplicate 1, but txKeep keeps ID 3 from t1, so it rolls back only to
			// a savepoint after t1.
			t.executeTransaction("txKeep", txData(3, 1));
			fail();
		} catch (XdaoException e) {
			assertEquals("1,2,3", txIds());
		}
		try {
			// The second insert of 4 fails and tx rolls back all of it, so 4 is absent.
			t.executeTransaction("tx", txData(4, 4));
			fail();
		} catch (XdaoException e) {
			assertEquals("1,2,3", txIds());
		}
	}

	/**
	 * Rebuilds TPL_PAGE with IDs 1 to rows and pages one statement of the list template; MIN 0
	 * lets every row through.
	 */
	private TemplatePage templatePage(String type, int rows, String statement) throws Exception {
		XdaoSession db = Db.session(type, "TPL_PAGE", "DROP TABLE IF EXISTS TPL_PAGE", "CREATE TABLE TPL_PAGE (ID INT)");
		for (int i = 1; i <= rows; i++) {
			db.executeUpdate("INSERT INTO TPL_PAGE VALUES (?)", new Object[] { i });
		}
		return Db.FACTORY.getXdaoTemplate(type).getTemplatePage("list", statement, Db.row("MIN", 0));
	}

	@Test
	public void pagesATemplateOnMysql() throws Exception {
		TemplatePage page = templatePage("mysql", 25, "rows");
		// 25 rows at 10 per page make 3 pages; next moves to page 2, IDs 11 to 20.
		assertEquals(25, page.getTotalRows());
		assertEquals(3, page.getTotalPages());
		page.next();
		assertEquals("11,12,13,14,15,16,17,18,19,20", Db.column(page.getDataList(), "ID"));
		// an ORDER BY inside a window function stays in the count query
		assertEquals(25, Db.FACTORY.getXdaoTemplate("mysql").getTemplatePage("list", "ranked", Db.row("MIN", 0)).getTotalRows());
	}

	@Test
	public void pagesASortedTemplateOnOracleAndMssql() throws Exception {
		TemplatePage oracle = templatePage("oracle", 10, "desc");
		oracle.setPageSize(4);
		assertEquals("10,9,8,7", Db.column(oracle.getDataList(), "ID"));

		TemplatePage mssql = templatePage("mssql", 10, "desc");
		mssql.setPageSize(4);
		// Page 3 of 4-row pages over 10..1 starts at the ninth row, so only 2 and 1 remain.
		mssql.setCurrentPage(3);
		assertEquals("2,1", Db.column(mssql.getDataList(), "ID"));
	}

	@Test
	public void procedureTemplateReturnsOutValuesByName() throws Exception {
		XdaoSession derby = Db.FACTORY.getXdaoSession("derby");
		try {
			derby.executeUpdate("CREATE PROCEDURE TPL_ADDP(IN A INT, OUT B INT, INOUT C INT) PARAMETER STYLE JAVA"
					+ " NO SQL LANGUAGE JAVA EXTERNAL NAME 'com.dalverix.taurus.xdao.StoredProcedureTest.addp'", null);
		} catch (XdaoException e) {
			// made by an earlier run in this JVM
		}
		// a and c are read from the row by name, and the OUT and INOUT values come back under b
		// and c: 5 * 2 = 10 and 1 + 5 = 6.
		DataObject out = Db.FACTORY.getXdaoTemplate("derby").executeProcedure("addp", Db.row("a", 5, "c", 1)).getDataObject("call");
		assertEquals(10, out.getInt("b"));
		assertEquals(6, out.getInt("c"));
	}

	@Test
	public void unknownTemplateThrows() throws Exception {
		try {
			t.executeQuery("nope", new DataObject());
			fail();
		} catch (XdaoRuntimeException e) {
			assertTrue(e.getMessage().contains("nope"));
		}
	}
}

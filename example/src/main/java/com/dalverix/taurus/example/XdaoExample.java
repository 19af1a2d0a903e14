/*
 * Works a data-access session against a table named PERSON on the connection configured as main.
 * It creates the table and inserts seven rows built as DataObjects keyed by column name. It then
 * reads them back three ways: a where clause, a named SQL template and a page. The table must
 * exist before any insert, and the CREATE statement expects a database where PERSON is not yet
 * defined.
 */
package com.dalverix.taurus.example;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.taurus.xdao.DataPage;
import com.dalverix.taurus.xdao.SqlPredicate;
import com.dalverix.taurus.xdao.SqlWhere;
import com.dalverix.taurus.xdao.TemplateResult;
import com.dalverix.taurus.xdao.XdaoFactory;
import com.dalverix.taurus.xdao.XdaoSession;

/**
 * Creates a table in an in-memory H2 database set up by conf/xdao.xml, fills it, selects from it
 * through a session and an SQL template, and shows its second page.
 */
public class XdaoExample {

	public static void main(String[] args) throws Exception {
		// main picks the connection and PERSON the table that insert, select and getDataPage work
		// on.
		XdaoSession session = XdaoFactory.getInstance().getXdaoSession("main", "PERSON");
		session.executeUpdate("CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR(20), AGE INT)", null);

		String[] names = { "Alice", "Bob", "Carol", "Dave", "Erin", "Frank", "Grace" };
		for (int i = 0; i < names.length; i++) {
			DataObject person = new DataObject();
			person.setValue("ID", new Integer(i + 1));
			person.setValue("NAME", names[i]);
			// Row i gets age 20 + 5i, so Alice is 20 and Grace 50; the AGE >= 35 query below
			// returns Dave (35), Erin (40), Frank (45) and Grace (50).
			person.setValue("AGE", new Integer(20 + i * 5));
			session.insert(person);
		}
		System.out.println("Inserted " + names.length + " rows");

		SqlWhere where = new SqlWhere().add(new SqlPredicate("AGE", ">=", new Integer(35)));
		System.out.println("AGE >= 35: " + session.select(where));

		DataObject age = new DataObject();
		age.setValue("AGE", new Integer(40));
		// The template olderThan and its result named people are defined in the configuration for
		// main; this DataObject supplies AGE as its parameter.
		TemplateResult result = XdaoFactory.getInstance().getXdaoTemplate("main").executeQuery("olderThan", age);
		System.out.println("Template olderThan 40: " + result.getResult("people"));

		// A null where clause puts every row in the page, and next() moves on from the starting
		// page before the counts and rows are printed.
		DataPage page = session.getDataPage((SqlWhere) null);
		page.next();
		System.out.println("Page " + page.getCurrentPage() + " of " + page.getTotalPages() + " (" + page.getTotalRows()
				+ " rows): " + page.getDataList());
	}
}

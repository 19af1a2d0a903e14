/*
 * Registers two Derby procedures backed by static methods of this class, then checks that each
 * call path of the session returns the OUT and INOUT values in parameter order.
 */
package com.dalverix.taurus.xdao;

import static org.junit.Assert.assertEquals;

import com.dalverix.taurus.xdao.sp.ProcedureParameter;

import java.sql.Types;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoredProcedureTest {
	private static XdaoSession s;

	/** B = A * 2, C = C + A. */
	public static void addp(int a, int[] b, int[] c) {
		// Derby passes each OUT and INOUT parameter as a one-element array, so results go to index
		// 0.
		b[0] = a * 2;
		c[0] = c[0] + a;
	}

	/** B = A * 2, C = A + 1. */
	public static void split(int a, int[] b, int[] c) {
		b[0] = a * 2;
		c[0] = a + 1;
	}

	@BeforeClass
	public static void createProcedures() throws Exception {
		String java = " PARAMETER STYLE JAVA NO SQL LANGUAGE JAVA EXTERNAL NAME 'com.dalverix.taurus.xdao.StoredProcedureTest.";
		s = Db.session("derby", null, "CREATE PROCEDURE ADDP(IN A INT, OUT B INT, INOUT C INT)" + java + "addp'",
				"CREATE PROCEDURE SPLIT(IN A INT, OUT B INT, OUT C INT)" + java + "split'");
	}

	/**
	 * IN A = 5, OUT B of type INTEGER, INOUT C starting at 1, in ADDP's parameter order.
	 */
	private static ProcedureParameter param() {
		ProcedureParameter p = new ProcedureParameter();
		p.addInParameter(5);
		p.addOutType(Types.INTEGER);
		p.addInOutParameter(Types.INTEGER, 1);
		return p;
	}

	@Test
	public void callsReturnTheOutValuesInOrder() throws Exception {
		// ADDP gives B = 5 * 2 = 10 and C = 1 + 5 = 6; callPLSql takes a JDBC call escape instead
		// of a name; SPLIT with A = 3 gives 6 and 4.
		assertEquals("[10, 6]", Arrays.toString(s.call("ADDP", param())));
		assertEquals("[10, 6]", Arrays.toString(s.callPLSql("{call ADDP(?, ?, ?)}", param())));
		assertEquals("[6, 4]", Arrays.toString(s.call("SPLIT", new Object[] { 3 }, new int[] { Types.INTEGER, Types.INTEGER })));
	}
}

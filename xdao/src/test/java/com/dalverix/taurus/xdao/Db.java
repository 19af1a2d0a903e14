package com.dalverix.taurus.xdao;

import com.dalverix.commons.collection.DataList;
import com.dalverix.commons.collection.DataObject;

/**
 * The tests' factory over xdao_test.xml, and a session with its table made anew.
 */
class Db {
	static final XdaoFactory FACTORY = new XdaoFactory(new XdaoConfig("/xdao_test.xml"));

	static XdaoSession session(String connectionId, String table, String... ddl) throws XdaoException {
		XdaoSession s = FACTORY.getXdaoSession(connectionId, table);
		for (String sql : ddl) {
			s.executeUpdate(sql, null);
		}
		return s;
	}

	static DataObject row(Object... keysAndValues) {
		DataObject o = new DataObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.setValue((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	/** The values of one column, joined by commas. */
	static String column(DataList list, String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			sb.append(i > 0 ? "," : "").append(list.get(i).getValue(name));
		}
		return sb.toString();
	}
}

/*
 * Holds a result column's name and type name; the name can be replaced later, the type cannot.
 */
package com.dalverix.taurus.xdao.util;

/**
 * 欄位資訊：欄位名稱及資料型態名稱。
 */
public class ColumnInfo {
	private String name = null;
	private String type = null;

	public ColumnInfo(String name, String typeName) {
		this.name = name;
		this.type = typeName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}

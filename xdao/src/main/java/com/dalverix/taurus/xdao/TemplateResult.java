/*
 * Holds the results of several statements run together, each either a row list or an affected-row
 * count. add keeps every result in call order in a list and, when the statement id is non-empty,
 * also by id in a map, where a repeated id keeps only the last result. Accessors read by id, by
 * position or across all results, and convert by type: a result of the wrong kind gives null or 0
 * rather than an error.
 */
package com.dalverix.taurus.xdao;

import com.dalverix.commons.collection.DataList;
import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemplateResult implements Serializable {
	
	private static final long serialVersionUID = 656408439675683812L;
	private Map resultMap; //<String statementId, Object result>
	private List resultList; //<Object result>
	
	public TemplateResult(int capability) {
		// capability sets only the initial capacity of both collections.
		resultMap = new LinkedHashMap(capability);
		resultList = new ArrayList(capability);
	}
	
	public DataList getResult(String statementId) {
		return this.toDataList(resultMap.get(statementId));
	}
	
	public DataList getResult(int index) {
		// An index outside the list throws IndexOutOfBoundsException from ArrayList.
		return this.toDataList(resultList.get(index));
	}
	
	public DataList getResult() {
		// Concatenates the rows of every list result in order, skipping counts.
		DataList list = new DataList();
		DataList dl;
		int size = resultList.size();
		for (int i = 0; i < size; i++) {
			dl = this.toDataList(resultList.get(i));
			if (dl != null) {
				list.addAll(dl);
			}
		}
		return list;
	}

	public int getAffectedNum(String statementId) {
		return this.toInt(resultMap.get(statementId));
	}
	
	public int getAffectedNum(int index) {
		return this.toInt(resultList.get(index));
	}
	
	public int getAffectedNum() {
		// Sums the Integer results; list results add 0.
		int num = 0;
		int size = resultList.size();
		for (int i = 0; i < size; i++) {
			num += this.toInt(resultList.get(i));
		}
		return num;
	}
	
	public DataObject getDataObject(String statementId) {
		return this.toDataObject(resultMap.get(statementId));
	}
	
	public DataObject getDataObject(int index) {
		return this.toDataObject(resultList.get(index));
	}
	
	public DataObject getDataObject() {
		// Uses only the first result: its first row if it is a list, and null when there are no
		// results or the list is empty.
		if (resultList.size() > 0) {
			return this.toDataObject(resultList.get(0));
		}
		return null;
	}
	
	public int size() {
		// Counts every added result, including those without an id, so it can exceed the size of
		// keySet.
		return resultList.size();
	}
	
	public Set keySet() {
		return resultMap.keySet();
	}
	
	@Override
	public String toString() {
		return resultList.toString();
	}
	
	private DataList toDataList(Object obj) {
		if (obj instanceof DataList) {
			return (DataList) obj;
		}
		return null;
	}
	
	private int toInt(Object obj) {
		if (obj instanceof Integer) {
			return ((Integer) obj).intValue();
		}
		return 0;
	}
	
	private DataObject toDataObject(Object obj) {
		if (obj instanceof DataList) {
			DataList list = (DataList) obj;
			if (list.size() > 0) {
				return list.get(0);
			}
		} else if (obj instanceof DataObject) {
			return (DataObject) obj;
		}
		return null;
	}
	
	protected void add(String statementId, Object result) {
		if (!StringUtil.isEmpty(statementId)) {
			resultMap.put(statementId, result);
		}
		resultList.add(result);
	}
}

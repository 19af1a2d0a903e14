package com.dalverix.taurus.xdao.sp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: 用以修饰不确定长度的预存程序参数.</p>
 */

public class ProcedureParameter implements Serializable {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -602924685020724718L;

	/** The params. */
	private List params = new ArrayList();

	/**
	 * Adds the in parameter.
	 * @param value the value
	 */
	public void addInParameter(Object value) {
		// Insertion order is the placeholder order in the generated call, so in, out and in-out
		// parameters must be added in procedure order.
		params.add(value);
	}

	/**
	 * Adds the out type.
	 * @param type the type
	 */
	public void addOutType(int type) {
		// Names are 1-based positions counting every parameter already added. After two in
		// parameters, the next out type is named "3".
		addOutType(new OutType(Integer.toString(params.size() + 1), type));
	}

	/**
	 * Adds the in out parameter.
	 * @param type the type
	 * @param value the value
	 */
	public void addInOutParameter(int type, Object value) {
		// Same 1-based naming as addOutType: the value becomes the position of this parameter.
		addInOutParameter(new InOutParameter(Integer.toString(params.size() + 1), type, value));
	}

	/**
	 * Adds the out type.
	 * @param type the type
	 */
	public void addOutType(OutType type) {
		// An OutType added directly keeps its own name. Its binding position is still its list
		// index plus one.
		params.add(type);
	}

	/**
	 * Adds the in out parameter.
	 * @param inOutParam the inOutParam
	 */
	public void addInOutParameter(InOutParameter inOutParam) {
		params.add(inOutParam);
	}

	/**
	 * Gets the object..
	 * @param index the index
	 * @return the object
	 */
	public Object get(int index) {
		return params.get(index);
	}

	/**
	 * Size.
	 * @return the int
	 */
	public int size() {
		return params.size();
	}

	/**
	 * to Array
	 * @return an array containing all the elements in this list in proper sequence(from first to last element).
	 */
	public Object[] toArray() {
		return params.toArray();
	}
}

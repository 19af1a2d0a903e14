package com.dalverix.taurus.xdao.sp;

/**
 * <p>Description: 预存程序的输入输出参数, 带有输入值.</p>
 */

public class InOutParameter extends OutType {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 5546871239019213326L;

	/** The value. */
	private Object value = null;

	/**
	 * Instantiates a new in out parameter.
	 * @param name the name
	 * @param sqlType the sqlType
	 */
	public InOutParameter(String name, int sqlType) {
		super(name, sqlType);
	}

	/**
	 * Instantiates a new in out parameter.
	 * @param name the name
	 * @param sqlType the sqlType
	 * @param value the value
	 */
	public InOutParameter(String name, int sqlType, Object value) {
		super(name, sqlType);
		this.value = value;
	}

	/**
	 * Gets the value.
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Sets the value.
	 * @param value the value
	 */
	public void setValue(Object value) {
		this.value = value;
	}
}

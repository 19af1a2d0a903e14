/*
 * Holds a named, ordered set of stored-procedure parameter descriptors whose JDBC type codes are
 * resolved by reflection. add turns a type name such as "VARCHAR" or a qualified "pkg.Class.FIELD"
 * into the value of a public field, then stores either an InOutParameter or an OutType under the
 * parameter name. get, contains, size and getParameterName read back what add recorded. The map
 * holds the descriptors by name, and the list holds the names in the order add was called.
 */
package com.dalverix.taurus.xdao.tpl;

import com.dalverix.commons.lang.ClassUtil;
import com.dalverix.commons.lang.StringUtil;
import com.dalverix.taurus.xdao.sp.InOutParameter;
import com.dalverix.taurus.xdao.sp.OutType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*******************************************************************************
 * 
 * <code>OutParameter</code> to deal with the Stored Procedure parameters.
 * 
 ******************************************************************************/
public class OutParameter extends Template
{
	private static final long serialVersionUID = -2871419636609359332L;

	/**
	 * Maps each name to its descriptor; a LinkedHashMap, so toString lists the entries in the
	 * order they were first inserted.
	 */
	private Map parameter = new LinkedHashMap();
	/**
	 * A repeated name is appended here again, while its map entry is only replaced, so this list
	 * can hold more entries than the map.
	 */
	private List paramName = new ArrayList();

	/***************************************************************************
	 * OutParameter
	 **************************************************************************/
	public OutParameter(String id)
	{
		this.id = id;
	}

	/***************************************************************************
	 * Whether the parameter name exists.
	 **************************************************************************/
	public boolean contains(String name)
	{
		return parameter.containsKey(name);
	}

	/***************************************************************************
	 * Get the parameter size.
	 **************************************************************************/
	public int size()
	{
		// Counts the name list, not the map, so adding the same name twice counts twice.
		return paramName.size();
	}

	/***************************************************************************
	 * Add a parameter.
	 * 
	 * @param name Parameter name
	 * @param fullType ex: java.sql.Types.VARCHAR
	 * @param in Whether to use InOutParameter instead of OutType
	 **************************************************************************/
	public void add(String name, String fullType, boolean in)
	{
		// The name is checked before any type lookup; a name that StringUtil.isEmpty rejects never
		// reaches either collection.
		if (StringUtil.isEmpty(name))
			throw new XdaoTemplateException("parameter must has a name to add " + fullType + " type to out-parameter '" + id + "'");

		// Starts as the full text, so if the lookup fails before the split, the error message
		// shows the whole input.
		String type = fullType;

		try
		{
			int index;
			Class cls = null;

			// Example: "java.sql.Types.VARCHAR" splits at its last dot into the class
			// "java.sql.Types" and the field "VARCHAR"; a bare "VARCHAR" has no dot and is looked
			// up on java.sql.Types.
			index = fullType.lastIndexOf(".");

			if (index != -1)
			{
				cls = ClassUtil.getClass(fullType.substring(0, index));
				type = fullType.substring(index + 1);
			}
			else
				cls = ClassUtil.getClass(java.sql.Types.class.getName());

			// Get the field
			java.lang.reflect.Field f = cls.getField(type);
			// Reading a static field ignores the object argument; the field must be public for
			// getField and must hold an int-compatible value, otherwise the exception goes to the
			// catch.
			int intType = f.getInt(cls);

			// The in flag picks InOutParameter over plain OutType; both carry the name and the
			// resolved type code.
			if (in)
				parameter.put(name, new InOutParameter(name, intType));
			else
				parameter.put(name, new OutType(name, intType));

			// The name is recorded only after resolution succeeds, so a failed add leaves both
			// collections unchanged.
			paramName.add(name);
		}
		catch (Exception e)
		{
			// Every exception from the lookup, such as an unknown class, a missing field or an
			// incompatible field, is printed and then reported as the type not being found.
			e.printStackTrace();
			throw new XdaoTemplateException("The type " + type + " of out parameter '" + id + "' was not found!");
		}
	}

	/***************************************************************************
	 * Get the OutType.
	 **************************************************************************/
	public OutType get(String name)
	{
		// An undefined name raises XdaoTemplateException instead of returning null.
		OutType param = (OutType)parameter.get(name);
		if (param == null)
			throw new XdaoTemplateException("No OutParameter '" + name + "' was defined!");

		return param;
	}

	/***************************************************************************
	 * Get all OutType's names.
	 **************************************************************************/
	public List getParameterName()
	{
		// Returns the list object itself, so a caller who changes it changes this parameter set.
		return paramName;
	}


	/***************************************************************************
	 * Get the OutType now.
	 **************************************************************************/
	public String toString()
	{
		return parameter.toString();
	}
}

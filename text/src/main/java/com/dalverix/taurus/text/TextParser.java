package com.dalverix.taurus.text;

import com.dalverix.commons.collection.ArrayUtil;
import com.dalverix.commons.collection.DataList;
import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.StringUtil;

import java.util.Map;
import java.util.Properties;

/**
 * <code>TextParser</code>
 *
 * @see	com.dalverix.taurus.text.TextProcessor
 */

public class TextParser extends TextProcessor {
	/**
	 * The unit of length of TextElement is byte.
	 *
	 */
	public static final String UNIT_BYTE = "byte";

	/**
	 * The unit of length of TextElement is char.
	 *
	 */
	public static final String UNIT_CHAR = "char";

	/**
	 * Mode flags for element lengths. Byte mode counts bytes of the text encoded with the platform
	 * default charset, and char mode counts Java chars.
	 */
	private static final int _BYTE_MODE = 1;
	private static final int _CHAR_MODE = 2;
	private TextReader reader;
	private TextElement[] textElements;
	private boolean formatValue = false;
	private boolean trimValue = true;
	/**
	 * Byte mode is the default, so element lengths count encoded bytes unless init or
	 * setLengthUnit chooses char.
	 */
	private int unitMode = _BYTE_MODE;

	/**
	 * Default Constructor
	 * 
	 */
	public TextParser() {
	}

	/**
	 * Constructor
	 * 
	 * @param	reader		The TaurusReader
	 */
	public TextParser(TextReader reader) {
		this.reader = reader;
	}

	/**
	 * Constructor
	 * 
	 * @param	reader		The TaurusReader
	 * @param	textElements	Each TextElement is related to a definition in
	 *				the text.
	 */
	public TextParser(TextReader reader, TextElement[] textElements) {
		this.reader = reader;
		this.textElements = textElements;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalverix.taurus.text.TextProcessor#init(java.util.Properties)
	 */
	public void init(Properties prop) {
		if (prop != null) {
			// Only the exact string "true" turns an option on, and "false" turns trim-value, which
			// starts on, off. Any other value leaves the current setting as it is.
			if ("true".equals(prop.getProperty("format-value"))) {
				this.formatValue = true;
			}

			if ("true".equals(prop.getProperty("trim-value"))) {
				this.trimValue = true;
			} else if ("false".equals(prop.getProperty("trim-value"))) {
				this.trimValue = false;
			}

			String s = prop.getProperty("length-unit");

			// A missing or empty length-unit keeps the current mode. An unknown value throws from
			// setLengthUnit.
			if (!StringUtil.isEmpty(s))
				setLengthUnit(s);
		}
	}

	/**
	 * Parse text.
	 * 
	 * @param	textStr		The text string.
	 * @param	textElements	Each TextElement is related to a definition in
	 *				the template.
	 * @param	store		Used for storing the data.
	 * @see		TextElement
	 * @return	The position which has been parsed, -1 is failed
	 */
	public int parse(String textStr, TextElement[] textElements, DataObject store) {
		// Returns -1 for empty input. The Map-based parse relies on this to stop at the end of the
		// text.
		if (ArrayUtil.isEmpty(textElements) || StringUtil.isEmpty(textStr))
			return -1;

		int pos = 0;
		int fullLength = 0;
		byte[] src = null;

		if (this.unitMode == _BYTE_MODE) {
			// Fields are cut from the encoded bytes, so a character that encodes to 2 bytes uses 2
			// units of an element's length.
			src = textStr.getBytes();
			fullLength = src.length;
		} else
			fullLength = textStr.length();

		for (int i = 0; i < textElements.length; i++) {
			int elementLen = 0;
			String value = null;
			String id = textElements[i].getId();
			elementLen = textElements[i].getLength();

			// Parsing stops at the first element that does not fit, and fields already stored are
			// kept. For example, elements of 3 and 5 on a 6-unit line store the first field and
			// return 3.
			if (fullLength - pos < elementLen)
				break;

			if (this.unitMode == _BYTE_MODE)
				value = new String(src, pos, elementLen);
			else
				value = textStr.substring(pos, pos + elementLen);

			if (this.trimValue)
				value = value.trim();

			if (this.formatValue)
				value = textElements[i].format(value);

			// pos moves by the raw element length, not the trimmed length, so trimming never
			// shifts later fields.
			pos += elementLen;

			// An element without an id still consumes its length, so it skips that part of the
			// text.
			if ((!StringUtil.isEmpty(id)) && (store != null))
				store.setValue(id, value);
		}

		return pos;
	}

	/**
	 * Parse text and return a DataObject.
	 * 
	 * @param	textStr		The process data.
	 * @param	textElements	Each TextElement is related to a definition in
	 *				the template.
	 * @see		TextElement
	 * @param	separator	The separator of TextElement
	 * @return	a DataObject which contains processed information.
	 */
	public DataObject parse(String textStr, TextElement[] textElements, String separator) {
		DataObject store = new DataObject();

		if (StringUtil.isEmpty(textStr) || StringUtil.isEmpty(separator))
			return store;

		int end = 0;
		int separatorLen = separator.length();
		int start = 0;

		// Each element takes the text up to the next separator, and the last field runs to the end
		// of the line, so "a,b" with "," stores both elements.
		for (int i = 0; i < textElements.length; i++) {
			if (start > textStr.length())
				break;

			end = textStr.indexOf(separator, start);

			if (end == -1)
				end = textStr.length();

			String id = textElements[i].getId();

			if (!StringUtil.isEmpty(id)) {
				String value = textStr.substring(start, end);

				if (this.trimValue)
					value = value.trim();

				if (this.formatValue)
					value = textElements[i].format(value);

				store.setValue(id, value);
			}

			// start moves past the whole separator, including for elements without an id, so those
			// skip a field.
			start = end + separatorLen;
		}

		return store;
	}

	/**
	 * Parse text and return a DataObject.
	 * 
	 * @param	textStr		The process data.
	 * @param	textElements	Each TextElement which related to the definition
	 *				in the template.
	 * @see		TextElement
	 * @return	a DataObject which contains processed information.
	 */
	public DataObject parse(String textStr, TextElement[] textElements) {
		DataObject store = new DataObject();
		// The returned position is dropped, so a failed or partial parse still gives a DataObject,
		// possibly an empty one.
		parse(textStr, textElements, store);
		return store;
	}

	/**
	 * Parse text. If you use this method, a TextParser supports a list of TextElements, and the 
	 * List contains only one related TextElement in the Map. Map's key can be anything which 
	 * indicates an unique identity of textStr
	 * 
	 * @param	textStr		The process data.
	 * @param	textElements	Each TextElement is related to a definition in
	 *				the template.
	 * @see		TextElement
	 * @return	a List which contains stored information.
	 */
	public DataList parse(String textStr, Map textElements) {
		DataList store = new DataList();

		if (StringUtil.isEmpty(textStr) || (textElements == null)
				|| textElements.isEmpty())
			return store;

		// The text is encoded once so that byte positions stay in one coordinate system across all
		// records.
		byte[] src = unitMode == _BYTE_MODE ? textStr.getBytes() : null;

		int pos = 0;
		int len = 0;
		String remainedStr = textStr;
		// Keys are tried in the map's iteration order, and the first key that the remaining text
		// starts with wins.
		Object[] key = textElements.keySet().toArray();
		DataObject o = null;

		while (true) {
			int index = 0;
			o = null;

			if ((remainedStr == null) && !remainedStr.equals(""))
				break;

			for (int i = 0; i < key.length; i++) {
				if (remainedStr.startsWith(key[i].toString())) {
					TextElement[] element = (TextElement[]) textElements.get(key[i]);
					o = new DataObject();
					len = parse(remainedStr, element, o);
					break;
				}

				index++;
			}

			// Stops when no key prefixes the remaining text, when parse returns -1 because nothing
			// is left, or when a record's first field does not fit and nothing was consumed.
			if ((index == key.length) || (len <= 0))
				break;

			pos += len;
			store.add(o);

			// The remainder is rebuilt from the original bytes or chars at pos, not from the
			// previous remainder.
			if (this.unitMode == _BYTE_MODE)
				remainedStr = new String(src, pos, src.length - pos);
			else
				remainedStr = textStr.substring(pos);

			len = 0;
		}

		return store;
	}

	/**
	 * Parser the next line. The TextElements are the common TextElements which
	 * has been set in <code>setTextElements()</code> or constructors.
	 * 
	 * @throws TextException
	 * @see TextElement
	 * @return The next line's DataObject.
	 */
	public DataObject parseNext() throws TextException {
		return parseNext(this.textElements);
	}

	/**
	 * Parser the next line.
	 * 
	 * @param textElements The TextElements which just is used in this method.
	 * @throws TextException
	 * @see TextElement
	 * @return The next line's DataObject.
	 */
	public DataObject parseNext(TextElement[] textElements) throws TextException {
		if (this.reader == null)
			throw new TextRuntimeException("No reader is found!");

		String nextLine = this.reader.nextLine();

		// Returns null at end of input, which is distinct from an empty DataObject.
		return nextLine == null ? null : parse(nextLine, textElements);
	}

	/**
	 * Parser the next line. This method is just like <code>parse(String textStr, Map textElements)</code>
	 * 
	 * @param textElements DataObject's Map's key can be anything which is means 
	 *					   the unique identity of textStr. The Map's value is the
	 *                     TextElements array.
	 * @see TextElement
	 * @throws TextException
	 * @return The next line's DataList.
	 */
	public DataList parseNext(Map textElements) throws TextException {
		if (this.reader == null)
			throw new TextRuntimeException("TextReader is null! Please set a TextReader to TextParser!");

		String nextLine = this.reader.nextLine();

		return nextLine == null ? null : parse(nextLine, textElements);
	}

	/**
	 * Parse everything.
	 * 
	 * @throws TextException
	 * @return All data.
	 */
	public DataList parse() throws TextException {
		if (this.reader == null)
			throw new TextRuntimeException("TextReader is null! Please set a TextReader to TextParser!");

		DataList store = new DataList();

		// nextLine advances the reader and currentLine returns that same line. Lines that give -1
		// are dropped, but partial parses are kept.
		while (this.reader.nextLine() != null) {
			DataObject o = new DataObject();
			int i = parse(this.reader.currentLine(), this.textElements, o);

			if (i == -1)
				continue;

			store.add(o);
		}

		return store;
	}

	/**
	 * Set whether using the format.
	 * 
	 * @param format
	 */
	public void setFormatValue(boolean format) {
		this.formatValue = format;
	}

	/**
	 * Return this TextParser is using the format or not.
	 *  
	 * @return
	 */
	public boolean isFormatValue() {
		return this.formatValue;
	}

	/**
	 * Set whether trimming the parsed value.
	 * 
	 * @param trim
	 */
	public void setTrimValue(boolean trim) {
		this.trimValue = trim;
	}

	/**
	 * Return this TextParser is trimming the parsed value.
	 * 
	 * @return
	 */
	public boolean isTrimValue() {
		return this.trimValue;
	}

	/**
	 * Return the TextElements used in this TextParser.
	 * 
	 * @return
	 */
	public TextElement[] getTextElements() {
		return this.textElements;
	}

	/**
	 * Set the TextElements.
	 * 
	 * @param textElements
	 */
	public void setTextElements(TextElement[] textElements) {
		this.textElements = textElements;
	}

	/**
	 * Return the TextReader used in this TextParser.
	 * @return
	 */
	public TextReader getReader() {
		return this.reader;
	}

	/**
	 * Set the TextReader used in this TextParser.
	 * @param reader
	 */
	public void setReader(TextReader reader) {
		this.reader = reader;
	}

	/**
	 * Set the unit of length of TextElements is byte or char.
	 * 
	 * @param	unit	you can use UNIT_BYTE or UNIT_CHAR
	 */
	public void setLengthUnit(String unit) {
		// The comparison ignores case. Any other value throws and leaves the mode unchanged.
		if (UNIT_CHAR.equalsIgnoreCase(unit))
			this.unitMode = _CHAR_MODE;
		else if (UNIT_BYTE.equalsIgnoreCase(unit))
			this.unitMode = _BYTE_MODE;
		else
			throw new TextRuntimeException("unit must is one of UNIT_CHAR or UNIT_BYTE!");
	}

	/**
	 * Return the unit of length of TextElements, UNIT_BYTE or UNIT_CHAR.
	 */
	public String getLengthUnit() {
		return this.unitMode == _BYTE_MODE ? UNIT_BYTE : UNIT_CHAR;
	}
}

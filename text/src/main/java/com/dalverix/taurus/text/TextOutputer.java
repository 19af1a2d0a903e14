package com.dalverix.taurus.text;

import com.dalverix.commons.collection.DataList;
import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.StringUtil;

import java.util.Properties;

/**
 * <p>TextOutputer provides some methods to output text file from DataList/DataObject.
 * </p>
 * <p>Using TextWriter to write data.
 * <pre>
 * TextWriter writer = TextFactory.getInstance().getWriter(file);
 * TextOutputer output = new TextOutputer(writer);
 * ...
 * output.output(list, out_data_desc);
 * </pre>
 * </p>
 */
public class TextOutputer extends TextProcessor {

  public static final String UNIT_BYTE = "byte";
  public static final String UNIT_CHAR = "char";

  /**
   * Internal codes for the length unit; getLengthUnit maps them back to UNIT_BYTE or UNIT_CHAR.
   */
  private static final int _BYTE_MODE = 1;
  private static final int _CHAR_MODE = 2;

  private TextWriter writer;
  private TextElement[] textElements;
  /**
   * The defaults are a comma separator and byte length units.
   */
  private String separator = ",";
  private int unitMode = _BYTE_MODE;

  /**
   * Constructor
   */
  public TextOutputer() {
  }

  /**
   * Constructor
   *
   * @param writer set a writer to TextOutput
   */
  public TextOutputer(TextWriter writer) {
    this.writer = writer;
  }

  /**
   * Constructor
   *
   * @param writer set a writer to TextOutput
   * @param elements set TextElement of DataDesc to TextOutput
   */
  public TextOutputer(TextWriter writer, TextElement[] elements) {
    this.writer = writer;
    this.textElements = elements;
  }

  /**
   * Get the TextWriter bind in TextOutput
   *
   * @return TextWriter
   */
  public TextWriter getWriter() {
    return this.writer;
  }

  /**
   * Init TextOutputer properties like separator and length unit
   *
   * @param prop properties
   */
  public void init(Properties prop) {
    // prop must not be null. A missing separator keeps the current one, but an empty one is
    // accepted and joins fields with nothing.
    String s = prop.getProperty("separator");
    if (s != null) {
      separator = s;
    }
    // An empty length-unit is ignored. Any value other than byte or char throws.
    s = prop.getProperty("length-unit");
    if (!StringUtil.isEmpty(s)) {
      this.setLengthUnit(s);
    }
  }

  /**
   * Format a string line from data object and data description.
   *
   * @param obj data object
   * @param elements text elements with data description
   *
   * @return a string line
   */
  public String format(DataObject obj, TextElement[] elements) {
    // Empty or null elements give an empty line. A null element adds nothing. A null obj makes
    // every value null.
    if (elements == null || elements.length == 0) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < elements.length; i++) {
      String value = "";
      if (elements[i] != null) {
        if (obj == null) {
          value = null;
        } else {
          value = obj.getString(elements[i].getId());
        }
        // in char mode, truncate or pad by character count
        if (unitMode != _BYTE_MODE && value != null && elements[i].getLength() > -1) {
          // Null values and elements without a length skip this branch and go to element.format
          // even in char mode.
          int elementLen = elements[i].getLength();
          int strLen = value.length();
          // A value as long as the field is kept whole, and a longer one is cut: length 3 and
          // "abcdef" give "abc".
          if (elementLen <= strLen) {
            sb.append(value.substring(0, elementLen));
          } else {
            // An empty padding falls back to a single space. Any align other than "left",
            // including null, puts the padding before the value.
            String padding = elements[i].getPadding();
            if (StringUtil.isEmpty(padding)) {
              padding = " ";
            }
            String padStr = StringUtil.fillStr(padding, elementLen - strLen);
            if (TextElement.ALIGN_LEFT.equals(elements[i].getAlign())) {
              sb.append(value).append(padStr);
            } else {
              sb.append(padStr).append(value);
            }
          }
        } else {
          sb.append(elements[i].format(value));
        }
      }
    }
    return sb.toString();
  }

  /**
   * Get the default length unit
   *
   * @return  the length unit, UNIT_BYTE or UNIT_CHAR
   */
  public String getLengthUnit() {
    return unitMode == _BYTE_MODE ? UNIT_BYTE : UNIT_CHAR;
  }

  /**
   * Get the default separator
   *
   * @return  separator
   */
  public String getSeparator() {
    return separator;
  }

  /**
   * Get text elements
   *
   * @return  text elements
   */
  public TextElement[] getTextElements() {
    return textElements;
  }

  /**
   * Merge data to string depends on separator.
   * @param obj DataObject
   * @param elements TextElement[]
   * @return string line
   */
  public String merge(DataObject obj, TextElement[] elements) {
    return merge(obj, elements, separator);
  }

  /**
   * Merge data to string depends on separator.
   *
   * @param obj DataObject
   * @param elements TextElement[]
   * @param separator String
   * @return string line
   */
  public String merge(DataObject obj, TextElement[] elements, String separator) {
    // A null obj gives null, not an empty string.
    if (obj == null) {
      return null;
    }
    if (elements == null || elements.length == 0) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    if (elements.length > 0) {
      Object value = null;
      // The first field is written without a separator, so n elements give n-1 separators. A null
      // element still keeps its slot: a, null, c with "," gives "a,,c".
      if (elements[0] != null) {
        value = obj.getValue(elements[0].getId());
        if (value != null) {
          sb.append(value);
        } else if (!StringUtil.isEmpty(elements[0].getDefaultValue())) {
          sb.append(elements[0].getDefaultValue());
        }
      }
    }
    for (int i = 1; i < elements.length; i++) {
      sb.append(separator);
      Object value = null;
      if (elements[i] != null) {
        value = obj.getValue(elements[i].getId());
        if (value != null) {
          sb.append(value);
        } else if (!StringUtil.isEmpty(elements[i].getDefaultValue())) {
          sb.append(elements[i].getDefaultValue());
        }
      }
    }
    return sb.toString();
  }

  /**
   * Output fixed length file format from list, elements
   *
   * @param list DataList
   * @param elements TextElement[]
   *
   * @exception TextException a generic TextException
   */
  public void output(DataList list, TextElement[] elements) throws TextException {
    // The writer is checked before list is read; a null list throws NullPointerException. These
    // methods use the elements argument, never the stored textElements.
    if (writer == null) {
      throw new TextRuntimeException("TextWriter is null! Please set a TextWriter to TextOutput!");
    }
    for (int i = 0; i < list.size(); i++) {
      DataObject obj = list.get(i);
      writer.writeLine(this.format(obj, elements));
    }
  }

  /**
   * Output fixed length file format from obj, elements
   *
   * @param obj DataObject
   * @param elements TextElement[]
   *
   * @return text line
   * 
   * @throws TextException a generic TextException
   */
  public String output(DataObject obj, TextElement[] elements) throws TextException {
    if (writer == null) {
      throw new TextRuntimeException("TextWriter is null! Please set a TextWriter to TextOutput!");
    }
    // The returned line is the same string that was written.
    String line = this.format(obj, elements);
    writer.writeLine(line);
    return line;
  }

  /**
   * Output to a file via default separator from list, elements.
   *
   * @param list DataList
   * @param elements TextElement[]
   *
   * @exception TextException a generic TextException
   */
  public void outputMerge(DataList list, TextElement[] elements) throws TextException {
    outputMerge(list, elements, separator);
  }

  /**
   * Output to a file via special separator from list, elements
   *
   * @param list DataList
   * @param elements TextElement[]
   * @param separator String
   *
   * @exception TextException a generic TextException
   */
  public void outputMerge(DataList list, TextElement[] elements, String separator) throws
      TextException {
    if (writer == null) {
      throw new TextRuntimeException("TextWriter is null! Please set a TextWriter to TextOutput!");
    }
    for (int i = 0; i < list.size(); i++) {
      DataObject obj = list.get(i);
      writer.writeLine(merge(obj, elements, separator));
    }
  }

  /**
   * Output to a file via default separator from obj, elements
   *
   * @param obj a DataObject want to merge to line
   * @param elements TextElement[]
   *
   * @return text line
   *
   * @throws TextException a generic TextException
   */
  public String outputMerge(DataObject obj, TextElement[] elements) throws TextException {
    return outputMerge(obj, elements, separator);
  }

  /**
   * Output to a file via special separator from obj, elements
   *
   * @param obj a DataObject want to merge to line
   * @param elements TextElement[]
   * @param separator String
   *
   * @return text line
   *
   * @throws TextException a generic TextException
   */
  public String outputMerge(DataObject obj, TextElement[] elements, String separator) throws
      TextException {
    if (writer == null) {
      throw new TextRuntimeException("TextWriter is null! Please set a TextWriter to TextOutput!");
    }
    String line = merge(obj, elements, separator);
    writer.writeLine(line);
    return line;
  }

  /**
   * Set the length unit
   *
   * @param unit String, UNIT_CHAR or UNIT_BYTE
   *
   * @exception TextRuntimeException if unit is neither UNIT_CHAR nor UNIT_BYTE
   */
  public void setLengthUnit(String unit) {
    // Matching ignores case, so "CHAR" is accepted. An unknown unit throws and leaves the mode
    // unchanged.
    if (UNIT_CHAR.equalsIgnoreCase(unit)) {
      unitMode = _CHAR_MODE;
    } else if (UNIT_BYTE.equalsIgnoreCase(unit)) {
      unitMode = _BYTE_MODE;
    } else {
      throw new TextRuntimeException("unit must is one of UNIT_CHAR or UNIT_BYTE!");
    }
  }

  /**
   * Set the default separator
   *
   * @param separator
   */
  public void setSeparator(String separator) {
    this.separator = separator;
  }

  /**
   * Set TextElement data
   *
   * @param textElements TextElement[]
   */
  public void setTextElements(TextElement[] textElements) {
    this.textElements = textElements;
  }

  /**
   * Set a TextWriter to TextOutputer.
   *
   * @param writer TextWriter
   */
  public void setWriter(TextWriter writer) {
    this.writer = writer;
  }
}

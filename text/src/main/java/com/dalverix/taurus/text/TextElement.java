/*
 * Describes one field of a text line and formats values for it. format puts defaultValue in place
 * of a null value. When a length is set, it passes the value with length, align and padding to
 * StringUtil.alignStr. clone copies all five fields into a new element.
 */
package com.dalverix.taurus.text;

import com.dalverix.commons.lang.StringUtil;

import java.io.Serializable;

public class TextElement
  implements Serializable, Cloneable
{
  private static final long serialVersionUID = 6316475616886999976L;
  public static final String ALIGN_LEFT = "left";
  public static final String ALIGN_RIGHT = "right";
  private String id;
  private String defaultValue = "";
  private String padding = " ";
  private String align = ALIGN_LEFT;
  /**
   * -1 means no fixed width. Any value above it, 0 included, makes format align the value.
   */
  private int length = -1;

  public TextElement()
  {
  }

  public TextElement(String id)
  {
    this.id = id;
  }

  /**
   * Every field is a String or an int, so copying the fields gives a full, independent element.
   */
  public Object clone() {
    TextElement element = new TextElement(this.id);
    element.align = this.align;
    element.length = this.length;
    element.padding = this.padding;
    element.defaultValue = this.defaultValue;

    return element;
  }

  public String format(String value) {
    if (this.length > -1) {
      if (value == null) {
        value = this.defaultValue;
      }
      return StringUtil.alignStr(value, this.length, this.align, this.padding);
    }

    // Without a fixed width a non-null value is returned unchanged, with no padding or cutting.
    if (value != null) {
      return value;
    }
    return this.defaultValue;
  }

  public String getAlign()
  {
    return this.align;
  }

  public String getDefaultValue() {
    return this.defaultValue;
  }

  public String getId() {
    return this.id;
  }

  public int getLength() {
    return this.length;
  }

  public String getPadding() {
    return this.padding;
  }

  /**
   * Matching ignores case, and the canonical constant is stored. Any other value throws and leaves
   * align unchanged.
   */
  public void setAlign(String align) {
    if (ALIGN_LEFT.equalsIgnoreCase(align))
      this.align = ALIGN_LEFT;
    else if (ALIGN_RIGHT.equalsIgnoreCase(align))
      this.align = ALIGN_RIGHT;
    else
      throw new TextRuntimeException("align parameter must be one of ALIGN_LEFT or ALIGN_RIGHT!");
  }

  public void setDefaultValue(String defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public void setPadding(String padding) {
    this.padding = padding;
  }

  /**
   * The id is null for an element built with the no-argument constructor.
   */
  public String toString() {
    return this.id;
  }
}

/*
 * Filter that tests an object's string form against up to four optional criteria: prefix, suffix,
 * exact match and substring, with a null criterion skipped. Each criterion that is set adds one
 * bit to targetValue and, when met, the same bit to checkValue. AND needs the two masks to be
 * equal, OR needs any bit set. A null object is rejected before any test.
 */
package com.dalverix.taurus.text;

import com.dalverix.commons.util.Filter;

public class TextCondition
  implements Filter
{
  public static final String LOGIC_AND = "AND";
  public static final String LOGIC_OR = "OR";
  private String logic = LOGIC_AND;

  private String startWith = null;
  private String endWith = null;

  private String equals = null;

  private String contains = null;

  public boolean accept(Object object)
  {
    if (object == null) {
      return false;
    }
    return check(object.toString());
  }

  private boolean check(String line) {
    // Bits go to the set criteria in order, not to fixed criteria. With startWith and contains
    // set, startWith takes 1 and contains takes 2, so target is 3. A line meeting only contains
    // gives check 2: rejected under AND, accepted under OR.
    byte[] bits = { 1, 2, 4, 8 };

    byte targetValue = 0;
    byte checkValue = 0;

    int index = 0;

    if (this.startWith != null) {
      targetValue += bits[index];
      if (line.startsWith(this.startWith)) {
        checkValue += bits[index];
      }
      ++index;
    }
    if (this.endWith != null) {
      targetValue += bits[index];
      if (line.endsWith(this.endWith)) {
        checkValue += bits[index];
      }
      ++index;
    }
    if (this.equals != null) {
      targetValue += bits[index];
      if (line.equals(this.equals)) {
        checkValue += bits[index];
      }
      ++index;
    }
    if (this.contains != null) {
      targetValue += bits[index];
      if (line.indexOf(this.contains) > -1) {
        checkValue += bits[index];
      }
      ++index;
    }

    // With no criterion set, both masks are 0, so AND accepts every non-null line and OR rejects
    // every one.
    if (LOGIC_AND.equals(this.logic))
    {
      if (checkValue == targetValue) {
        return true;
      }
      return false;
    }

    if (checkValue != 0) {
      return true;
    }
    return false;
  }

  public String getLogic()
  {
    return this.logic;
  }

  /**
   * Matching ignores case, but the stored value is the constant itself, which is what check
   * compares with equals. Any other input throws and leaves logic unchanged.
   */
  public void setLogic(String logic) {
    if (LOGIC_AND.equalsIgnoreCase(logic))
      this.logic = LOGIC_AND;
    else if (LOGIC_OR.equalsIgnoreCase(logic))
      this.logic = LOGIC_OR;
    else
      throw new TextRuntimeException("The logic parameter must be one of LOGIC_AND and LOGIC_OR.");
  }

  public String getStartWith()
  {
    return this.startWith;
  }

  public void setStartWith(String startWith) {
    this.startWith = startWith;
  }

  public String getEndWith() {
    return this.endWith;
  }

  public void setEndWith(String endWith) {
    this.endWith = endWith;
  }

  public String getEquals() {
    return this.equals;
  }

  public void setEquals(String equals) {
    this.equals = equals;
  }

  public String getContains() {
    return this.contains;
  }

  public void setContains(String contains) {
    this.contains = contains;
  }
}

/*
 * Splits template text into literal and placeholder segments. "${name}" becomes a VARIABLE,
 * "#{$dataobject}" a DATAOBJECT, and any other "#{name}" a TEMPLATE_VAR. Callers then walk the
 * array in order, using the type tests to pick how each segment is rendered, and toString rebuilds
 * the placeholder syntax.
 */
package com.dalverix.taurus.xdao.tpl;

import com.dalverix.commons.collection.ArrayUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TemplateSegment implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final byte STRING = 0;
  public static final byte VARIABLE = 1;
  public static final byte TEMPLATE_VAR = 2;
  public static final byte DATAOBJECT = 3;

  private byte type = STRING;
  private String str = null;

  public TemplateSegment(String str, byte type) {
    this.str = str;
    this.type = type;
  }
  
  /**
   * Scans once, with idx marking where the pending literal text starts. For "a ${x} #{y}" the
   * result is STRING "a ", VARIABLE "x", STRING " ", TEMPLATE_VAR "y". Text with no markers gives
   * a single STRING segment, and an empty string gives an empty array.
   */
  public static TemplateSegment[] parse(String str) {
    List list = new ArrayList();
    
    char[] ch = str.toCharArray();
    int idx = 0;
    int len = ch.length;
    for (int i = 0; i < len; i++) {
      char prefix = ch[i];
      if ((prefix == '$' || prefix == '#') && (i + 1 < len) && (ch[i + 1] == '{')) {
        // The first '}' after the opening brace closes the name, so "${a{b}" gives the name "a{b".
        int j = ArrayUtil.indexOf(ch, '}', i + 2);
        // an unclosed variable: the rest, from idx, is added as a string after the loop
        if (j <= -1) {
          break;
        }
        
        // Skipped when two placeholders touch or text starts with one, so no empty STRING segments
        // are produced.
        if (idx < i) {
          list.add(new TemplateSegment(new String(ch, idx, i - idx), STRING));
        }
        idx = i + 2;
        
        String varName = new String(ch, idx, j - idx);
        
        byte type = VARIABLE;
        if (prefix == '#') {
          if ("$dataobject".equals(varName)) {
            type = DATAOBJECT;
          }
          else {
            type = TEMPLATE_VAR;
          }
        }
        
        list.add(new TemplateSegment(varName, type));
        
        // Jumping past the closing brace keeps a '$' or '#' inside the name from being scanned
        // again; the loop's increment then moves on to j + 1.
        i = j;
        idx = j + 1;
      }
    }
    
    // Adds whatever follows the last placeholder, or the whole unclosed tail after a break.
    if ((len - idx) > 0) {
      list.add(new TemplateSegment(new String(ch, idx, len - idx), STRING));
    }
    
    TemplateSegment[] segment = new TemplateSegment[list.size()];
    list.toArray(segment);
    return segment;
  }

  public String getString() {
    return this.str;
  }

  public boolean isVariable() {
    return this.type == VARIABLE;
  }
  
  public boolean isReferedTemplate() {
    return this.type == TEMPLATE_VAR;
  }
  
  public boolean isReferedDataObject() {
    return this.type == DATAOBJECT;
  }
  
  public int getType() {
    return this.type;
  }
  
  public String toString() {
    switch (type) {
      case VARIABLE:
        return "${" + str + "}";
        
      case TEMPLATE_VAR:
        return "#{" + str + "}";
        
      // The stored name is "$dataobject", so this yields "#{$dataobject}", which is the same text
      // that parse read.
      case DATAOBJECT:
        return "#{" + str + "}";
        
      default:
        return str;
    }
  }
}

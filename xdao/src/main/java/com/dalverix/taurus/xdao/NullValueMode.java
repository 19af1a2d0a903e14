/*
 * Fixed set of four null-handling modes, each with an int code and a lowercase label. parse maps a
 * label, in any case, to its shared instance and returns null for null or unknown text. Instances
 * compare and hash by code only.
 */
package com.dalverix.taurus.xdao;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NullValueMode implements Serializable {
    public static final NullValueMode NONE = new NullValueMode(0, "none");
    public static final NullValueMode SKIP = new NullValueMode(1, "skip");
    public static final NullValueMode STRING = new NullValueMode(2, "string");
    public static final NullValueMode EMPTY = new NullValueMode(4, "empty");
    /**
     * Filled by the static block at the end. Static initialisers run in text order, so that block
     * runs after the constants and this map exist; the constructor never touches the map.
     */
    private static Map modeMap = new HashMap();
    private static final long serialVersionUID = 4349012431073538778L;
    private int mode;
    private String label;

    private NullValueMode(final int mode, final String label) {
        this.mode = mode;
        this.label = label;
    }

    public static NullValueMode parse(final String mode) {
        if (mode != null) {
            return (NullValueMode) NullValueMode.modeMap.get(mode.toLowerCase());
        }
        return null;
    }

    public boolean isSkipMode() {
        return this.mode == NullValueMode.SKIP.mode;
    }

    public boolean isStringMode() {
        return this.mode == NullValueMode.STRING.mode;
    }

    public boolean isEmptyMode() {
        return this.mode == NullValueMode.EMPTY.mode;
    }

    /**
     * Comparing by code keeps instances created by deserialization equal to the constants, though
     * they are different objects.
     */
    public boolean equals(final Object obj) {
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        return this.mode == ((NullValueMode) obj).mode;
    }

    public int hashCode() {
        return this.mode;
    }

    public String toString() {
        return this.label;
    }

    static {
        NullValueMode.modeMap.put("none", NullValueMode.NONE);
        NullValueMode.modeMap.put("skip", NullValueMode.SKIP);
        NullValueMode.modeMap.put("string", NullValueMode.STRING);
        NullValueMode.modeMap.put("empty", NullValueMode.EMPTY);
    }
}

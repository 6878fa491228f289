/*
 * Holds one terminal key, made of a name, an Android key code and the bytes sent for it, with
 * equality and hash based only on the name ignoring case.
 */
package com.syronix.te;

import com.syronix.te.telnet.BS;
import com.syronix.te.utils.Utils;


/**
 * Terminal key
 */
public class TerminalKey {
    /**
     * key name/alias
     */
    private String name;
    /**
     * key code
     */
    private int keyCode;
    /**
     * data for terminal
     */
    private BS data;

    /**
     * Converts the int with Utils.intToBytes; TerminalKeys passes character codes here, e.g. 13
     * for ENTER.
     */
    public TerminalKey(String name, int keyCode, int intData) {
        this(name, keyCode, Utils.intToBytes(intData));
    }

    public TerminalKey(String name, int keyCode, byte[] byteData) {
        this(name, keyCode, new BS(byteData));
    }

    public TerminalKey(String name, int keyCode, BS data) {
        this.name = name;
        this.keyCode = keyCode;
        this.data = data;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BS getData() {
        return data;
    }

    public void setData(BS data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object obj) {
        // Keys differing only in letter case, such as "A" and "a", are equal even though their
        // data differs.
        return (obj instanceof TerminalKey) && ((TerminalKey) obj).getName().equalsIgnoreCase(getName());
    }

    @Override
    public int hashCode() {
        // The name alone, ignoring case, as in equals.
        return Utils.hashIgnoreCase(getName());
    }

    @Override
    public String toString() {
        // Byte-array construction always wraps the bytes in a BS, so null data comes only from the
        // BS constructor or setData.
        if (data == null)
            return Utils.format("%s, keycode: %d", getName(), getKeyCode());
        else
            return Utils.format("%s, keycode: %d [%s]", getName(), getKeyCode(), getData().toString());
    }
}

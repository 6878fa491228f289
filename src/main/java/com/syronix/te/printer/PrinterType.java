package com.syronix.te.printer;

/**
 * Printer makes. Config stores getValue(), the index into values(), so the declaration order must
 * not change.
 */
public enum PrinterType {
    UNKNOWN,
    ZEBRA,
    HONEYWELL;

    public int getValue() {
        return ordinal();
    }
}

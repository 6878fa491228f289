/*
 * Terminal kinds; TerminalKeys.init picks arrow sequences by them, AUTO as VT220.
 */
package com.syronix.te;

public enum TerminalType {
    VT52,
    VT100,
    VT220,
    AUTO,
}

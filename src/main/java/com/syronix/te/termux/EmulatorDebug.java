package com.syronix.te.termux;

/**
 * Final class holding only a constant; nothing can extend it.
 */
public final class EmulatorDebug {

    /** The tag to use for logging. */
    public static final String LOG_TAG = "TELNET";
}

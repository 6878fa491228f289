/*
 * Integer constants shared across the app: request codes, result codes and two custom key codes.
 * The private constructor prevents instances.
 */
package com.syronix.te;

@SuppressWarnings({"unused"})
public class Const {
    private Const() {
    }

    // Request codes use 10 to 15 and 99, and result codes use 20 to 26, so no value appears in
    // both groups.
    public static final int REQUEST_CONFIG = 13;
    public static final int REQUEST_MENU = 14;
    public static final int REQUEST_UPDATE = 99;
    public static final int REQUEST_HELP = 15;
    public static final int REQUEST_DEFAULT = 10;
    public static final int REQUEST_TELNET_START = 11;
    public static final int REQUEST_PERMISSION = 12;

    public static final int RESULT_CLOSE = 21;
    public static final int RESULT_CLOSE_DEMO = 22;
    public static final int RESULT_EXIT = 23;
    public static final int RESULT_DISCONNECTED = 20;
    public static final int RESULT_MENU = 24;
    public static final int RESULT_CONNECT_ERROR = 25;
    public static final int RESULT_CONNECT_ERROR_AUTH_FAIL = 26;

    // Symbol->CUSTOM KEY
    public static final int KEYCODE_SYMBOL_ORANGE = 10028;
    public static final int KEYCODE_SYMBOL_SHIFT = 10032;
}

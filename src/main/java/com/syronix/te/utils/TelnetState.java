/*
 * Connection states passed to ITelnetListener.onTelnetStateChanged, including authentication
 * failure.
 */
package com.syronix.te.utils;

public enum TelnetState {
    CONNECTED, DISCONNECTED, DISCONNECTED_AUTH_FAIL, CONNECTING
}

/*
 * Callbacks for received telnet bytes, connection state changes and bell signals.
 */
package com.syronix.te.utils;

public interface ITelnetListener {
    void onTelnetDataReceived(byte[] data);

    void onTelnetStateChanged(TelnetState state);

    void onBell();
}

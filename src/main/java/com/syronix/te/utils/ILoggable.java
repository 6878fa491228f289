/*
 * Logging contract; BeepManager forwards both calls to the App instance.
 */
package com.syronix.te.utils;

public interface ILoggable {
    void log(String format, Object... args);

    void logError(String msg, Exception e);
}

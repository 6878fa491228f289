/*
 * Immutable record of a key check: whether it is actual, an optional serial and an optional end
 * date. A null end date means permanent.
 */
package com.syronix.te;

import java.util.Date;

public class KeyInfo {
    private final boolean actual;
    private final String serial;
    private final Date tillDate;

    public KeyInfo(boolean actual) {
        this(actual, null, null);
    }

    public KeyInfo(boolean actual, String serial, Date tillDate) {
        this.actual = actual;
        this.serial = serial;
        this.tillDate = tillDate;
    }

    public boolean isActual() {
        return actual;
    }

    public String getSerial() {
        return serial;
    }

    public Date getTillDate() {
        return tillDate;
    }

    /**
     * The one-argument constructor leaves the date null, so such an instance always counts as
     * permanent.
     */
    public boolean isPermanent() {
        return tillDate == null;
    }
}

// Stand-in for the Honeywell AIDC SDK: the event carrying a decoded barcode.
package com.honeywell.aidc;

public final class BarcodeReadEvent {
    private final String barcodeData;

    public BarcodeReadEvent(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}

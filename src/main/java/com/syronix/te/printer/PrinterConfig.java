/*
 * Immutable printer description holding either a Bluetooth MAC or a LAN address plus a printer
 * type; the constructor is private and each static factory sets exactly one address, leaving the
 * other null. An address counts only when non-empty, so an empty string makes a config neither LAN
 * nor Bluetooth.
 */
package com.syronix.te.printer;

import com.syronix.te.utils.Utils;

public class PrinterConfig {

    public static PrinterConfig newZebraLan(String ipAddress) {
        return new PrinterConfig(null, ipAddress, PrinterType.ZEBRA);
    }

    public static PrinterConfig newZebraBluetooth(String mac) {
        return new PrinterConfig(mac, null, PrinterType.ZEBRA);
    }

    public static PrinterConfig newHoneywellBluetooth(String mac) {
        return new PrinterConfig(mac, null, PrinterType.HONEYWELL);
    }


    private final String ipAddress;
    private final String macAddress;
    private final PrinterType printerType;

    private PrinterConfig(String mac, String ip, PrinterType printerType) {
        macAddress = mac;
        ipAddress = ip;
        this.printerType = printerType;
    }

    public String getMacAddress() { return  macAddress;}

    public String getIpAddress() {return  ipAddress;}

    /**
     * Prefers the IP address when both are set; returns null when neither is non-empty.
     */
    public String getAnyAddress() {
        if(isLanPrinter())
            return ipAddress;
        else if(isBtPrinter())
            return macAddress;
        else
            return null;
    }

    public PrinterType getPrinterType() {
        return printerType;
    }

    public boolean isLanPrinter() {
        return ipAddress != null && ipAddress.length() > 0;
    }

    public boolean isBtPrinter() {
        return macAddress != null && macAddress.length() > 0;
    }

    @Override
    public String toString() {
        // Falls back to the default Object text when neither address is set.
        if(isLanPrinter())
            return Utils.format("%s ip:%s", getPrinterType(), getIpAddress());
        else if(isBtPrinter())
            return Utils.format("%s mac:%s", getPrinterType(), getMacAddress());
        else
            return super.toString();
    }
}

/*
 * Sends text to a label printer over a raw TCP socket or a Bluetooth serial link, and builds a
 * printer configuration from the records of an NFC event. print picks the transport from the
 * address the PrinterConfig holds. The transport method then opens, writes the UTF-8 bytes and
 * closes, mapping each failure stage to its own PrintResult. Logging goes through the App
 * singleton, with this object as the source.
 */
package com.syronix.te.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.net.Uri;
import android.nfc.NdefRecord;

import com.syronix.te.App;
import com.syronix.te.nfc.NFC;
import com.syronix.te.utils.ILoggable;
import com.syronix.te.utils.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Printer implements ILoggable {
    private final App app = App.getInstance();

    /**
     * Bluetooth is checked first, so a config holding both addresses prints over Bluetooth; a null
     * config or one with neither address non-empty gives ERROR_NO_PRINTER.
     */
    public PrintResult print(PrinterConfig printerConfig, String data) {
        if(printerConfig == null) return PrintResult.ERROR_NO_PRINTER;
        if(printerConfig.isBtPrinter())
            return printBt(printerConfig, data);
        else if (printerConfig.isLanPrinter())
            return printLan(printerConfig, data);
        else
            return PrintResult.ERROR_NO_PRINTER;
    }

    /**
     * The address may carry a port after a colon: "printer:6101" splits at index 7 into host
     * "printer" and port 6101. Without a colon, or with the colon at index 0, port 9100 is used.
     */
    private PrintResult printLan(PrinterConfig printerConfig, String data) {
        boolean connected = false;
        try (Socket socket = new Socket()) {
            String ip = printerConfig.getIpAddress();
            int port = 9100;
            int portPos = printerConfig.getIpAddress().indexOf(':');
            if(portPos > 0) {
                ip = printerConfig.getIpAddress().substring(0, portPos);
                port =Utils.toInt(printerConfig.getIpAddress().substring(portPos+1));
            }
            socket.connect(new InetSocketAddress(ip, port), 5000);
            // Set only after connect succeeds, so the catch reports ERROR_SOCKET_CONNECT for
            // connect failures and ERROR_SOCKET_WRITE for anything later.
            connected = true;
            log(Utils.format("connected to %s:%d", ip,port));
            byte[] buffer = data.getBytes(StandardCharsets.UTF_8);
            socket.getOutputStream().write(buffer,0,buffer.length);
            log("write %d bytes", buffer.length);
            socket.getOutputStream().flush();
            socket.setSoTimeout(5000);
        } catch (Exception e) {
            logError("Socket error"  ,e);
            return connected ? PrintResult.ERROR_SOCKET_WRITE : PrintResult.ERROR_SOCKET_CONNECT;
        }

        return PrintResult.OK;
    }

    /**
     * Checks run in order: missing adapter, Bluetooth off, then a MAC that getRemoteDevice
     * rejects, each with its own result; try-with-resources closes the socket once printBtSocket
     * returns.
     */
    private PrintResult printBt(PrinterConfig printerConfig, String data) {
        App app = App.getInstance();
        BluetoothAdapter bluetoothAdapter = app.getBluetoothAdapter();
        if (bluetoothAdapter == null) return PrintResult.ERROR_BLUETOOTH_ADAPTER_NULL;
        if (!app.bluetoothOn()) return PrintResult.ERROR_BLUETOOTH_OFF;
        BluetoothDevice bluetoothDevice;
        try {
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(printerConfig.getMacAddress());
        }
        catch (Exception e) {
            logError(Utils.format("getRemoteDevice(%s)", printerConfig.getMacAddress()),e);
            return  PrintResult.ERROR_BLUETOOTH_MAC_INVALID;
        }
        // Standard Serial Port Profile service UUID, used to open an RFCOMM channel to the
        // printer.
        UUID sppUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        try (BluetoothSocket socket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(sppUUID)) {
            return printBtSocket(socket, data);
        }
        catch (Exception e) {
            logError("createInsecureRfcommSocketToServiceRecord()",e);
            return PrintResult.ERROR_BLUETOOTH_CONNECTION_ERROR;
        }
    }

    /**
     * Connects if needed, trying once more after one second when the first attempt throws, then
     * polls every 10 ms for up to 3 s until isConnected reports true. The finally block closes the
     * socket whether or not the write succeeds.
     */
    private PrintResult printBtSocket(BluetoothSocket socket, String data) {
        if(!socket.isConnected()) {
            try {
                socket.connect();
            }
            catch (Exception e) {
                Utils.sleep(1000);
                try {
                    socket.connect();
                } catch (Exception e2) {
                    logError("socket.connect()", e2);
                    return PrintResult.ERROR_SOCKET_CONNECT;
                }
            }
            long startConnectTime = System.currentTimeMillis();
            while (!socket.isConnected() && (System.currentTimeMillis() - startConnectTime < 3000)) {
                Utils.sleep(10);
            }
            if(!socket.isConnected())  return PrintResult.ERROR_SOCKET_CONNECT;
        }
        OutputStream outputStream;
        InputStream inputStream = null;
        try {
            outputStream = socket.getOutputStream();
        }
        catch (Exception e) {
            logError("socket.getOutputStream()",e);
            return PrintResult.ERROR_SOCKET_STREAM;
        }
        // A failure here is not an error; the stream only decides whether to wait after writing.
        try {
            inputStream = socket.getInputStream();
        }
        catch (Exception e) {
            inputStream= null;
        }
        try {
            outputStream.write(data.getBytes(StandardCharsets.UTF_8));
            // With an input stream available, waits 5 s after the write before the finally block
            // closes the socket.
            if(inputStream != null)
            Utils.sleep(5000);
        }
        catch (Exception e) {
            logError("socket.write()",e);
            return PrintResult.ERROR_SOCKET_WRITE;
        }
        finally {
            try {socket.close();} catch (Exception e){}
        }
        return PrintResult.OK;
    }


    @Override
    public void log(String msg, Object... args) {
        app.log(this, msg, args);
    }

    @Override
    public void logError(String msg, Exception e) {
        app.logError(this, msg, e);
    }

    /**
     * A record whose URI host contains zebra.com ends the scan at once, giving a Zebra config from
     * query parameter mBL, else mB, upper-cased, or null when neither is present. Records with the
     * Bluetooth OOB MIME type set the Honeywell MAC, the last such record winning, and it is used
     * only after all records are checked.
     */
    public PrinterConfig detectPrinter(NFC nfc) {
        String honeywellPrinterMac = null;
        for (NdefRecord record : nfc.getRecords()) {
            Uri uri = record.toUri();
            if (uri != null && uri.getHost() != null && uri.getHost().toLowerCase().contains("zebra.com")) {
                String mac = uri.getQueryParameter("mBL");
                if(mac == null) mac = uri.getQueryParameter("mB");
                if(mac != null)
                    return PrinterConfig.newZebraBluetooth(mac.toUpperCase());
                else
                    return null;
            }
            else {
                String mimeType = record.toMimeType() == null ? "" : record.toMimeType();
                if (mimeType.equals("application/vnd.bluetooth.ep.oob")) {  // Handover to Honeywell Bluetooth Printer
                    byte[] payload = record.getPayload();
                    if (payload != null && payload.length >= 8) {
                        // Payload bytes 2 to 7 hold the six address bytes in reverse order, so
                        // they are reversed before formatting; payloads shorter than 8 bytes are
                        // skipped.
                        honeywellPrinterMac = Utils.formatMacAddress(Utils.reverse(new byte[] {payload[2], payload[3], payload[4], payload[5], payload[6], payload[7]}));
                    }
                }
            }
        }
        if (honeywellPrinterMac != null && honeywellPrinterMac.length() > 0) {
            return PrinterConfig.newHoneywellBluetooth(honeywellPrinterMac);
        } else
            return null;
    }
}

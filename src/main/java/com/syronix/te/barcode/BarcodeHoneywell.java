/*
 * Connects the app to a Honeywell scanner through the AIDC API. onCreate asks for an AidcManager
 * asynchronously; its callback creates the BarcodeReader, registers this object for barcode and
 * trigger events and calls onResume, which loads profiles whose names contain "DEFAULT" and claims
 * the reader. onPause releases the reader and onResume claims it again, while each read event is
 * re-decoded and handed to app.onBarcode. Until the callback has run barcodeReader is null, and
 * the methods that use it fall into their catch blocks or null checks.
 */
package com.syronix.te.barcode;

import android.app.Activity;

import com.syronix.te.App;
import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.InvalidScannerNameException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;

import java.nio.charset.Charset;
import java.util.Map;

public class BarcodeHoneywell implements IBarcodeDevice, BarcodeReader.BarcodeListener,
        BarcodeReader.TriggerListener {

    private final App app;
    private AidcManager manager;
    private BarcodeReader barcodeReader;

    public BarcodeHoneywell(App app) {
        this.app = app;
    }

    @Override
    public void onCreate() {
        app.log(this, "onCreate()");

        //Create an instance of AidcManager
        AidcManager.create(app, new AidcManager.CreatedCallback() {
            @Override
            public void onCreated(AidcManager aidcManager) {
                manager = aidcManager;
                try {
                    // Runs inside the manager callback, so barcodeReader is assigned some time
                    // after onCreate has returned.
                    barcodeReader = manager.createBarcodeReader();
                    initBarcode();
                } catch (InvalidScannerNameException e) {
                    app.log(this, "Invalid Scanner NameStore Exception: " + e.getMessage());
                } catch (Exception e) {
                    app.log(this, "Exception: " + e.getMessage());

                }
            }
        });
    }

    @Override
    public void setTriggerState(Activity owner, boolean pressed) {
        try {
            // Starts or stops a scan from software; before the reader exists the call throws and
            // is ignored.
            barcodeReader.softwareTrigger(pressed);
        } catch (Exception e) {
            // ignore
        }
    }

    private void initBarcode() {
        barcodeReader.addBarcodeListener(this);
        barcodeReader.addTriggerListener(this);
        // Calls onResume directly so the reader is claimed as soon as it exists, without waiting
        // for the next lifecycle resume.
        onResume();
    }

    // When a bar code is scanned, passes its data to the app.
    @Override
    public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent) {
        final String barcode = decodeString(barcodeReadEvent.getBarcodeData(), "ISO-8859-1");
        app.onBarcode("", barcode, "");
    }

    /**
     * Encodes text to ISO-8859-1 bytes and decodes those bytes with the platform default charset
     * (UTF-8 on Android). Example: the two chars "Ã©" are the bytes C3 A9, which decode to "é";
     * characters outside ISO-8859-1 become '?' when encoded. A null charset name returns the text
     * unchanged.
     */
    private String decodeString(String text, String charsetName) {
        if (charsetName == null) {
            return text;
        }
        try {
            byte[] bytes = text.getBytes(Charset.forName(charsetName));
            return new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return text;
        }
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
    }

    @Override
    public void onPause() {
        try {
            //When the app is in background release the resources of barcode scanner.
            if (barcodeReader != null) {
                barcodeReader.release();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onResume() {
        try {
            // Every profile whose name contains "DEFAULT" is loaded and its properties written
            // back, so later matches are applied after earlier ones. A null reader throws here and
            // is only logged as "profiles".
            for (String name : barcodeReader.getProfileNames()) {
                app.log(this, "[%s]", name);
                if (name.contains("DEFAULT")) {
                    if (barcodeReader.loadProfile(name)) {
                        app.log(this, "Apply \"%s\" properties!", name);
                        // Now we apply loaded profile settings
                        Map<String, Object> properties = barcodeReader.getAllProperties();
                        barcodeReader.setProperties(properties);
                    }
                }
            }
        } catch (Exception e) {
            app.log(this, "profiles");
        }

        try {
            // When the app is in foreground, reestablish the resources of barcode scanner
            if (barcodeReader != null) {
                // claim() takes the scanner for this app; it pairs with release() in onPause, and
                // a busy scanner is only logged.
                barcodeReader.claim();
            }
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
            app.log(this, "Scanner unavailable");
        }
    }

    @Override
    public void onDestroy() {
        app.log(this, "onDestroy()");

        // Unhooks both listeners so no further read or trigger events reach this object.
        if (barcodeReader != null) {
            // unregister bar code event listener
            barcodeReader.removeBarcodeListener(this);

            // unregister trigger state change listener
            barcodeReader.removeTriggerListener(this);
        }
    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
    }
}

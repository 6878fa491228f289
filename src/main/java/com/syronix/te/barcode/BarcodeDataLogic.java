/*
 * Receives Datalogic scanner results as broadcast intents. onCreate writes scanner properties that
 * turn off the keyboard wedge and turn on the intent wedge with this class's action, category and
 * extra names, then builds a matching filter and receiver. onResume and onPause register and
 * unregister that receiver on the app context, and each received barcode string goes to
 * app.onBarcode.
 */
package com.syronix.te.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.configuration.IntentDeliveryMode;
import com.datalogic.decode.configuration.ScannerProperties;
import com.syronix.te.App;

public class BarcodeDataLogic implements IBarcodeDevice {

    /**
     * The action to enable receiver.
     */
    public static final String ACTION_BROADCAST_RECEIVER =
            "com.datalogic.decodewedge.decode_action";
    /**
     * The category to enable receiver.
     */
    public static final String CATEGORY_BROADCAST_RECEIVER =
            "com.datalogic.decodewedge.decode_category";

    private final App app;
    private BroadcastReceiver scanReceiver;
    private IntentFilter filterScan;

    public BarcodeDataLogic(App app) {
        this.app = app;
    }

    @Override
    public void onCreate() {
        app.log(this, "onCreate()");

        // A failure here is only logged; the filter and receiver below are still built, so
        // registration works even if the scanner keeps its previous wedge settings.
        try {
            BarcodeManager barcodeManager = new BarcodeManager();

            ScannerProperties properties = ScannerProperties.edit(barcodeManager);
            if (properties == null) {
                throw new NullPointerException("ScannerProperties.edit()");
            }

            // Disable keyboard wedge.
            properties.keyboardWedge.enable.set(false);
            // Enable intent wedge
            properties.intentWedge.enable.set(true);
            // Set action and category for intent wedge
            properties.intentWedge.action.set(ACTION_BROADCAST_RECEIVER);
            // This action and category must match the filter built below, or wedge broadcasts will
            // not reach scanReceiver.
            properties.intentWedge.category.set(CATEGORY_BROADCAST_RECEIVER);
            // Set extras
            properties.intentWedge.extraBarcodeType.set("com.datalogic.decode.intentwedge.barcode_type");
            // This extra name is the key onReceive reads the barcode from, so the two strings must
            // stay identical.
            properties.intentWedge.extraBarcodeString.set("com.datalogic.decode.intentwedge.barcode_string");

            // Set delivery method to broadcast.
            properties.intentWedge.deliveryMode.set(IntentDeliveryMode.BROADCAST);

            // Writes the edited property set back through the manager.
            properties.store(barcodeManager, false);
        } catch (Exception e) {
            app.logError(this, "BarcodeManager", e);
        }

        filterScan = new IntentFilter();
        filterScan.addAction(ACTION_BROADCAST_RECEIVER);
        filterScan.addCategory(CATEGORY_BROADCAST_RECEIVER);
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                app.log(this, "receive action: %s", action);


                // The action is compared case-insensitively, and a broadcast without the barcode
                // string extra is dropped.
                if (action.equalsIgnoreCase(ACTION_BROADCAST_RECEIVER)) {
                    // Get the barcode data from extra information
                    String barcode = intent.getStringExtra("com.datalogic.decode.intentwedge.barcode_string");
                    if (barcode != null) {
                        app.onBarcode("", barcode, "");
                    }
                }
            }
        };
    }

    @Override
    public void onResume() {
        try {
            app.registerReceiver(scanReceiver, filterScan);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onPause() {
        try {
            app.unregisterReceiver(scanReceiver);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onDestroy() {
        app.log(this, "onDestroy()");
    }

    /**
     * No software trigger is issued for this device; the call is a no-op.
     */
    @Override
    public void setTriggerState(Activity owner, boolean pressed) {
    }
}

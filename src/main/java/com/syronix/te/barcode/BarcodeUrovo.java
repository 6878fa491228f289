/*
 * Connects a scanner driven through ScanManager to the app. onCreate switches the scanner to
 * intent output and builds a receiver, and onResume and onPause register and unregister that
 * receiver. Each decoded string reaches app.onBarcode with an empty source and an empty label
 * type. onCreate must run before the other calls, because they use the filter, receiver and
 * manager it creates.
 */
package com.syronix.te.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;

import com.syronix.te.App;

public class BarcodeUrovo implements IBarcodeDevice {
    private static final int DECODE_OUTPUT_MODE_INTENT = 0x00000000;
    private static final String ACTIVITY_INTENT_FILTER_ACTION = "android.intent.ACTION_DECODE_DATA";
    private IntentFilter filterScan;
    private BroadcastReceiver scanReceiver;
    private ScanManager mScanManager;
    private final App app;

    public BarcodeUrovo(App app) {
        this.app = app;
    }

    @Override
    public void onCreate() {
        app.log(this, "onCreate()");
        mScanManager = new ScanManager();
        try {
            // If this call fails, the exception is swallowed and the scanner keeps its current
            // output mode, so the receiver below may get no decode broadcasts.
            mScanManager.switchOutputMode(DECODE_OUTPUT_MODE_INTENT);
        } catch (Exception ignore) {}
        filterScan = new IntentFilter();
        filterScan.addCategory(Intent.CATEGORY_DEFAULT);
        filterScan.addAction(ACTIVITY_INTENT_FILTER_ACTION);
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                app.log(this, "receive action: %s", action);
                // The action match ignores case. Only the string extra is read, and a broadcast
                // without it is dropped rather than passed on as null.
                if (action.equalsIgnoreCase(ACTIVITY_INTENT_FILTER_ACTION)) {
                    String result = intent.getStringExtra("barcode_string");
                    if (result != null) {
                        // Source and label type are passed as empty strings because this path
                        // reads only the barcode text.
                        app.onBarcode("", result, "");
                    }
                }
            }
        };
    }

    @Override
    public void onResume() {
        try {
            // Registration happens on every resume and is undone in onPause. Errors are ignored so
            // that resuming never fails here.
            app.registerReceiver(scanReceiver, filterScan);
        } catch (Exception ignore) {}
    }

    @Override
    public void onPause() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is swallowed here.
            app.unregisterReceiver(scanReceiver);
        } catch (Exception ignore) {}
    }

    @Override
    public void onDestroy() {
        app.log(this, "onDestroy()");
    }

    @Override
    public void setTriggerState(Activity activity, boolean enabled) {
        try {
            // Starts or stops a software-triggered decode. This backend does not use the activity
            // argument.
            if(enabled) {
                mScanManager.startDecode();
            } else {
                mScanManager.stopDecode();
            }
        } catch (Exception ignore) {}
    }
}

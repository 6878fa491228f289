/*
 * Receives Point Mobile scanner results as device.scanner.EVENT broadcasts that carry a decoded
 * string. onCreate creates the receiver, onResumeActivity registers it on the given activity and
 * onPauseActivity unregisters it, while onResume, onPause, onDestroy and setTriggerState only log.
 * Each received string goes to app.onBarcode.
 */
package com.syronix.te.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syronix.te.App;

import device.sdk.ScanManager;

public class BarcodePointMobile5 implements IBarcodeDevice {

    private static final String ANDROID_INTENT_CATEGORY = "android.intent.category.DEFAULT";
    private static final String DEVICE_SCANNER_EVENT_INTENT_ACTION = "device.scanner.EVENT";

    /**
     * Static, so a later onCreate replaces the receiver used by all instances; unregistering needs
     * the same object that was registered.
     */
    private static ScanResultReceiver mScanResultReceiver;

    private final App app;

    private ScanManager mScanner;


    public BarcodePointMobile5(App app) {
        this.app = app;
    }

    @Override
    public void onCreate() {
        app.log(this, "onCreate()");
        mScanResultReceiver = new ScanResultReceiver();
    }

    @Override
    public void onResume() {
        app.log(this, "onResume()");
    }

    public void onResumeActivity(Activity activity) {
        app.log(this, "onResumeActivity()");

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("device.common.USERMSG");
        iFilter.addAction("device.scanner.EVENT");

        iFilter.addAction(DEVICE_SCANNER_EVENT_INTENT_ACTION);
        // With this category in the filter, broadcasts sent with the DEFAULT category also match.
        iFilter.addCategory(ANDROID_INTENT_CATEGORY);

        if (activity != null) {
            activity.registerReceiver(mScanResultReceiver, iFilter);
        }
    }

    @Override
    public void onPause() {
        app.log(this, "onPause()");
    }

    public void onPauseActivity(Activity activity) {
        app.log(this, "onPauseActivity()");
        // Android throws when unregistering a receiver that is not registered; that exception is
        // ignored here.
        try {
            if (activity != null) {
                activity.unregisterReceiver(mScanResultReceiver);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onDestroy() {
        app.log(this, "onDestroy()");
    }

    @Override
    public void setTriggerState(Activity owner, boolean pressed) {
        app.log(this, "setTriggerState()");
    }


    public class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String value = null;
                // USERMSG broadcasts pass the filter but leave value null, so only EVENT
                // broadcasts with a string extra reach app.onBarcode.
                if (BarcodePointMobile5.DEVICE_SCANNER_EVENT_INTENT_ACTION.equals(intent.getAction())) {
                    value = intent.getStringExtra("EXTRA_EVENT_DECODE_STRING_VALUE");
                }

                if (value != null) {
                    app.onBarcode("", value, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}

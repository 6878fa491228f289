/*
 * Receives Newland scanner results as SCANNER_RESULT broadcasts and tells the scanner which output
 * mode to use. onCreate builds the filter and receiver, and onResume and onPause register and
 * unregister them on the app context. updateScanMode broadcasts a scan-mode setting chosen from
 * the current activity's type.
 */
package com.syronix.te.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syronix.te.App;
import com.syronix.te.view.WebActivity;

public class BarcodeNewland implements IBarcodeDevice {

    private static final String SCANNER_RESULT = "nlscan.action.SCANNER_RESULT";
    private static final String ACTION_BAR_SCANCFG = "ACTION_BAR_SCANCFG";
    private static final String EXTRA_SCAN_MODE = "EXTRA_SCAN_MODE";
    // Scan output modes
    private static final int FILL_IN_EDIT_TEXT_DIRECTLY = 1;
    private static final int OUTPUT_VIA_API = 3;

    private final App app;
    private BroadcastReceiver scanReceiver;
    private IntentFilter filterScan;

    public BarcodeNewland(App app) {
        this.app = app;
    }

    @Override
    public void onCreate() {
        app.log(this, "onCreate()");

        filterScan = new IntentFilter();
        filterScan.addCategory(Intent.CATEGORY_DEFAULT);
        filterScan.addAction(SCANNER_RESULT);
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                app.log(this, "receive action: %s", action);

                // SCAN_BARCODE1 is preferred and SCAN_BARCODE2 is used only when it is missing;
                // nothing is passed on unless SCAN_STATE is "ok". Example: state "ok", barcode1
                // null, barcode2 "123" gives onBarcode "123".
                String barcode1 = intent.getStringExtra("SCAN_BARCODE1");
                String barcode2 = intent.getStringExtra("SCAN_BARCODE2");
                String extra = intent.getStringExtra("SCAN_STATE");
                if ("ok".equals(extra)) {
                    if (barcode1 == null) {
                        barcode1 = barcode2;
                    }
                    if (barcode1 != null) {
                        app.onBarcode("", barcode1, "");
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

    @Override
    public void setTriggerState(Activity owner, boolean pressed) {
    }

    /**
     * Example: a non-web activity with isDefault false gets OUTPUT_VIA_API (3); a WebActivity, or
     * any call with isDefault true, gets FILL_IN_EDIT_TEXT_DIRECTLY (1).
     */
    public void updateScanMode(Activity activity, boolean isDefault) {
        if (!(activity instanceof WebActivity) && !isDefault) {
            setScanMode(activity, OUTPUT_VIA_API);
        } else {
            setScanMode(activity, FILL_IN_EDIT_TEXT_DIRECTLY);
        }
    }

    private void setScanMode(Activity activity, int scanMode) {
        app.log(this, "setScanMode -> %d", scanMode);
        // The setting is sent as a broadcast from the given activity, with the mode as an int
        // extra.
        Intent intent = new Intent(ACTION_BAR_SCANCFG);
        intent.putExtra(EXTRA_SCAN_MODE, scanMode);
        activity.sendBroadcast(intent);
    }

}

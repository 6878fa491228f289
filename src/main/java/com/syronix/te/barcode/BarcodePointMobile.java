/*
 * Reads Point Mobile scanner results through ScanManager. On supported models onCreate creates the
 * scanner, a reusable DecodeResult and the receiver. updateScanMode either calls onResumeActivity,
 * which saves the scanner's result type, sets it to 0 and registers the receiver on the activity,
 * or onPauseActivity, which restores the saved type and unregisters. The receiver turns USERMSG
 * and EVENT broadcasts into a string for app.onBarcode. On other models onCreate and the activity
 * hooks return early, so the scanner stays null and onDestroy only logs.
 */
package com.syronix.te.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syronix.te.App;
import com.syronix.te.utils.Utils;
import com.syronix.te.view.WebActivity;

import device.common.DecodeResult;
import device.sdk.ScanManager;

public class BarcodePointMobile implements IBarcodeDevice {

    /**
     * Static, so each onCreate on a supported model replaces the receiver shared by all instances;
     * unregistering needs the same object that was registered.
     */
    private static ScanResultReceiver mScanResultReceiver;
    private final App app;
    private ScanManager mScanner;
    private DecodeResult mDecodeResult;
    /**
     * The result type written back on pause and destroy; it stays 2 when initScanner has never
     * read one.
     */
    private int mBackupResultType = 2;

    public BarcodePointMobile(App app) {
        this.app = app;
    }

    @Override
    public void onCreate() {
        app.log(this, "onCreate()");
        if (!Utils.isPMModel()) {
            return;
        }
        mScanner = new ScanManager();
        mDecodeResult = new DecodeResult();
        mScanResultReceiver = new ScanResultReceiver();
    }

    @Override
    public void onResume() {
        app.log(this, "onResume()");
        if (!Utils.isPMModel()) {
            return;
        }
    }

    public void onResumeActivity(Activity activity) {
        app.log(this, "onResumeActivity()");
        if (!Utils.isPMModel()) {
            return;
        }
        initScanner();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("device.common.USERMSG");
        iFilter.addAction("device.scanner.EVENT");
        if (activity != null) {
            activity.registerReceiver(mScanResultReceiver, iFilter);
        }
    }

    @Override
    public void onPause() {
        app.log(this, "onPause()");
        if (!Utils.isPMModel()) {
            return;
        }
    }

    public void onPauseActivity(Activity activity) {
        app.log(this, "onPauseActivity()");
        if (!Utils.isPMModel()) {
            return;
        }
        try {
            if (mScanner != null) {
                // Restores the saved result type before unregistering; both steps share one try,
                // so an exception from the restore skips the unregister.
                mScanner.aDecodeSetResultType(mBackupResultType);
            }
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
        if (mScanner != null) {
            mScanner.aDecodeSetResultType(mBackupResultType);
        }

        mScanner = null;
    }

    @Override
    public void setTriggerState(Activity owner, boolean pressed) {
        app.log(this, "setTriggerState()");
    }

    /**
     * Does nothing when the scanner was never created, which leaves mBackupResultType at its last
     * value.
     */
    private void initScanner() {
        if (mScanner != null) {
            // remember the current result type and switch to result type 0
            mBackupResultType = mScanner.aDecodeGetResultType();
            mScanner.aDecodeSetResultType(0);
        }
    }

    /**
     * Example: a non-web activity with isDefault false starts receiving; a WebActivity, or a call
     * with isDefault true, stops receiving and gets the saved result type back.
     */
    public void updateScanMode(Activity activity, boolean isDefault) {
        if (!(activity instanceof WebActivity) && !isDefault) {
            onResumeActivity(activity);
        } else {
            onPauseActivity(activity);
        }
    }

    public class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (mScanner != null) {
                    String value = null;
                    if ("device.common.USERMSG".equals(intent.getAction())) {
                        // The shared DecodeResult is recycled and refilled by aDecodeGetResult for
                        // each message, and its toString() becomes the value passed on.
                        mScanner.aDecodeGetResult(mDecodeResult.recycle());
                        value = mDecodeResult.toString();
                    } else if ("device.scanner.EVENT".equals(intent.getAction())) {
                        intent.getBooleanExtra("EXTRA_EVENT_DECODE_RESULT", false);
                        int barcodelen = intent.getIntExtra("EXTRA_EVENT_DECODE_LENGTH", 0);
                        byte[] barcode = intent.getByteArrayExtra("EXTRA_EVENT_DECODE_VALUE");
                        // Only the first barcodelen bytes are decoded, with the platform default
                        // charset. Example: a length of 4 over a 6-byte array gives the first four
                        // characters; a missing array throws and the catch below prints the trace.
                        value = new String(barcode, 0, barcodelen);
                        // the remaining event extras are read but not used
                        intent.getStringExtra("EXTRA_EVENT_SYMBOL_NAME");
                        intent.getByteExtra("EXTRA_EVENT_SYMBOL_ID", (byte) 0);
                        intent.getIntExtra("EXTRA_EVENT_SYMBOL_TYPE", 0);
                        intent.getByteExtra("EXTRA_EVENT_DECODE_LETTER", (byte) 0);
                        intent.getByteExtra("EXTRA_EVENT_DECODE_MODIFIER", (byte) 0);
                        intent.getIntExtra("EXTRA_EVENT_DECODE_TIME", 0);
                    }
                    if (value != null) {
                        app.onBarcode("", value, "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

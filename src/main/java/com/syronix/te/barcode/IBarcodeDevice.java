/*
 * Lifecycle hooks and soft-trigger control that each scanner backend implements.
 */
package com.syronix.te.barcode;

import android.app.Activity;

public interface IBarcodeDevice {
    void onCreate();
    void onResume();
    void onPause();
    void onDestroy();
    void setTriggerState(Activity activity, boolean enabled);
}

/*
 * Routes CipherLab scanner output into the app by switching the reader's keyboard-emulation mode
 * per activity and by listening for the reader's broadcasts. updateManager picks the mode,
 * releases any old ReaderManager and starts a new one. The reader service then broadcasts
 * SERVICE_CONNECTED, and the receiver applies the output configuration with that mode. Decoded
 * data arrives as a PASS_DATA_2_APP broadcast and goes to app.onBarcode. The device's own
 * emulation mode is captured on the first configuration and written back on pause, while
 * managerReleased tracks whether a live manager exists to write it to.
 */
package com.syronix.te.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cipherlab.barcode.ReaderManager;
import com.cipherlab.barcode.decoder.Enable_State;
import com.cipherlab.barcode.decoder.KeyboardEmulationType;
import com.cipherlab.barcode.decoder.OutputEnterChar;
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;
import com.syronix.te.App;
import com.syronix.te.utils.MyActivity;
import com.syronix.te.view.WebActivity;

public class BarcodeCipherLab implements IBarcodeDevice {

    private final App app;
    private ReaderManager mReaderManager;
    /**
     * Set once, on the first successful read of the reader configuration, so defInputMethod holds
     * the device setting from before this class first overwrote it.
     */
    private boolean isInitDefault;
    private KeyboardEmulationType defInputMethod;
    private KeyboardEmulationType inputMethod;
    private boolean isDefault = false;
    private BroadcastReceiver scanReceiver;
    private IntentFilter filterScan;
    /**
     * True from a Release() until the next SERVICE_CONNECTED broadcast; setDefault skips writing
     * back while it is set.
     */
    private boolean managerReleased;

    public BarcodeCipherLab(App app) {
        this.app = app;
        inputMethod = KeyboardEmulationType.None; // init = off
    }

    @Override
    public void onCreate() {
        app.log(this, "onCreate()");
        filterScan = new IntentFilter();
        filterScan.addAction("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP");
        filterScan.addAction("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED");

        // Only built here; it is registered in onResume and unregistered in onPause, so broadcasts
        // reach it only between those calls.
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                app.log(this, "receive action: %s", action);
                if (intent.getAction().equals("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP")) {
                    String data = intent.getStringExtra("Decoder_Data");
                    if (data != null) {
                        app.onBarcode("", data, "");
                    }
                } else if (intent.getAction().equals("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED")) {
                    // A manager created in updateScanner counts as live once its service reports
                    // in, so the flag is cleared before the configuration is written.
                    managerReleased = false;
                    // Service connected, apply the output configuration
                    setOutputConfiguration();
                }
            }
        };
    }

    /**
     * Reads the current configuration, then writes it back with keyboard emulation set to
     * inputMethod and with no enter suffix, code length or code type added, so the output is the
     * bare barcode. Any failure, such as a null mReaderManager before updateScanner has run, is
     * swallowed and leaves the reader unchanged.
     */
    private void setOutputConfiguration() {
        try {
            ReaderOutputConfiguration outputConfiguration = new ReaderOutputConfiguration();
            mReaderManager.Get_ReaderOutputConfiguration(outputConfiguration);

            if (!isInitDefault) {
                isInitDefault = true;
                defInputMethod = outputConfiguration.enableKeyboardEmulation;
            }

            outputConfiguration.enableKeyboardEmulation = inputMethod; // keyboard emulation mode
            outputConfiguration.autoEnterChar = OutputEnterChar.None; // disable postfix of scan line
            outputConfiguration.showCodeLen = Enable_State.FALSE; // do not show code length
            outputConfiguration.showCodeType = Enable_State.FALSE;  // do not show code type

            mReaderManager.Set_ReaderOutputConfiguration(outputConfiguration);

            app.log(this, "set -> %s", inputMethod);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onResume() {
        try {
            app.registerReceiver(scanReceiver, filterScan);
        } catch (Exception e) {
            // ignore
        }
    }

    private void setDefault() {
        try {
            // Writes back only when a default has been captured and a live manager exists;
            // otherwise there is nothing to restore or nothing to restore it on.
            if (isInitDefault && mReaderManager != null && !managerReleased) {
                inputMethod = defInputMethod;

                setOutputConfiguration();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onPause() {
        app.log(this, "onPause()");
        try {
            // setDefault shares this try, so it is skipped when unregistering throws.
            app.unregisterReceiver(scanReceiver);
            setDefault();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onDestroy() {
        app.log(this, "onDestroy()");
        try {
            if (mReaderManager != null) {
                mReaderManager.Release();
            }
            managerReleased = true;
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void setTriggerState(Activity owner, boolean pressed) {
        app.log(this, "setTriggerState()");
    }

    public void setToDefault(MyActivity activity) {
    }

    public void updateManager(MyActivity activity) {
        updateScanner(activity, false);
    }

    private void updateScanner(MyActivity activity, boolean isDef) {
        app.log(this, "updateScanner()");

        try {
            // Example: a WebActivity gets InputMethod, any other activity gets None, and isDef
            // true brings back the captured device default.
            if (!isDef) {
                if (activity instanceof WebActivity) {
                    inputMethod = KeyboardEmulationType.InputMethod;
                } else {
                    inputMethod = KeyboardEmulationType.None;
                }
            } else {
                inputMethod = defInputMethod;
            }

            // The old manager is released and flagged before the new instance is created; the
            // chosen mode is applied only when SERVICE_CONNECTED triggers setOutputConfiguration.
            if (mReaderManager != null) {
                mReaderManager.Release();
            }
            managerReleased = true;

            mReaderManager = ReaderManager.InitInstance(activity);
        } catch (Exception e) {
            // ignore
        }
    }
}

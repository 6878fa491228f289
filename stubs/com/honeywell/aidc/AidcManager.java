// Stand-in for the Honeywell AIDC SDK: the manager that hands out barcode readers. It behaves as a
// device with no Honeywell scanner: the reader it creates has no profiles and cannot be claimed.
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;

public final class AidcManager {

    public interface CreatedCallback {
        void onCreated(AidcManager aidcManager);
    }

    private AidcManager() {
    }

    /** Reports the manager later on the main thread, as the service connection would. */
    public static void create(Context context, CreatedCallback callback) {
        new Handler(context.getMainLooper()).post(() -> callback.onCreated(new AidcManager()));
    }

    public BarcodeReader createBarcodeReader() throws InvalidScannerNameException {
        return new BarcodeReader();
    }
}

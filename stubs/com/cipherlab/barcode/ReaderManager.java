// Stand-in for the CipherLab barcode reader SDK: the reader service client. On a device without
// the CipherLab reader service it never connects, so no SERVICE_CONNECTED broadcast ever arrives
// and the output configuration stays as it is.
package com.cipherlab.barcode;

import android.content.Context;

import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;

public final class ReaderManager {

    private ReaderManager() {
    }

    public static ReaderManager InitInstance(Context context) {
        return new ReaderManager();
    }

    public void Release() {
    }

    /** Leaves the given configuration unchanged: there is no reader to read it from. */
    public void Get_ReaderOutputConfiguration(ReaderOutputConfiguration configuration) {
    }

    /** Does nothing: there is no reader to write the configuration to. */
    public void Set_ReaderOutputConfiguration(ReaderOutputConfiguration configuration) {
    }
}

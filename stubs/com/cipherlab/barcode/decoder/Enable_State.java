// Stand-in for the CipherLab barcode reader SDK: an on/off reader setting.
package com.cipherlab.barcode.decoder;

public enum Enable_State {
    FALSE
}

// Stand-in for the CipherLab barcode reader SDK: how scans are typed into the foreground app.
package com.cipherlab.barcode.decoder;

public enum KeyboardEmulationType {
    None,
    InputMethod
}

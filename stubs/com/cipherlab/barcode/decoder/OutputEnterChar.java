// Stand-in for the CipherLab barcode reader SDK: the suffix appended after each scan.
package com.cipherlab.barcode.decoder;

public enum OutputEnterChar {
    None
}

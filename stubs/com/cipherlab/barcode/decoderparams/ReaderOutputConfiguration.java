// Stand-in for the CipherLab barcode reader SDK: the reader's output settings.
package com.cipherlab.barcode.decoderparams;

import com.cipherlab.barcode.decoder.Enable_State;
import com.cipherlab.barcode.decoder.KeyboardEmulationType;
import com.cipherlab.barcode.decoder.OutputEnterChar;

public class ReaderOutputConfiguration {
    public KeyboardEmulationType enableKeyboardEmulation;
    public OutputEnterChar autoEnterChar;
    public Enable_State showCodeLen;
    public Enable_State showCodeType;
}

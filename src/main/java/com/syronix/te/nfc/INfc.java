/*
 * Callback through which an implementer receives an NFC event object.
 */
package com.syronix.te.nfc;

public interface INfc {
    void onNfcEvent(NFC nfc);
}

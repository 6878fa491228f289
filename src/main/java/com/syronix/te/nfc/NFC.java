package com.syronix.te.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import com.syronix.te.App;

/**
 * A tag seen by the reader. Its NDEF records are read at construction, in the reader callback
 * while the tag is still in the field, because the tag may be gone by the time they are used.
 */
public class NFC {
    private final NdefRecord[] records;

    public NFC(Tag tag) {
        this.records = readRecords(tag);
    }

    /** The tag's NDEF records; empty when it holds no NDEF message or could not be read. */
    public NdefRecord[] getRecords() {
        return records;
    }

    /**
     * Uses the message the system cached when it discovered the tag, and reads the tag only when
     * there is none.
     */
    private NdefRecord[] readRecords(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
            return new NdefRecord[0];
        }
        NdefMessage message = ndef.getCachedNdefMessage();
        if (message == null) {
            try (Ndef connection = ndef) {
                connection.connect();
                message = connection.getNdefMessage();
            } catch (Exception e) {
                App.getInstance().logError(this, "readRecords()", e);
            }
        }
        return message == null ? new NdefRecord[0] : message.getRecords();
    }
}

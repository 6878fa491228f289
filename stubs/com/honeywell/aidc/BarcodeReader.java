// Stand-in for the Honeywell AIDC SDK: a barcode reader on a device with no scanner. It has no
// profiles, claim() reports the scanner unavailable, and a trigger press delivers nothing.
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    /**
     * Listeners are only stored; unlike the Honeywell reader, which reports decodes and trigger
     * events to them, nothing here ever calls them.
     */
    private final List<BarcodeListener> barcodeListeners = new ArrayList<>();
    private final List<TriggerListener> triggerListeners = new ArrayList<>();

    BarcodeReader() {
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        barcodeListeners.remove(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        triggerListeners.remove(listener);
    }

    public List<String> getProfileNames() {
        return Collections.emptyList();
    }

    public boolean loadProfile(String name) {
        return false;
    }

    public Map<String, Object> getAllProperties() {
        return Collections.emptyMap();
    }

    /**
     * Ignores the map, unlike the Honeywell reader, which applies the given properties.
     */
    public void setProperties(Map<String, Object> properties) {
    }

    public void claim() throws ScannerUnavailableException {
        throw new ScannerUnavailableException("No scanner on this device");
    }

    public void release() {
    }

    public void softwareTrigger(boolean on) {
    }
}

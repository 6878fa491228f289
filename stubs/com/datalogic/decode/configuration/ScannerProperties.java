// Stand-in for the Datalogic decode SDK: the editable scanner settings. On a device without a
// Datalogic scanner the settings can be edited, but store() has no scanner to write them to.
package com.datalogic.decode.configuration;

import com.datalogic.decode.BarcodeManager;

public class ScannerProperties {

    public static class Property<T> {
        private T value;

        public void set(T value) {
            this.value = value;
        }
    }

    public static class KeyboardWedge {
        public final Property<Boolean> enable = new Property<>();
    }

    public static class IntentWedge {
        public final Property<Boolean> enable = new Property<>();
        public final Property<String> action = new Property<>();
        public final Property<String> category = new Property<>();
        public final Property<String> extraBarcodeType = new Property<>();
        public final Property<String> extraBarcodeString = new Property<>();
        public final Property<IntentDeliveryMode> deliveryMode = new Property<>();
    }

    public final KeyboardWedge keyboardWedge = new KeyboardWedge();
    public final IntentWedge intentWedge = new IntentWedge();

    public static ScannerProperties edit(BarcodeManager manager) {
        return new ScannerProperties();
    }

    public void store(BarcodeManager manager, boolean save) {
    }
}

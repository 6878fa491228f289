// Stand-in for the Urovo device SDK (android.device): the scanner service client. On a device
// without the Urovo scanner service decoding starts and stops with nothing to deliver.
package android.device;

public class ScanManager {
    public void switchOutputMode(int mode) {
    }

    public void startDecode() {
    }

    public void stopDecode() {
    }
}

// Stand-in for the Point Mobile device SDK: device information. Without the vendor's system
// service there is no serial number to report, so it is empty.
package device.sdk;

public class Information {
    public String getSerialNumber() {
        return "";
    }
}

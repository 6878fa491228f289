// Stand-in for the Point Mobile device SDK: one scanner decode result, whose text is toString().
package device.common;

public class DecodeResult {
    private String text = "";

    /** Clears the result so that the same object can be filled again. */
    public DecodeResult recycle() {
        text = "";
        return this;
    }

    @Override
    public String toString() {
        return text;
    }
}

// Stand-in for the Point Mobile device SDK: the scanner service client. On a device without the
// scanner service it only keeps the result type it is given and has no decode result to hand out.
package device.sdk;

import device.common.DecodeResult;

public class ScanManager {
    private int resultType;

    public int aDecodeGetResultType() {
        return resultType;
    }

    public void aDecodeSetResultType(int resultType) {
        this.resultType = resultType;
    }

    /** Leaves the result empty: there is no scanner to read a result from. */
    public void aDecodeGetResult(DecodeResult result) {
    }
}

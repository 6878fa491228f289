// Stand-in for the Point Mobile device SDK: the AIDL binder interface of the
// magnetic card reader service's result callback, holding only what the in-tree device.common services
// use: asBinder() and Stub.asInterface().
package device.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IIdtechResultCallback extends IInterface {

    abstract class Stub extends Binder implements IIdtechResultCallback {
        private static final String DESCRIPTOR = "device.common.IIdtechResultCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Null for a null binder, the local object in this process, otherwise a proxy. */
        public static IIdtechResultCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IIdtechResultCallback) {
                return (IIdtechResultCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IIdtechResultCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}

// Stand-in for the Point Mobile device SDK: the AIDL binder interface of the
// beacon service's interrupt callback, holding only what the in-tree device.common services
// use: asBinder() and Stub.asInterface().
package device.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IBeaconInterruptCallback extends IInterface {

    abstract class Stub extends Binder implements IBeaconInterruptCallback {
        private static final String DESCRIPTOR = "device.common.IBeaconInterruptCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Null for a null binder, the local object in this process, otherwise a proxy. */
        public static IBeaconInterruptCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBeaconInterruptCallback) {
                return (IBeaconInterruptCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IBeaconInterruptCallback {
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

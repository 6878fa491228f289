/*
 * Declares four remote operations, each aimed at a path string, and carries them between processes
 * over a binder. Stub.asInterface yields the local service object or a Proxy. Proxy packs the
 * arguments into a Parcel under a numbered code, and Stub.onTransact unpacks them and calls the
 * concrete method. read uses an out-buffer: only the buffer's length is sent, the service fills a
 * fresh array, and the reply copies the bytes back into the caller's array. A default
 * implementation registered once through setDefaultImpl takes the calls the remote does not
 * handle.
 */
package device.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISPIService extends IInterface {
    boolean open(String path, int speed) throws RemoteException;

    boolean close(String path) throws RemoteException;

    /**
     * data is an out-parameter: its contents are not sent, only its length, and after the call it
     * holds the bytes the service returned.
     */
    int read(String path, byte[] data, int len) throws RemoteException;

    /**
     * The whole array is sent, with offset and len passed beside it as plain ints for the service
     * to apply.
     */
    boolean write(String path, byte[] data, int offset, int len) throws RemoteException;

    public static abstract class Stub extends Binder implements ISPIService {
        /**
         * Heads every request and is checked with enforceInterface on arrival, so both ends must
         * use the identical string.
         */
        private static final String DESCRIPTOR = "device.common.ISPIService";
        /**
         * Proxy and onTransact must agree on each code; changing one side alone would route a call
         * to the wrong method.
         */
        static final int TRANSACTION_close = 2;
        static final int TRANSACTION_open = 1;
        static final int TRANSACTION_read = 3;
        static final int TRANSACTION_write = 4;

        /**
         * Registering under the descriptor lets queryLocalInterface return this object directly to
         * callers in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null binder gives null, a local binder of this type gives the service object itself, and
         * anything else is wrapped in a new Proxy.
         */
        public static ISPIService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local == null || !(local instanceof ISPIService)) {
                return new Proxy(binder);
            }
            return (ISPIService) local;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes are tested as an if-chain. Each branch checks the token, reads arguments in
         * Proxy's write order, and writes the no-exception header before the result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_open) {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = open(data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            } else if (code == TRANSACTION_close) {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = close(data.readString());
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            } else if (code == TRANSACTION_read) {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                // The request carries only the caller's buffer length, and -1 marks a null buffer
                // and yields null here. For example, a 64-byte caller buffer arrives as 64, and a
                // new zero-filled 64-byte array is handed to read.
                int _arg1_length = data.readInt();
                byte[] _arg1 = _arg1_length < 0 ? null : new byte[_arg1_length];
                int _result = read(_arg0, _arg1, data.readInt());
                reply.writeNoException();
                reply.writeInt(_result);
                // The result int goes before the filled array, the order in which Proxy reads them
                // back.
                reply.writeByteArray(_arg1);
                return true;
            } else if (code == TRANSACTION_write) {
                data.enforceInterface(DESCRIPTOR);
                // Arguments are evaluated left to right, so the first int read is offset and the
                // second is len, as Proxy wrote them.
                boolean _result = write(data.readString(), data.createByteArray(), data.readInt(), data.readInt());
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            } else if (code != INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class Proxy implements ISPIService {
            /**
             * Static, so it is shared by every Proxy of this interface in the process; it is set
             * only through Stub.setDefaultImpl.
             */
            public static ISPIService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return ISPIService.Stub.DESCRIPTOR;
            }

            public boolean open(String path, int speed) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISPIService.Stub.DESCRIPTOR);
                    _data.writeString(path);
                    _data.writeInt(speed);
                    // When transact reports the code unhandled and a default implementation
                    // exists, the call goes to that implementation; otherwise readException
                    // rethrows any exception from the service and the int reply becomes the
                    // boolean.
                    if (this.mRemote.transact(Stub.TRANSACTION_open, _data, _reply, 0) || ISPIService.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    }
                    return ISPIService.Stub.getDefaultImpl().open(path, speed);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean close(String path) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISPIService.Stub.DESCRIPTOR);
                    _data.writeString(path);
                    if (this.mRemote.transact(Stub.TRANSACTION_close, _data, _reply, 0) || ISPIService.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    }
                    return ISPIService.Stub.getDefaultImpl().close(path);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int read(String path, byte[] data, int len) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISPIService.Stub.DESCRIPTOR);
                    _data.writeString(path);
                    // Only the length is written, so the service can allocate a buffer of the same
                    // size; the caller's bytes never leave this process.
                    if (data == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(data.length);
                    }
                    _data.writeInt(len);
                    if (this.mRemote.transact(Stub.TRANSACTION_read, _data, _reply, 0) || ISPIService.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        int _result = _reply.readInt();
                        // Copies the returned bytes into the caller's own array, so the result
                        // reaches the caller through data as well as through the returned int.
                        _reply.readByteArray(data);
                        return _result;
                    }
                    return ISPIService.Stub.getDefaultImpl().read(path, data, len);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean write(String path, byte[] data, int offset, int len) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISPIService.Stub.DESCRIPTOR);
                    _data.writeString(path);
                    _data.writeByteArray(data);
                    _data.writeInt(offset);
                    _data.writeInt(len);
                    if (this.mRemote.transact(Stub.TRANSACTION_write, _data, _reply, 0) || ISPIService.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    }
                    return ISPIService.Stub.getDefaultImpl().write(path, data, offset, len);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * One registration per process: a second call throws, and a null argument returns false
         * and leaves the slot empty.
         */
        public static boolean setDefaultImpl(ISPIService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static ISPIService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Returns false or 0 from every method and null from asBinder without doing anything, which
     * makes it usable as the object passed to setDefaultImpl.
     */
    public static class Default implements ISPIService {
        public IBinder asBinder() {
            return null;
        }

        public boolean open(String path, int speed) throws RemoteException {
            return false;
        }

        public boolean close(String path) throws RemoteException {
            return false;
        }

        public int read(String path, byte[] data, int len) throws RemoteException {
            return 0;
        }

        public boolean write(String path, byte[] data, int offset, int len) throws RemoteException {
            return false;
        }
    }
}

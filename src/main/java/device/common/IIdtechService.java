/*
 * Declares ten remote operations and carries them between processes over a binder. A client turns
 * a service binder into this interface with Stub.asInterface. It gets back either the service
 * object itself, when that object lives in the same process, or a Proxy that packs each call's
 * arguments into a Parcel under a numbered transaction code. On the service side, Stub.onTransact
 * unpacks the same code and arguments, calls the concrete method and writes the result back. When
 * the remote side does not handle a code, Proxy falls back to a process-wide default
 * implementation registered once through setDefaultImpl.
 */
package device.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method may throw RemoteException because a call can cross a process boundary and its binder
 * transaction can fail.
 */
public interface IIdtechService extends IInterface {
    /**
     * The callback travels as a strong binder, so the service gets an object it can call back into
     * the caller's process; a null callback is written as a null binder.
     */
    int msr_Open(IIdtechResultCallback callback) throws RemoteException;

    int msr_Close() throws RemoteException;

    int msr_StartRead() throws RemoteException;

    int msr_StopRead() throws RemoteException;

    byte[] msr_Command(byte[] cmd) throws RemoteException;

    String getFirmwareVersion() throws RemoteException;

    boolean msr_startFirmwareUpdate() throws RemoteException;

    /**
     * The array is always marshalled in full, and len travels as a separate int after it, so len
     * does not trim what is sent.
     */
    boolean msr_sendFirmwareData(byte[] data, int len) throws RemoteException;

    boolean msr_endFirmwareUpdate() throws RemoteException;

    int msr_reset(int type) throws RemoteException;

    /**
     * Service-side base: a concrete service extends it and implements the ten methods, and binder
     * calls that arrive for this descriptor reach them through onTransact.
     */
    public static abstract class Stub extends Binder implements IIdtechService {
        /**
         * Written at the head of every request and checked with enforceInterface on arrival, so
         * client and service must use the identical string.
         */
        private static final String DESCRIPTOR = "device.common.IIdtechService";
        /**
         * Transaction codes name each method on the wire; Proxy and onTransact must agree on every
         * number, and renumbering one side alone would dispatch a call to the wrong method.
         */
        static final int TRANSACTION_getFirmwareVersion = 6;
        static final int TRANSACTION_msr_Close = 2;
        static final int TRANSACTION_msr_Command = 5;
        static final int TRANSACTION_msr_Open = 1;
        static final int TRANSACTION_msr_StartRead = 3;
        static final int TRANSACTION_msr_StopRead = 4;
        static final int TRANSACTION_msr_endFirmwareUpdate = 9;
        static final int TRANSACTION_msr_reset = 10;
        static final int TRANSACTION_msr_sendFirmwareData = 8;
        static final int TRANSACTION_msr_startFirmwareUpdate = 7;

        /**
         * Registering this object under the descriptor is what lets queryLocalInterface find it
         * when client and service share a process, so those calls skip marshalling.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the service object itself when the binder is local and
         * of this type, and otherwise a new Proxy that marshals every call.
         */
        public static IIdtechService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local == null || !(local instanceof IIdtechService)) {
                return new Proxy(binder);
            }
            return (IIdtechService) local;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first checks the interface token, then reads arguments in exactly the order
         * Proxy wrote them and runs the method. It writes a no-exception header before the result
         * so that Proxy's readException passes and the following read lines up.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is answered with the descriptor so a peer can check which
            // interface this binder serves.
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_msr_Open:
                        data.enforceInterface(DESCRIPTOR);
                        int _result = msr_Open(IIdtechResultCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    case TRANSACTION_msr_Close:
                        data.enforceInterface(DESCRIPTOR);
                        int _result2 = msr_Close();
                        reply.writeNoException();
                        reply.writeInt(_result2);
                        return true;
                    case TRANSACTION_msr_StartRead:
                        data.enforceInterface(DESCRIPTOR);
                        int _result3 = msr_StartRead();
                        reply.writeNoException();
                        reply.writeInt(_result3);
                        return true;
                    case TRANSACTION_msr_StopRead:
                        data.enforceInterface(DESCRIPTOR);
                        int _result4 = msr_StopRead();
                        reply.writeNoException();
                        reply.writeInt(_result4);
                        return true;
                    case TRANSACTION_msr_Command:
                        data.enforceInterface(DESCRIPTOR);
                        // The returned array, which may be null, is written whole, and Proxy
                        // rebuilds it with createByteArray as a new array.
                        byte[] _result5 = msr_Command(data.createByteArray());
                        reply.writeNoException();
                        reply.writeByteArray(_result5);
                        return true;
                    case TRANSACTION_getFirmwareVersion:
                        data.enforceInterface(DESCRIPTOR);
                        String _result6 = getFirmwareVersion();
                        reply.writeNoException();
                        reply.writeString(_result6);
                        return true;
                    case TRANSACTION_msr_startFirmwareUpdate:
                        data.enforceInterface(DESCRIPTOR);
                        boolean _result7 = msr_startFirmwareUpdate();
                        reply.writeNoException();
                        // Booleans travel as ints, 1 for true and 0 for false; Proxy treats any
                        // nonzero value as true.
                        reply.writeInt(_result7 ? 1 : 0);
                        return true;
                    case TRANSACTION_msr_sendFirmwareData:
                        data.enforceInterface(DESCRIPTOR);
                        // Java evaluates the arguments left to right, so the array is read before
                        // len, the same order msr_sendFirmwareData in Proxy writes them.
                        boolean _result8 = msr_sendFirmwareData(data.createByteArray(), data.readInt());
                        reply.writeNoException();
                        reply.writeInt(_result8 ? 1 : 0);
                        return true;
                    case TRANSACTION_msr_endFirmwareUpdate:
                        data.enforceInterface(DESCRIPTOR);
                        boolean _result9 = msr_endFirmwareUpdate();
                        reply.writeNoException();
                        reply.writeInt(_result9 ? 1 : 0);
                        return true;
                    case TRANSACTION_msr_reset:
                        data.enforceInterface(DESCRIPTOR);
                        int _result10 = msr_reset(data.readInt());
                        reply.writeNoException();
                        reply.writeInt(_result10);
                        return true;
                    // Codes outside this set go to Binder's default handling.
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        private static class Proxy implements IIdtechService {
            /**
             * Static, so it is shared by every Proxy of this interface in the process; it is set
             * only through Stub.setDefaultImpl.
             */
            public static IIdtechService sDefaultImpl;
            /**
             * The remote binder every transaction goes through; asBinder hands out this same
             * object.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IIdtechService.Stub.DESCRIPTOR;
            }

            /**
             * Both Parcels come from the pool through obtain and go back to it in the finally
             * block on every path, including exceptions.
             */
            public int msr_Open(IIdtechResultCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IIdtechService.Stub.DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    // transact returns false when the remote did not handle the code, and only
                    // then, if a default implementation is registered, is the call redirected to
                    // it. Otherwise the reply is read, and readException rethrows any exception
                    // the service reported.
                    if (this.mRemote.transact(Stub.TRANSACTION_msr_Open, _data, _reply, 0) || IIdtechService.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return IIdtechService.Stub.getDefaultImpl().msr_Open(cb);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int msr_Close() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IIdtechService.Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_msr_Close, _data, _reply, 0) || IIdtechService.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return IIdtechService.Stub.getDefaultImpl().msr_Close();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int msr_StartRead() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IIdtechService.Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_msr_StartRead, _data, _reply, 0) || IIdtechService.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return IIdtechService.Stub.getDefaultImpl().msr_StartRead();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int msr_StopRead() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IIdtechService.Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_msr_StopRead, _data, _reply, 0) || IIdtechService.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return IIdtechService.Stub.getDefaultImpl().msr_StopRead();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The command array goes out whole, and the reply array is newly created rather than
             * written into command.
             */
            public byte[] msr_Command(byte[] command) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IIdtechService.Stub.DESCRIPTOR);
                    _data.writeByteArray(command);
                    if (this.mRemote.transact(Stub.TRANSACTION_msr_Command, _data, _reply, 0) || IIdtechService.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.createByteArray();
                    }
                    return IIdtechService.Stub.getDefaultImpl().msr_Command(command);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getFirmwareVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IIdtechService.Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_getFirmwareVersion, _data, _reply, 0) || IIdtechService.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readString();
                    }
                    return IIdtechService.Stub.getDefaultImpl().getFirmwareVersion();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean msr_startFirmwareUpdate() throws RemoteException {
                // Starts false so that a zero reply yields false; a reply int of 1, or of any
                // other nonzero value such as 7, yields true.
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IIdtechService.Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_msr_startFirmwareUpdate, _data, _reply, 0) || IIdtechService.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    }
                    return IIdtechService.Stub.getDefaultImpl().msr_startFirmwareUpdate();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean msr_sendFirmwareData(byte[] data, int len) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IIdtechService.Stub.DESCRIPTOR);
                    _data.writeByteArray(data);
                    // len follows the array in the request, the order in which onTransact reads
                    // them back.
                    _data.writeInt(len);
                    if (this.mRemote.transact(Stub.TRANSACTION_msr_sendFirmwareData, _data, _reply, 0) || IIdtechService.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    }
                    return IIdtechService.Stub.getDefaultImpl().msr_sendFirmwareData(data, len);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean msr_endFirmwareUpdate() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IIdtechService.Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_msr_endFirmwareUpdate, _data, _reply, 0) || IIdtechService.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() != 0) {
                            _result = true;
                        }
                        return _result;
                    }
                    return IIdtechService.Stub.getDefaultImpl().msr_endFirmwareUpdate();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int msr_reset(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IIdtechService.Stub.DESCRIPTOR);
                    _data.writeInt(type);
                    if (this.mRemote.transact(Stub.TRANSACTION_msr_reset, _data, _reply, 0) || IIdtechService.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return IIdtechService.Stub.getDefaultImpl().msr_reset(type);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Allows one registration per process: a second call throws even when the same object is
         * passed again, and a null argument returns false and leaves the slot empty.
         */
        public static boolean setDefaultImpl(IIdtechService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        /**
         * Returns null until setDefaultImpl succeeds; while it is null, proxies read the reply
         * even after a transaction the remote did not handle.
         */
        public static IIdtechService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Implementation whose methods return 0, false or null without doing anything, and whose
     * asBinder is null, so it is not tied to any binder; it can serve as the object passed to
     * setDefaultImpl.
     */
    public static class Default implements IIdtechService {
        public IBinder asBinder() {
            return null;
        }

        public int msr_Open(IIdtechResultCallback callback) throws RemoteException {
            return 0;
        }

        public int msr_Close() throws RemoteException {
            return 0;
        }

        public int msr_StartRead() throws RemoteException {
            return 0;
        }

        public int msr_StopRead() throws RemoteException {
            return 0;
        }

        public byte[] msr_Command(byte[] cmd) throws RemoteException {
            return null;
        }

        public String getFirmwareVersion() throws RemoteException {
            return null;
        }

        public boolean msr_startFirmwareUpdate() throws RemoteException {
            return false;
        }

        public boolean msr_sendFirmwareData(byte[] data, int len) throws RemoteException {
            return false;
        }

        public boolean msr_endFirmwareUpdate() throws RemoteException {
            return false;
        }

        public int msr_reset(int type) throws RemoteException {
            return 0;
        }
    }
}

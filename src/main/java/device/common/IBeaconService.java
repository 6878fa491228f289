/*
 * Defines a Binder IPC contract for a beacon device service and the code that carries its calls
 * between processes. A client gets an IBeaconService from an IBinder through Stub.asInterface.
 * That returns the service object itself when it lives in the same process, and otherwise wraps
 * the binder in Proxy. Each Proxy method writes the interface token and its arguments into a
 * Parcel, sends them under a fixed transaction code, and reads back an exception header and then
 * the result. Stub.onTransact decodes the same layout in the same order, calls the concrete
 * implementation and writes the reply, and a process-wide fallback set through Stub.setDefaultImpl
 * answers codes the remote side does not handle.
 */
package device.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method can throw RemoteException because, when reached through Proxy, it runs as a
 * blocking transaction in another process. Most setters and device commands return an int status
 * chosen by the implementation, and no status values are fixed at this layer.
 */
public interface IBeaconService extends IInterface {
    /**
     * String results travel through writeString and readString, so a null returned by the service
     * reaches the caller as null rather than failing in transit.
     */
    String getDeviceId() throws RemoteException;

    int setUuid(byte[] uuid) throws RemoteException;

    /**
     * The caller supplies the buffer. Through Proxy only its length travels to the service, and
     * the bytes the service fills in are copied back into this same array when the call returns.
     */
    int getUuid(byte[] uuid) throws RemoteException;

    int setMajorNumber(int numMajor) throws RemoteException;

    int getMajorNumber() throws RemoteException;

    int setMinorNumber(int numMinor) throws RemoteException;

    int getMinorNumber() throws RemoteException;

    int setTxPowerLevel(int powerLevel) throws RemoteException;

    int getTxPowerLevel() throws RemoteException;

    /**
     * This is the only 64-bit argument in the contract, so the write in Proxy and the read in
     * onTransact must both stay long-sized or the service would receive a wrong value.
     */
    int setTxInterval(long interval) throws RemoteException;

    long getTxInterval() throws RemoteException;

    int setCompanyId(int id) throws RemoteException;

    int getCompanyId() throws RemoteException;

    int setAdvertisingOnOff(boolean isOn) throws RemoteException;

    int setPowerOnOff(boolean isOn) throws RemoteException;

    int startAdvertisingWhenDevicePowerOff(boolean isOn) throws RemoteException;

    String getMacAddress() throws RemoteException;

    int setDfuMode() throws RemoteException;

    int setReinitialize() throws RemoteException;

    String getFirmwareVersion() throws RemoteException;

    int ctrl_getfd() throws RemoteException;

    int ctrl_open(String path, int flags) throws RemoteException;

    void ctrl_close(int cmd) throws RemoteException;

    /**
     * Unlike getUuid, the whole array content is sent to the service, and the array the service
     * ends with is copied back into arrayRet. len travels as a separate int and is not compared
     * with the array length at this layer.
     */
    int ctrl_readArray(int cmd, byte[] arrayRet, int len) throws RemoteException;

    /**
     * Sends len and then length as separate ints after the array, and copies the array back on
     * return in the same way as ctrl_readArray.
     */
    int ctrl_writeArray(int cmd, byte[] arrayRet, int len, int length) throws RemoteException;

    /**
     * The callback travels as a binder reference, so the service receives an object that calls
     * back into this process rather than a copy of it.
     */
    boolean registerCallback(IBeaconInterruptCallback cb) throws RemoteException;

    boolean unregisterCallback(IBeaconInterruptCallback cb) throws RemoteException;

    /**
     * Fallback that does nothing. Every int and long method returns 0, every String method returns
     * null, both boolean methods return false, ctrl_close returns without effect, and asBinder
     * returns null. It can serve as a base for an object passed to Stub.setDefaultImpl that
     * overrides only the methods it needs.
     */
    public static class Default implements IBeaconService {
        public IBinder asBinder() {
            return null;
        }

        public void ctrl_close(int cmd) throws RemoteException {
        }

        public int ctrl_getfd() throws RemoteException {
            return 0;
        }

        public int ctrl_open(String path, int flags) throws RemoteException {
            return 0;
        }

        public int ctrl_readArray(int cmd, byte[] arrayRet, int len) throws RemoteException {
            return 0;
        }

        public int ctrl_writeArray(int cmd, byte[] arrayRet, int len, int length) throws RemoteException {
            return 0;
        }

        public int getCompanyId() throws RemoteException {
            return 0;
        }

        public String getDeviceId() throws RemoteException {
            return null;
        }

        public String getFirmwareVersion() throws RemoteException {
            return null;
        }

        public String getMacAddress() throws RemoteException {
            return null;
        }

        public int getMajorNumber() throws RemoteException {
            return 0;
        }

        public int getMinorNumber() throws RemoteException {
            return 0;
        }

        public long getTxInterval() throws RemoteException {
            return 0L;
        }

        public int getTxPowerLevel() throws RemoteException {
            return 0;
        }

        public int getUuid(byte[] uuid) throws RemoteException {
            return 0;
        }

        public boolean registerCallback(IBeaconInterruptCallback cb) throws RemoteException {
            return false;
        }

        public int setAdvertisingOnOff(boolean isOn) throws RemoteException {
            return 0;
        }

        public int setCompanyId(int id) throws RemoteException {
            return 0;
        }

        public int setDfuMode() throws RemoteException {
            return 0;
        }

        public int setMajorNumber(int numMajor) throws RemoteException {
            return 0;
        }

        public int setMinorNumber(int numMinor) throws RemoteException {
            return 0;
        }

        public int setPowerOnOff(boolean isOn) throws RemoteException {
            return 0;
        }

        public int setReinitialize() throws RemoteException {
            return 0;
        }

        public int setTxInterval(long interval) throws RemoteException {
            return 0;
        }

        public int setTxPowerLevel(int powerLevel) throws RemoteException {
            return 0;
        }

        public int setUuid(byte[] uuid) throws RemoteException {
            return 0;
        }

        public int startAdvertisingWhenDevicePowerOff(boolean isOn) throws RemoteException {
            return 0;
        }

        public boolean unregisterCallback(IBeaconInterruptCallback cb) throws RemoteException {
            return false;
        }
    }

    /**
     * Server-side base class: a service extends this and implements the interface methods. The
     * Binder framework delivers each incoming transaction to onTransact, which unpacks it and
     * dispatches to those methods on the service's own thread pool.
     */
    public static abstract class Stub extends Binder implements IBeaconService {
        /**
         * Used at every token write, every enforceInterface check, attachInterface and
         * queryLocalInterface. It must match the service's own descriptor, or every call is
         * rejected.
         */
        private static final String DESCRIPTOR = "device.common.IBeaconService";

        /**
         * Transaction codes are the wire contract between Proxy and onTransact. The switch and the
         * proxy methods both use these constants, so a code is changed in one place.
         */
        static final int TRANSACTION_registerCallback = 21;

        /**
         * Together the codes run from 1 to 27 with no gaps or duplicates; the order they are
         * declared in carries no meaning. A code with no case in onTransact goes to Binder's
         * default handling, which makes transact return false in the caller and triggers the
         * fallback in Proxy.
         */
        static final int TRANSACTION_unregisterCallback = 22;

        static final int TRANSACTION_ctrl_getfd = 23;

        static final int TRANSACTION_ctrl_open = 24;

        static final int TRANSACTION_ctrl_close = 25;

        static final int TRANSACTION_ctrl_readArray = 26;

        static final int TRANSACTION_ctrl_writeArray = 27;

        static final int TRANSACTION_getMajorNumber = 5;

        static final int TRANSACTION_getMinorNumber = 6;

        static final int TRANSACTION_getTxPowerLevel = 7;

        static final int TRANSACTION_getTxInterval = 8;

        static final int TRANSACTION_getUuid = 9;

        static final int TRANSACTION_setAdvertisingOnOff = 10;

        static final int TRANSACTION_setDfuMode = 11;

        static final int TRANSACTION_setPowerOnOff = 12;

        static final int TRANSACTION_setCompanyId = 13;

        static final int TRANSACTION_setMajorNumber = 14;

        static final int TRANSACTION_setMinorNumber = 15;

        static final int TRANSACTION_setReinitialize = 16;

        static final int TRANSACTION_setTxPowerLevel = 17;

        static final int TRANSACTION_setTxInterval = 18;

        static final int TRANSACTION_setUuid = 19;

        static final int TRANSACTION_startAdvertisingWhenDevicePowerOff = 20;

        static final int TRANSACTION_getCompanyId = 4;

        static final int TRANSACTION_getDeviceId = 1;

        static final int TRANSACTION_getFirmwareVersion = 2;

        static final int TRANSACTION_getMacAddress = 3;

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface finds
         * it when the binder is used inside its own process. Without this, even same-process
         * callers would be routed through Proxy and parcels.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Picks how a client reaches the service. A null binder gives null. A binder whose local
         * interface under DESCRIPTOR is an IBeaconService is returned as is, so calls become plain
         * method calls and arrays are passed by reference. Any other binder, such as one from
         * another process, is wrapped in a new Proxy on each call.
         */
        public static IBeaconService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local != null && local instanceof IBeaconService)
                return (IBeaconService)local;
            return new Proxy(obj);
        }

        /**
         * The service object is its own binder, so this is the object handed to other processes
         * when the service is shared.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token first, reads arguments in exactly the order the matching
         * Proxy method wrote them, calls the implementation, and writes writeNoException before
         * the result, which is the order Proxy reads back. If the implementation throws,
         * writeNoException is skipped and Binder records the exception in the reply, where Proxy's
         * readException rethrows it. Returning true marks the code as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                default:
                    // Binder.onTransact handles the framework's reserved codes and returns false
                    // for any other unknown code, which the caller sees as an unhandled
                    // transaction.
                    return super.onTransact(code, data, reply, flags);
                // INTERFACE_TRANSACTION: reply with the interface descriptor
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getDeviceId: {
                    // enforceInterface throws a SecurityException when the token the caller wrote
                    // differs from DESCRIPTOR. It also consumes the token, so the argument reads
                    // that follow start at the right position; every case repeats this step.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getDeviceId();
                    reply.writeNoException();
                    // writeString accepts null, so a null id from the implementation is sent and
                    // read back as null by Proxy.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getFirmwareVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getFirmwareVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getMacAddress: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getMacAddress();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getCompanyId: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getCompanyId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getMajorNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getMajorNumber();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getMinorNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getMinorNumber();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getTxPowerLevel: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getTxPowerLevel();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getTxInterval: {
                    data.enforceInterface(DESCRIPTOR);
                    // The result is written with writeLong to match the readLong in
                    // Proxy.getTxInterval; a mismatch in width would corrupt the value the caller
                    // reads.
                    long _result = getTxInterval();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getUuid: {
                    data.enforceInterface(DESCRIPTOR);
                    // Only the array length arrives here, not its contents, because Proxy sends
                    // just uuid.length or -1. For example, a 16-byte caller buffer yields a fresh
                    // zero-filled byte[16] for the implementation to fill.
                    int _length = data.readInt();
                    byte[] _arg0;
                    // Any negative length, which Proxy sends as -1 for a null buffer, gives the
                    // implementation null instead of an array.
                    if (_length < 0) {
                        _arg0 = null;
                    } else {
                        _arg0 = new byte[_length];
                    }
                    int _result = getUuid(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // The filled buffer goes back after the int result. Proxy reads the result
                    // first and then copies these bytes into the caller's array, so the two writes
                    // must stay in this order.
                    reply.writeByteArray(_arg0);
                    return true;
                }
                case TRANSACTION_setAdvertisingOnOff: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints. Any nonzero value counts as true here, while Proxy
                    // itself only ever sends 1 or 0.
                    boolean _arg0 = data.readInt() != 0;
                    int _result = setAdvertisingOnOff(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setDfuMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = setDfuMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setPowerOnOff: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    int _result = setPowerOnOff(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setCompanyId: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int is passed on unchanged; no range check happens at this layer, so any
                    // limits on the value belong to the implementation.
                    int _arg0 = data.readInt();
                    int _result = setCompanyId(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setMajorNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = setMajorNumber(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setMinorNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = setMinorNumber(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setReinitialize: {
                    data.enforceInterface(DESCRIPTOR);
                    // No-argument commands still check the token before running; only the int
                    // status is written back.
                    int _result = setReinitialize();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setTxPowerLevel: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = setTxPowerLevel(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setTxInterval: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads 8 bytes to match Proxy's writeLong. Reading an int here would give the
                    // implementation a wrong interval.
                    long _arg0 = data.readLong();
                    int _result = setTxInterval(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setUuid: {
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray returns a new array holding the sent bytes, or null when
                    // Proxy wrote a null array, so the implementation can receive null here.
                    byte[] _arg0 = data.createByteArray();
                    int _result = setUuid(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startAdvertisingWhenDevicePowerOff: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    int _result = startAdvertisingWhenDevicePowerOff(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The binder read here is converted with
                    // IBeaconInterruptCallback.Stub.asInterface before being handed to the
                    // implementation. Proxy writes a null binder when the caller passed a null
                    // callback.
                    IBeaconInterruptCallback _arg0 = IBeaconInterruptCallback.Stub.asInterface(data.readStrongBinder());
                    boolean _result = registerCallback(_arg0);
                    reply.writeNoException();
                    // The boolean result is sent as 1 or 0, and Proxy turns any nonzero int back
                    // into true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IBeaconInterruptCallback _arg0 = IBeaconInterruptCallback.Stub.asInterface(data.readStrongBinder());
                    boolean _result = unregisterCallback(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_ctrl_getfd: {
                    data.enforceInterface(DESCRIPTOR);
                    // Only the token is checked; the int the implementation returns is written
                    // back as is.
                    int _result = ctrl_getfd();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_ctrl_open: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the path string first and then the flags int, the same order
                    // Proxy.ctrl_open writes them.
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    int _result = ctrl_open(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_ctrl_close: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // ctrl_close has no result, but writeNoException still goes into the reply so
                    // that Proxy's readException can tell success from a thrown exception.
                    ctrl_close(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_ctrl_readArray: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Unlike the getUuid case, the full contents of the caller's array arrive
                    // here. The implementation gets a fresh array built from the parcel, not the
                    // caller's object, so its changes reach the caller only through the array
                    // written back below.
                    byte[] _arg1 = data.createByteArray();
                    int _arg2 = data.readInt();
                    int _result = ctrl_readArray(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // The array is sent back after the result even when the implementation left it
                    // unchanged, because Proxy always reads an int and then an array from this
                    // reply.
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_ctrl_writeArray: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    int _arg2 = data.readInt();
                    // Reads cmd, the array, len and length in the order Proxy.ctrl_writeArray
                    // wrote them; reordering either side would swap the two ints.
                    int _arg3 = data.readInt();
                    int _result = ctrl_writeArray(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // As in ctrl_readArray, the possibly changed array follows the result so Proxy
                    // can copy it into the caller's buffer.
                    reply.writeByteArray(_arg1);
                    return true;
                }
            }
        }

        private static class Proxy implements IBeaconService {
            /**
             * Binder of the remote service. Every call goes through it, and asBinder returns it so
             * the proxy can be passed on or compared by binder identity.
             */
            private IBinder mRemote;

            /**
             * Fallback shared by every Proxy in the process, read through Stub.getDefaultImpl;
             * within this interface it is written only by Stub.setDefaultImpl.
             */
            public static IBeaconService sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Returns the same DESCRIPTOR string that every call writes as its interface token.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Shape shared by all Proxy methods: obtain two parcels, write the token, transact
             * with flags 0 so the call blocks until the reply arrives, then read the exception
             * header before the result.
             */
            public String getDeviceId() throws RemoteException {
                // Parcels come from a pool and return to it in the finally block, so they are
                // recycled on every path, including a returned fallback result and a thrown
                // exception.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote side did not handle this code, for
                    // example a service whose onTransact has no case for it.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getDeviceId, _data, _reply, 0);
                    // The fallback runs only when the remote rejected the code and a default
                    // implementation has been set; with none set, execution continues and reads
                    // the reply.
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().getDeviceId();
                    // readException rethrows any exception the service recorded in place of
                    // writeNoException, so a failure in the remote implementation surfaces here
                    // instead of as a result value.
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getFirmwareVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getFirmwareVersion, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().getFirmwareVersion();
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getMacAddress() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getMacAddress, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().getMacAddress();
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getCompanyId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getCompanyId, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().getCompanyId();
                    _reply.readException();
                    // Reads the int that the getCompanyId case wrote right after writeNoException.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getMajorNumber() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getMajorNumber, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().getMajorNumber();
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getMinorNumber() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getMinorNumber, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().getMinorNumber();
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getTxPowerLevel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getTxPowerLevel, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().getTxPowerLevel();
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public long getTxInterval() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getTxInterval, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().getTxInterval();
                    _reply.readException();
                    // Reads a long to match the writeLong in onTransact's getTxInterval case.
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getUuid(byte[] uuid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the length is sent, -1 for null, because the service just fills the
                    // buffer and never needs its current contents.
                    if (uuid == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(uuid.length);
                    }
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_getUuid, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().getUuid(uuid);
                    _reply.readException();
                    int _result = _reply.readInt();
                    // readByteArray copies the returned bytes into the caller's own array, so the
                    // data reaches the caller through uuid rather than as a new array. Parcel
                    // throws a RuntimeException if the returned length differs from uuid.length.
                    // For example, passing a byte[16] gets its 16 bytes overwritten in place.
                    _reply.readByteArray(uuid);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setAdvertisingOnOff(boolean isOn) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Encoded as 1 or 0; onTransact treats any nonzero int as true.
                    _data.writeInt(isOn ? 1 : 0);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_setAdvertisingOnOff, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().setAdvertisingOnOff(isOn);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setDfuMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent for this command; the reply holds the exception
                    // header and an int status.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_setDfuMode, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().setDfuMode();
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setPowerOnOff(boolean isOn) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isOn ? 1 : 0);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_setPowerOnOff, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().setPowerOnOff(isOn);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setCompanyId(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The int is written unchanged; no range check happens on the client side
                    // either.
                    _data.writeInt(id);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_setCompanyId, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().setCompanyId(id);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setMajorNumber(int numMajor) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(numMajor);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_setMajorNumber, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().setMajorNumber(numMajor);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setMinorNumber(int numMinor) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(numMinor);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_setMinorNumber, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().setMinorNumber(numMinor);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setReinitialize() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_setReinitialize, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().setReinitialize();
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setTxPowerLevel(int powerLevel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(powerLevel);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_setTxPowerLevel, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().setTxPowerLevel(powerLevel);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setTxInterval(long interval) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // 64-bit write, paired with readLong in onTransact; the status comes back as
                    // an int.
                    _data.writeLong(interval);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_setTxInterval, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().setTxInterval(interval);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setUuid(byte[] uuid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the length and then the bytes; a null uuid is sent as a null array and
                    // the service receives null.
                    _data.writeByteArray(uuid);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_setUuid, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().setUuid(uuid);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int startAdvertisingWhenDevicePowerOff(boolean isOn) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isOn ? 1 : 0);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_startAdvertisingWhenDevicePowerOff, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().startAdvertisingWhenDevicePowerOff(isOn);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean registerCallback(IBeaconInterruptCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean _result;
                    IBinder iBinder;
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // asBinder yields the binder that represents the callback; a null callback is
                    // sent as a null binder instead of failing here.
                    if (cb != null) {
                        iBinder = cb.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    // The binder goes out as a strong reference, so the service can call back into
                    // this process through it after this call returns.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().registerCallback(cb);
                    _reply.readException();
                    // Any nonzero int from the service means true.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    } else {
                        _result = false;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean unregisterCallback(IBeaconInterruptCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean _result;
                    IBinder iBinder;
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (cb != null) {
                        iBinder = cb.asBinder();
                    } else {
                        iBinder = null;
                    }
                    _data.writeStrongBinder(iBinder);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().unregisterCallback(cb);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    } else {
                        _result = false;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int ctrl_getfd() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_ctrl_getfd, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().ctrl_getfd();
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int ctrl_open(String path, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    _data.writeInt(flags);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_ctrl_open, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().ctrl_open(path, flags);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Returns nothing, yet still waits for the reply and reads its header so an exception
             * in the remote ctrl_close reaches the caller.
             */
            public void ctrl_close(int cmd) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cmd);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_ctrl_close, _data, _reply, 0);
                    // The void fallback needs its own block because there is no value to return
                    // from the default implementation.
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null) {
                        IBeaconService.Stub.getDefaultImpl().ctrl_close(cmd);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int ctrl_readArray(int cmd, byte[] arrayRet, int len) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cmd);
                    // The array's full contents go out, followed by len as a separate int; len is
                    // not compared with arrayRet.length here.
                    _data.writeByteArray(arrayRet);
                    _data.writeInt(len);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_ctrl_readArray, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().ctrl_readArray(cmd, arrayRet, len);
                    _reply.readException();
                    int _result = _reply.readInt();
                    // The array sent back by the service overwrites arrayRet in place after the
                    // int result is read, so the caller sees the service's bytes in its own array.
                    // Parcel throws a RuntimeException if the returned length differs from
                    // arrayRet.length.
                    _reply.readByteArray(arrayRet);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int ctrl_writeArray(int cmd, byte[] arrayRet, int len, int length) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(cmd);
                    // Write order is cmd, array, len, length, the order onTransact reads them in.
                    _data.writeByteArray(arrayRet);
                    _data.writeInt(len);
                    _data.writeInt(length);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_ctrl_writeArray, _data, _reply, 0);
                    if (!_status && IBeaconService.Stub.getDefaultImpl() != null)
                        return IBeaconService.Stub.getDefaultImpl().ctrl_writeArray(cmd, arrayRet, len, length);
                    _reply.readException();
                    int _result = _reply.readInt();
                    // Copies the service's version of the array into arrayRet in place, with the
                    // same length rule as ctrl_readArray.
                    _reply.readByteArray(arrayRet);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Installs the fallback once per process. A call made after a non-null impl was stored
         * throws IllegalStateException. A null impl stores nothing and returns false, so a later
         * call with a real object still succeeds.
         */
        public static boolean setDefaultImpl(IBeaconService impl) {
            if (Proxy.sDefaultImpl != null)
                throw new IllegalStateException("setDefaultImpl() called twice");
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns the fallback that Proxy consults when transact reports an unhandled code, or
         * null when none has been set.
         */
        public static IBeaconService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}

/*
 * Defines the binder contract for running a rule call in another process. execute sends a call
 * key, an optional request descriptor and an IRuleHost callback, and returns a descriptor to read
 * the outcome from; cancel names a call key to stop. Proxy packs these fields into a parcel on the
 * calling side, Stub unpacks them in the same order and calls the implementor, and asInterface
 * chooses between the local object and a new Proxy. A shared default implementation, installed at
 * most once, answers calls whose transact returns false.
 */
package com.zalveria.source.rule;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IRuleEngine extends IInterface {
    void cancel(String callKey) throws RemoteException;

    ParcelFileDescriptor execute(String callKey, ParcelFileDescriptor request, IRuleHost host) throws RemoteException;

    abstract class Stub extends Binder implements IRuleEngine {
        private static final String DESCRIPTOR = "com.zalveria.source.rule.IRuleEngine";

        /**
         * These codes must equal the literals Proxy passes to transact and onTransact compares
         * against; changing one side alone breaks dispatch.
         */
        static final int TRANSACTION_cancel = 2;
        static final int TRANSACTION_execute = 1;

        public static class Proxy implements IRuleEngine {
            public static IRuleEngine sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void cancel(String callKey) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(callKey);
                    // Flag 1 sends the call one-way, so there is no reply parcel and no remote
                    // exception to read; the default runs only when transact returns false.
                    if (this.mRemote.transact(2, data, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().cancel(callKey);
                } finally {
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public ParcelFileDescriptor execute(String callKey, ParcelFileDescriptor request, IRuleHost host) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ParcelFileDescriptor result = null;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(callKey);
                    // An int 1 or 0 tells the receiver whether a descriptor follows, and
                    // onTransact reads this flag before unparceling.
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(host != null ? host.asBinder() : null);
                    if (!this.mRemote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().execute(callKey, request, host);
                    }
                    // Rethrows any exception the remote side wrote into the reply, before the
                    // result flag is read.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = ParcelFileDescriptor.CREATOR.createFromParcel(reply);
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public static IRuleEngine asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IRuleEngine)) {
                return (IRuleEngine) localInterface;
            }
            return new Proxy(binder);
        }

        public static IRuleEngine getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(IRuleEngine impl) {
            // Throws once a default is installed, even for a null argument; a null first call
            // returns false and leaves the slot empty.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface(DESCRIPTOR);
                // Reads fields in exactly the order Proxy.execute wrote them: key, presence flag
                // with optional descriptor, then the host binder.
                ParcelFileDescriptor result = execute(data.readString(), data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null, IRuleHost.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    // Write flag 1 marks the descriptor as a return value, so this process's copy
                    // is closed once written.
                    result.writeToParcel(reply, 1);
                    return true;
                }
                reply.writeInt(0);
                return true;
            }
            if (code == 2) {
                data.enforceInterface(DESCRIPTOR);
                cancel(data.readString());
                return true;
            }
            // The code compared here is answered with the descriptor string; every other unknown
            // code goes to Binder's own handling.
            if (code != 1598968902) {
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }
    }

    /**
     * Inert engine: null binder, null result, and cancel does nothing.
     */
    class Default implements IRuleEngine {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public ParcelFileDescriptor execute(String callKey, ParcelFileDescriptor request, IRuleHost host) {
            return null;
        }

        @Override
        public void cancel(String callKey) {
        }
    }
}

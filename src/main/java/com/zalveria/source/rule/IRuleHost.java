/*
 * Defines the callback binder handed to IRuleEngine.execute, through which one optional descriptor
 * is sent and one optional descriptor comes back. Proxy writes the call into a parcel for the
 * remote side, Stub reads it back and calls the implementor's request, and asInterface returns the
 * local Stub for a binder in this process or a new Proxy otherwise. Unlike the engine's cancel,
 * request is a two-way call, so the caller waits for the reply before it can return.
 */
package com.zalveria.source.rule;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IRuleHost extends IInterface {
    ParcelFileDescriptor request(ParcelFileDescriptor requestDescriptor) throws RemoteException;

    abstract class Stub extends Binder implements IRuleHost {
        private static final String DESCRIPTOR = "com.zalveria.source.rule.IRuleHost";
        static final int TRANSACTION_request = 1;

        public static class Proxy implements IRuleHost {
            /**
             * Fallback consulted only when transact returns false; stays null until setDefaultImpl
             * succeeds.
             */
            public static IRuleHost sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public ParcelFileDescriptor request(ParcelFileDescriptor requestDescriptor) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ParcelFileDescriptor result = null;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Presence flag first: 0 means null, and no descriptor data follows it.
                    if (requestDescriptor != null) {
                        data.writeInt(1);
                        requestDescriptor.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 0 makes this a blocking two-way call; on a false return with a default
                    // installed, the default answers and the reply parcel is never read.
                    if (!this.mRemote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().request(requestDescriptor);
                    }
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

        public static IRuleHost asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IRuleHost)) {
                return (IRuleHost) localInterface;
            }
            return new Proxy(binder);
        }

        public static IRuleHost getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Any call after a default is stored throws IllegalStateException; before that, a null
         * argument just returns false.
         */
        public static boolean setDefaultImpl(IRuleHost impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface(DESCRIPTOR);
                // Mirrors Proxy.request: a non-zero int means a descriptor follows in the parcel.
                ParcelFileDescriptor result = request(data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                // A null result is sent as a lone 0, so the proxy returns null without
                // unparceling.
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, 1);
                    return true;
                }
                reply.writeInt(0);
                return true;
            }
            // Codes other than 1 and the one answered below fall through to Binder.onTransact.
            if (code != 1598968902) {
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }
    }

    /**
     * Inert host that answers every request with null.
     */
    class Default implements IRuleHost {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public ParcelFileDescriptor request(ParcelFileDescriptor requestDescriptor) {
            return null;
        }
    }
}

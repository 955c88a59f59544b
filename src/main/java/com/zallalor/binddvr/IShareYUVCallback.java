/*
 * Declares a second one-way Binder callback with the same shape as the shared-source one, here for
 * YUV data: open with an optional file descriptor and five ints, then close and update without
 * arguments. Stub is the receiving end, decoding each transaction code into a call on the
 * subclass, while asInterface hands senders either that Stub directly in the same process or a
 * Proxy that marshals across processes. Every Proxy call is sent with FLAG_ONEWAY, so senders
 * never block on the receiver and no reply Parcel is used.
 */
package com.zallalor.binddvr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IShareYUVCallback extends android.os.IInterface {
    void onShareYUVOpened(ParcelFileDescriptor descriptor, int channel, int width, int height, int format, int flags
    ) throws RemoteException;

    void onShareYUVClosed() throws RemoteException;

    void onShareYUVUpdated() throws RemoteException;

    abstract class Stub extends Binder implements IShareYUVCallback {

        /**
         * Its own token, distinct from the shared-source callback's, so a Parcel meant for one
         * interface fails enforceInterface on the other even though both use codes 1 to 3.
         */
        private static final String DESCRIPTOR = "com.zallalor.binddvr.IShareYUVCallback";
        static final int TRANSACTION_onShareYUVOpened = 1;
        static final int TRANSACTION_onShareYUVClosed = 2;
        static final int TRANSACTION_onShareYUVUpdated = 3;

        public Stub() {
            // Attaches this object under the descriptor so asInterface can return it directly to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when its interface is an
         * IShareYUVCallback, and otherwise a new Proxy around the remote binder.
         */
        public static IShareYUVCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IShareYUVCallback))) {
                return ((IShareYUVCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every handled code checks the token before reading; anything else is passed to
            // Binder's default onTransact.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Replies with the descriptor to the framework's interface query.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onShareYUVOpened: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor _arg0;
                    // Zero marks a null descriptor; any other value means a descriptor follows in
                    // the Parcel.
                    if ((0 != data.readInt())) {
                        _arg0 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // Reads channel, width, height, format and flags in the same order the Proxy
                    // writes them; reordering one side alone would misassign every value.
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    int _arg5 = data.readInt();
                    this.onShareYUVOpened(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    return true;
                }

                case TRANSACTION_onShareYUVClosed: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onShareYUVClosed();
                    return true;
                }

                case TRANSACTION_onShareYUVUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onShareYUVUpdated();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Marshals calls for a binder in another process; the binder is its only field.
         */
        private static class Proxy implements IShareYUVCallback {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onShareYUVOpened(ParcelFileDescriptor descriptor, int channel, int width, int height, int format, int flags
            ) throws RemoteException {
                Parcel _data = Parcel.obtain();
                // Left null since a one-way transaction returns no reply.
                Parcel _reply = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A 1 followed by the descriptor, or a lone 0, gives the Stub its presence
                    // flag. With flags 0 the caller's descriptor stays open after writing.
                    if (descriptor != null) {
                        _data.writeInt(1);
                        descriptor.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(channel);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeInt(format);
                    _data.writeInt(flags);
                    // The one-way flag lets transact return without waiting for the receiver to
                    // handle the call.
                    mRemote.transact(TRANSACTION_onShareYUVOpened, _data, _reply, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled Parcel is returned even if transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onShareYUVClosed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onShareYUVClosed, _data, _reply, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onShareYUVUpdated() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onShareYUVUpdated, _data, _reply, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}

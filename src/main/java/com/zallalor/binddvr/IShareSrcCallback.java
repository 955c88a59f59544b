/*
 * Declares a one-way Binder callback for a shared source and its wire format. A sender gets an
 * IShareSrcCallback from Stub.asInterface(): in the receiver's own process that is the Stub object
 * itself, across processes a Proxy that writes each call into a Parcel and sends it with
 * FLAG_ONEWAY, so the sender neither waits nor gets a reply. On the receiving side Stub.onTransact
 * checks the interface token, reads the arguments in the order the Proxy wrote them, and calls the
 * subclass's implementation. The open call passes an optional file descriptor and five ints; close
 * and update carry no arguments.
 */
package com.zallalor.binddvr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IShareSrcCallback extends android.os.IInterface {
    void onShareSrcOpened(ParcelFileDescriptor descriptor, int channel, int width, int height, int format, int flags
    ) throws RemoteException;

    void onShareSrcClosed() throws RemoteException;

    void onShareSrcUpdated() throws RemoteException;

    abstract class Stub extends Binder implements IShareSrcCallback {

        /**
         * Interface token written by the Proxy and checked on receipt; both sides must use the
         * same string, and the transaction codes 1 to 3 must match between sender and receiver as
         * well.
         */
        private static final String DESCRIPTOR = "com.zallalor.binddvr.IShareSrcCallback";
        static final int TRANSACTION_onShareSrcOpened = 1;
        static final int TRANSACTION_onShareSrcClosed = 2;
        static final int TRANSACTION_onShareSrcUpdated = 3;

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface finds it for same-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        @SuppressWarnings("unused")
        public static IShareSrcCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IShareSrcCallback))) {
                return ((IShareSrcCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case first calls enforceInterface, which throws when the Parcel carries another
            // token. Codes not handled here go to Binder's default handling.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onShareSrcOpened: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor _arg0;
                    // A leading int marks whether a descriptor follows: 0 means null, any other
                    // value means one is read from the Parcel.
                    if ((0 != data.readInt())) {
                        _arg0 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // Read order is channel, width, height, format, flags, matching the Proxy's
                    // writes; changing one side alone shifts every value.
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    int _arg5 = data.readInt();
                    this.onShareSrcOpened(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    return true;
                }

                case TRANSACTION_onShareSrcClosed: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onShareSrcClosed();
                    return true;
                }

                case TRANSACTION_onShareSrcUpdated: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onShareSrcUpdated();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sender side for a remote binder; it holds no state besides that binder.
         */
        private static class Proxy implements IShareSrcCallback {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @SuppressWarnings("unused")
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onShareSrcOpened(ParcelFileDescriptor descriptor, int channel, int width, int height, int format, int flags
            ) throws RemoteException {
                Parcel _data = Parcel.obtain();
                // Stays null because one-way calls get no reply.
                Parcel _reply = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the descriptor, or 0 alone, the flag the Stub reads first.
                    // Flags 0 leaves the caller's descriptor open after writing.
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
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so
                    // exceptions thrown by the receiver do not reach this caller.
                    mRemote.transact(TRANSACTION_onShareSrcOpened, _data, _reply, IBinder.FLAG_ONEWAY);
                } finally {
                    // Returns the Parcel to the pool even when transact throws.
                    _data.recycle();
                }
            }

            @Override
            public void onShareSrcClosed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onShareSrcClosed, _data, _reply, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onShareSrcUpdated() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onShareSrcUpdated, _data, _reply, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}

/*
 * Defines a one-method Binder callback, written in the usual AIDL shape, through which another
 * process pushes a Bundle into this one. A receiver wraps an IBinder with Stub.asInterface, which
 * returns the object itself when it lives in the same process and otherwise returns a Proxy. The
 * Proxy marshals each update call into a one-way transaction. On the receiving side,
 * Stub.onTransact unmarshals the Bundle and calls the subclass's update. Both ends must agree on
 * DESCRIPTOR and on the transaction code.
 */
package cn.valrivik.nxos.nxextractdelegatorsdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallback extends IInterface {

    abstract class Stub extends Binder implements ICallback{

        private static final String DESCRIPTOR =
                "cn.valrivik.nxos.nxextractdelegatorsdk.ICallback";

        /**
         * Transaction code shared by Proxy.update and onTransact; it is the first user code,
         * FIRST_CALL_TRANSACTION + 0.
         */
        static final int TRANSACTION_update = (IBinder.FIRST_CALL_TRANSACTION + 0);


        public Stub(){
            // Registering the interface here lets queryLocalInterface in asInterface find this
            // object directly when caller and callee share a process.
            this.attachInterface(this,DESCRIPTOR);
        }

        public static ICallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICallback) {
                return (ICallback) iin;
            }

            // For a binder from another process, calls go through a Proxy that writes parcels
            // instead of invoking update directly.
            return new Stub.Proxy(obj);
        }

        private static class Proxy implements ICallback {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void update(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A 1/0 presence flag precedes the Bundle so that a null argument can cross
                    // the process boundary; onTransact reads the same flag before deciding whether
                    // to unparcel.
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY with a null reply parcel means the call returns without waiting
                    // for the receiver, and errors thrown by the remote update are not reported
                    // back here.
                    mRemote.transact(TRANSACTION_update,_data,null,FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code){
                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query with the same string that Proxy
                    // writes as its interface token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_update:{
                    // Rejects parcels whose interface token does not match DESCRIPTOR, which
                    // Proxy.update writes first.
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    update(_arg0);
                    return true;
                }
            }
            // Codes this stub does not know are left to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void update(Bundle data) throws RemoteException;
}

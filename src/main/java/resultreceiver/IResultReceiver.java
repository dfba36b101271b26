/*
 * Binder interface that delivers a result code and an optional Bundle across processes, laid out
 * in the AIDL stub-and-proxy pattern. IResultReceiverStub is the receiving side: it unpacks
 * TRANSACTION_send parcels and calls onReceiveResult. asInterface returns the local object when
 * the binder lives in this process; otherwise it wraps the binder in IResultReceiverProxy, which
 * packs the same fields and sends a one-way transaction. Both sides must agree on the descriptor
 * string and the field order.
 */
package resultreceiver;

import android.os.Bundle;
import android.os.IInterface;

public interface IResultReceiver extends IInterface{
	void onReceiveResult(int resultCode, Bundle resultData);

	abstract class IResultReceiverStub extends android.os.Binder implements IResultReceiver{
		/**
		 * Written as the interface token by the proxy and checked by enforceInterface in the stub,
		 * so both ends must use the same string.
		 */
		private static final String DESCRIPTOR = "android.support.v4.os.IResultReceiver";
		public IResultReceiverStub() {
            this.attachInterface(this, DESCRIPTOR);
        }
		/**
		 * Returns null for a null binder, the object itself when queryLocalInterface finds it in
		 * this process, and otherwise a proxy that makes binder calls.
		 */
		public static IResultReceiver asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IResultReceiver))) {
                return ((IResultReceiver)iin);
            }
            return new IResultReceiverStub.IResultReceiverProxy(obj);
        }
		@Override
        public android.os.IBinder asBinder()
        {
            return this;
        }
		@Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                // Answers the standard interface query with the descriptor.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_send:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int resultCode;
                    resultCode = data.readInt();
                    android.os.Bundle resultData;
                    // A leading int works as a presence flag: nonzero means a Bundle follows,
                    // matching the 1 or 0 the proxy writes.
                    if ((0!=data.readInt())) {
                        resultData = Bundle.CREATOR.createFromParcel(data);
                    }
                    else {
                        resultData = null;
                    }
                    // No reply is written, because the proxy sends the call one-way.
                    this.onReceiveResult(resultCode, resultData);
                    return true;
                }
            }
            // Unknown codes fall back to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }
		/**
		 * The first code available for user-defined calls.
		 */
		static final int TRANSACTION_send = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	 private static class IResultReceiverProxy implements IResultReceiver{
		private android.os.IBinder remote;
		IResultReceiverProxy(android.os.IBinder remote)
	        {
	            this.remote = remote;
	        }
		@Override
        public android.os.IBinder asBinder()
        {
            return remote;
        }
		@Override
        public void onReceiveResult(int resultCode, Bundle resultData)
        {
            android.os.Parcel data = android.os.Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(resultCode);
                if (resultData != null) {
                    data.writeInt(1);
                    resultData.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                // FLAG_ONEWAY returns without waiting and needs no reply parcel; a RemoteException
                // is printed and the result is dropped.
                remote.transact(TRANSACTION_send, data, null, android.os.IBinder.FLAG_ONEWAY);
            } catch (android.os.RemoteException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path and returns the parcel to its pool.
                data.recycle();
            }
        }
	 }
	}
}

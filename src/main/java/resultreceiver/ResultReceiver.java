/*
 * Parcelable wrapper that lets a result code and Bundle be sent back to whoever created it,
 * through an IResultReceiver binder. Writing it to a parcel creates a ResultCallbackStub on first
 * use and writes that binder; reading it back wraps the binder with asInterface. Calls arriving at
 * the stub reach onReceiveResult, posted to the handler when one is set.
 */
package resultreceiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver implements Parcelable {
	final boolean local;
    final Handler handler;
    IResultReceiver receiver;
    
	public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
        @Override
		public ResultReceiver createFromParcel(Parcel in) {
            return new ResultReceiver(in);
        }

        @Override
		public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }

    };
    
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Unparcelled copies are not local and have no handler; receiver is either a proxy or, in the
	 * same process, the original stub.
	 */
	ResultReceiver(Parcel in) {
        local = false;
        handler = null;
        receiver = IResultReceiver.IResultReceiverStub.asInterface(in.readStrongBinder());
    }
	
	class ResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;
        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }
        @Override
        public void run() {
            onReceiveResult(resultCode, resultData);
        }
    }
	
	/**
	 * Empty hook that subclasses override to handle results.
	 */
	protected void onReceiveResult(int resultCode, Bundle resultData) {
    }
	
	class ResultCallbackStub extends IResultReceiver.IResultReceiverStub {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // With a handler, the result runs on the handler's thread; otherwise it runs directly
            // on the binder thread that delivered it.
            if (handler != null) {
                handler.post(new ResultRunnable(resultCode, resultData));
            } else {
            	ResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    @Override
	public void writeToParcel(Parcel dest, int flags) {
        // Synchronized so that concurrent writes create only one stub, and every parcel carries
        // the same binder.
        synchronized (this) {
            if (receiver == null) {
                receiver = new ResultCallbackStub();
            }
            dest.writeStrongBinder(receiver.asBinder());
        }
    }

}

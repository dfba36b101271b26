/*
 * Checks that results sent through a ResultReceiver rebuilt from a parcel, as in another process,
 * reach the first receiver's onReceiveResult. first is written to a parcel to obtain its binder.
 * That binder is wrapped in a Binder that only forwards transactions, and other is created from a
 * parcel holding the wrapper.
 */
package resultreceiver;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {
    @Test
    public void resultSentThroughAnotherProcessesProxyReachesTheFirstReceiver() {
        List<String> received = new ArrayList<>();
        // A parcel holding just a null binder, rewound to its start so that the constructor reads
        // from the beginning.
        Parcel empty = Parcel.obtain();
        empty.writeStrongBinder(null);
        empty.setDataPosition(0);
        ResultReceiver first = new ResultReceiver(empty) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                received.add(resultCode + " " + (resultData == null ? null : resultData.getString("state")));
            }
        };
        Parcel written = Parcel.obtain();
        first.writeToParcel(written, 0);
        written.setDataPosition(0);
        // The binder that first wrote into the parcel; the forwarding Binder below passes every
        // transaction on to it.
        IBinder stub = written.readStrongBinder();

        // As from another process: a binder that only forwards transactions, with no local interface.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        Parcel sent = Parcel.obtain();
        sent.writeStrongBinder(remote);
        sent.setDataPosition(0);
        ResultReceiver other = ResultReceiver.CREATOR.createFromParcel(sent);

        Bundle data = new Bundle();
        data.putString("state", "done");
        other.receiver.onReceiveResult(7, data);
        // The results must arrive in call order, and a null bundle must arrive as null.
        other.receiver.onReceiveResult(-1, null);
        assertEquals(List.of("7 done", "-1 null"), received);
    }
}

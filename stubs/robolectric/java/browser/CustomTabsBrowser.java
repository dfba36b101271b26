/*
 * Stand-in for a browser's custom-tabs service (the service side of ICustomTabsService): a binder
 * that reads each transaction the way the client's Proxy writes it, keeps what it read, and answers
 * from it. Sessions are the callback binders that newSession (code 3) was given.
 */
package browser;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CustomTabsBrowser extends Binder {
    private static final String DESCRIPTOR = "android.support.customtabs.ICustomTabsService";
    /** What each call carried, in order, e.g. "warmup 0" or "mayLaunchUrl https://… extras=null others=1". */
    public final List<String> calls = new ArrayList<>();
    private final Set<IBinder> sessions = new HashSet<>();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        boolean answer;
        switch (code) {
            case 2:
                long warmupFlags = data.readLong();
                calls.add("warmup " + warmupFlags);
                answer = true;
                break;
            case 3: {
                IBinder callback = data.readStrongBinder();
                calls.add("newSession " + (callback != null));
                answer = callback != null && sessions.add(callback);
                break;
            }
            case 4: {
                IBinder callback = data.readStrongBinder();
                Uri url = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                List<Bundle> others = data.createTypedArrayList(Bundle.CREATOR);
                calls.add("mayLaunchUrl " + url + " extras=" + (extras == null ? null : new TreeSet<>(extras.keySet()))
                        + " others=" + (others == null ? null : others.size()));
                answer = sessions.contains(callback);
                break;
            }
            case 10: {
                IBinder callback = data.readStrongBinder();
                Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                calls.add("call10 extras=" + (extras == null ? null : new TreeSet<>(extras.keySet())));
                answer = sessions.contains(callback);
                break;
            }
            default:
                return super.onTransact(code, data, reply, flags);
        }
        reply.writeNoException();
        reply.writeInt(answer ? 1 : 0);
        return true;
    }
}

/*
 * Defines a binder interface to a custom tabs service and the client-side plumbing for it.
 * Stub.asInterface returns the in-process implementation when the binder holds one under the
 * descriptor string, and otherwise wraps the binder in a Proxy. Each Proxy method writes the
 * descriptor token and its arguments into a pooled Parcel, runs a blocking transaction, rethrows
 * any remote exception and maps the reply int to a boolean. If the remote side does not handle the
 * transaction and a default implementation is set, the call goes to that implementation instead.
 * The descriptor string must be identical in attachInterface, queryLocalInterface and
 * writeInterfaceToken.
 */
package customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Custom tabs connection service.
 */
public interface ICustomTabsService extends IInterface {
    /**
     * Proxy uses these transaction codes: warmup 2, newSession 3, mayLaunchUrl 4,
     * newSessionWithExtras 10. The codes and the argument order must match the receiving side, or
     * a call reaches the wrong method or misreads the parcel.
     */
    boolean warmup(long flags) throws RemoteException;

    boolean newSessionWithExtras(ICustomTabsCallback callback, Bundle extras)
            throws RemoteException;

    boolean newSession(ICustomTabsCallback callback)
            throws RemoteException;

    boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras,
                         List<Bundle> otherLikelyBundles) throws RemoteException;

    abstract class Stub extends Binder
            implements ICustomTabsService {

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface in asInterface
            // return it directly in the same process, with no parceling.
            attachInterface(this, "android.support.customtabs.ICustomTabsService");
        }

        /**
         * This returns null until something assigns Proxy.sDefaultImpl, and in that case the
         * proxies read the reply even after an unhandled transaction.
         */
        public static ICustomTabsService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static ICustomTabsService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
                // A new Proxy is created on every call for a remote binder, while a null binder
                // returns null rather than a proxy.
                return iInterface != null && iInterface instanceof ICustomTabsService ? (ICustomTabsService) iInterface : new Proxy(binder);
            }
        }

        /**
         * Forwards calls to the remote binder, falling back to the default implementation
         * when the transaction is not handled.
         */
        private static class Proxy implements ICustomTabsService {
            /**
             * Static, so one fallback serves every proxy instance.
             */
            public static ICustomTabsService sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public boolean warmup(long flags) throws RemoteException {
                // Both parcels come from the platform pool, and the finally block recycles them on
                // every exit, including the early fallback return and thrown exceptions.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    boolean result = false;
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeLong(flags);
                    // Flag 0 makes this a two-way call that blocks for the reply. transact returns
                    // false when the remote side does not handle code 2.
                    if (!remote.transact(2, data, reply, 0) && ICustomTabsService.Stub.getDefaultImpl() != null) {
                        return ICustomTabsService.Stub.getDefaultImpl().warmup(flags);
                    }
                    // The remote side writes an exception header before the result, so
                    // readException must come first. It rethrows a reported exception instead of
                    // letting it be read as the boolean.
                    reply.readException();
                    int _result = reply.readInt();
                    // Any nonzero reply int means true. The same mapping holds in every method
                    // here, even though newSessionWithExtras and mayLaunchUrl start from true.
                    if (_result != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean newSessionWithExtras(ICustomTabsCallback callback, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    boolean result = true;
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // A null callback is written as a null binder, so the parcel layout stays the
                    // same.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // The 1 or 0 flag tells the receiver whether a Bundle follows, and leaving it
                    // out would shift every later read.
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (!remote.transact(10, data, reply, 0) && ICustomTabsService.Stub.getDefaultImpl() != null) {
                        return ICustomTabsService.Stub.getDefaultImpl().newSessionWithExtras(callback, extras);
                    }
                    reply.readException();
                    int _result = reply.readInt();
                    if (_result == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean newSession(ICustomTabsCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    boolean result = false;
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);

                    if (!remote.transact(3, data, reply, 0) && ICustomTabsService.Stub.getDefaultImpl() != null) {
                        return ICustomTabsService.Stub.getDefaultImpl().newSession(callback);
                    }

                    reply.readException();
                    int _result = reply.readInt();
                    if (_result != 0) {
                        result = true;
                    }

                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = true;

                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Arguments go in the order callback, url flag and url, extras flag and
                    // extras, then the list, and the receiver must read them in that order.
                    if (url != null) {
                        data.writeInt(1);
                        url.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // writeTypedList writes a length before the elements, and a null list is
                    // written as length -1.
                    data.writeTypedList(otherLikelyBundles);
                    if (!remote.transact(4, data, reply, 0) && ICustomTabsService.Stub.getDefaultImpl() != null) {
                        // The fallback gets the original arguments, not the parcel already
                        // written.
                        return ICustomTabsService.Stub.getDefaultImpl().mayLaunchUrl(callback, url, extras, otherLikelyBundles);
                    }

                    reply.readException();
                    int _result = reply.readInt();
                    if (_result == 0) {
                        result = false;
                    }

                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

/*
 * Requests the adapter's A2DP profile proxy with the stored context and passes it to the caller's
 * listener once the profile service connects. The result arrives later through the service
 * listener, and a disconnect of the profile is not passed on.
 */
package bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Asks the adapter for its A2DP profile proxy.
 */
public class A2dpProfileHelper {
    public interface Listener {
        void onA2dpProxyConnected(BluetoothA2dp proxy);
    }

    private final Context context;

    public A2dpProfileHelper(Context context) {
        this.context = context;
    }

    public void requestProxy(Listener listener, BluetoothAdapter adapter) {
        adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // The cast holds because the request names BluetoothProfile.A2DP, so the proxy
                // given here belongs to that profile.
                listener.onA2dpProxyConnected((BluetoothA2dp) proxy);
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.A2DP);
    }
}

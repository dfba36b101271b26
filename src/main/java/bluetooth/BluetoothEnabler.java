/*
 * Registers a one-shot receiver for the adapter's state broadcasts. It reports each state to the
 * callback as on or not on. It unregisters itself and ends with onBluetoothEnabled at STATE_ON or
 * onBluetoothEnableFailed at STATE_OFF. Intermediate states such as turning on keep the receiver
 * registered.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Follows the adapter's state broadcasts until Bluetooth is on, or back off.
 */
public class BluetoothEnabler {
    public interface Callback {
        void onStateChanged(boolean enabled);

        void onBluetoothEnabled();

        void onBluetoothEnableFailed();
    }

    public static void awaitEnabled(Context context, Callback callback) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // A broadcast without the state extra yields ERROR, which counts as not enabled
                // and matches neither final branch, so the wait goes on.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                callback.onStateChanged(state == BluetoothAdapter.STATE_ON);
                if (state == BluetoothAdapter.STATE_ON) {
                    // Unregistering through the outer context, the one that registered, ends the
                    // wait, so each receiver reports at most one final state.
                    context.unregisterReceiver(this);
                    callback.onBluetoothEnabled();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    context.unregisterReceiver(this);
                    callback.onBluetoothEnableFailed();
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }
}

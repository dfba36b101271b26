/*
 * Stand-in for the parts of Android's system side that Robolectric leaves to its host: running
 * SPPBluetoothService for bindService, sending a discovery's broadcasts, and running the main
 * looper while time passes.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.taltavel.service.SPPBluetoothService;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class AndroidHost {
    private AndroidHost() {
    }

    /** Creates the service and hands its binder to whoever binds it. */
    public static SPPBluetoothService runSppService(Application app) {
        SPPBluetoothService service = Robolectric.setupService(SPPBluetoothService.class);
        Intent intent = new Intent(app, SPPBluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SPPBluetoothService.class), service.onBind(intent));
        return service;
    }

    /** The broadcasts of one discovery that finds the given devices. */
    public static void discover(Context context, BluetoothDevice... found) {
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice device : found) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, its clock following the wall clock; false
     * after timeoutMs.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}

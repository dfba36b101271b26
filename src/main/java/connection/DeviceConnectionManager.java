/*
 * Adapts the shared DopplerManager to a DeviceConnectionListener. register installs a
 * DopplerListener that forwards failures, audio and frames, wrapping each frame in a DataSample,
 * and reports the first connection as onTestRequested. DopplerManager holds a single listener, so
 * only the most recently registered screen receives these calls.
 */
package connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import data.DataSample;
import device.DopplerListener;
import device.DopplerManager;
import protocol.DopplerFrame;

/**
 * The second connection screen's view of the one DopplerManager.
 */
public class DeviceConnectionManager {
    private static DeviceConnectionManager instance;
    private final DopplerManager manager;
    private DeviceConnectionListener registered;

    private DeviceConnectionManager(DopplerManager manager) {
        this.manager = manager;
    }

    public static synchronized DeviceConnectionManager getInstance(Context context) {
        DopplerManager manager = DopplerManager.getInstance(context);
        // The wrapper is rebuilt whenever DopplerManager.getInstance returns a different manager,
        // so it never forwards to a replaced one.
        if (instance == null || instance.manager != manager) {
            instance = new DeviceConnectionManager(manager);
        }
        return instance;
    }

    public void connect(BluetoothDevice device) {
        manager.connect(device);
    }

    public void register(DeviceConnectionListener listener) {
        registered = listener;
        // This replaces any listener the manager had, including another screen's. Callbacks not
        // overridden here, such as onDisconnected or onReconnected, fall to the interface's empty
        // defaults.
        manager.setListener(new DopplerListener() {
            @Override
            public void onConnected() {
                listener.onTestRequested();
            }

            @Override
            public void onConnectionFailed() {
                listener.onConnectionFailed();
            }

            @Override
            public void onFrameReceived(DopplerFrame frame) {
                listener.onDataSample(new DataSample(frame));
            }

            @Override
            public void onAudioData(short[] data) {
                listener.onAudioSamples(data);
            }
        });
    }

    /**
     * Only the registered listener is taken off.
     */
    public void unregister(DeviceConnectionListener listener) {
        if (registered == listener) {
            registered = null;
            // Clearing the manager's listener silences all its callbacks until the next register.
            manager.setListener(null);
        }
    }

    public void close() {
        // Releases the one shared manager, so the service is unbound and the device forgotten for
        // every user of it.
        manager.release();
    }
}

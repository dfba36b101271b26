/*
 * Keeps one link to the probe and tracks its state in the flags bound, connected, everConnected
 * and lost. connect stores the device and resets the flags. The first call binds the service,
 * whose onServiceConnected installs this object as callback and starts the link. Statuses, packets
 * and samples from the service are posted to the main looper. There handleStatus decides between
 * first connection, first-attempt failure, loss and reconnection. release cancels any pending
 * retry, unbinds and resets everything.
 */
package device;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.taltavel.service.BaseService;
import com.taltavel.service.SPPBluetoothService;

import events.DeviceEvent;
import model.DataPacket;
import protocol.DopplerFrame;

/**
 * The one link to the Doppler for every screen: binds SPPBluetoothService, connects it to the
 * device and turns its statuses, packets and samples into DopplerListener calls on the main
 * thread. A link lost after connecting is connected again, a second later after each failure.
 */
public class DopplerManager implements BaseService.ServiceCallback {
    /**
     * Statuses for a connected link and for a failed or lost one; any other status only reaches
     * onDeviceEvent.
     */
    private static final int CONNECTED = 1011, FAILED = 1012;
    private static final long RECONNECT_DELAY_MS = 1000;
    private static DopplerManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can find and cancel a reconnect posted with
     * postDelayed.
     */
    private final Runnable reconnect = this::reconnect;
    private DopplerListener listener;
    private BluetoothDevice device;
    private SPPBluetoothService service;
    /**
     * everConnected separates a failed first attempt from a lost link; lost limits onDisconnected
     * to one report per loss until the link is back.
     */
    private boolean bound, connected, everConnected, lost, recording;
    private String fileName;
    /**
     * Volatile so a frame written by onPacket on the callback's thread is seen by getLatestFrame
     * on any other thread.
     */
    private volatile DopplerFrame latestFrame;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((SPPBluetoothService.ServiceBinder) binder).getService();
            service.setCallback(DopplerManager.this);
            // A bind alone does not start the link; this connects at once if connect already
            // stored a device.
            reconnect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private DopplerManager(Context context) {
        this.context = context;
    }

    /**
     * One manager for the application.
     */
    public static synchronized DopplerManager getInstance(Context context) {
        // Keyed on the application context, so callers passing different activities share one
        // manager.
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new DopplerManager(application);
        }
        return instance;
    }

    public void setListener(DopplerListener listener) {
        this.listener = listener;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public DopplerFrame getLatestFrame() {
        return latestFrame;
    }

    /**
     * Binds the service on the first call; later calls connect the bound service again.
     */
    public void connect(BluetoothDevice device) {
        this.device = device;
        // With these reset, the next CONNECTED counts as a first connection and the next FAILED as
        // a failed attempt, not a loss.
        connected = false;
        everConnected = false;
        lost = false;
        if (!bound) {
            // If bindService returns false, bound stays false and the next connect tries to bind
            // again.
            bound = context.bindService(new Intent(context, SPPBluetoothService.class), connection, Context.BIND_AUTO_CREATE);
        } else {
            reconnect();
        }
    }

    private void reconnect() {
        // Does nothing before the service is bound or after release has cleared the device.
        if (service != null && device != null) {
            service.setDevice(device);
            service.connect();
        }
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void startRecording(int mode) {
        // Needs a bound service; the name from setFileName is passed as it stands, null if it was
        // never set.
        service.startTransfer(fileName);
        recording = true;
    }

    public boolean isRecording() {
        return recording;
    }

    public void stopRecording() {
        recording = false;
        // Without a service the listener is told false; otherwise the service's disconnect result
        // is reported as whether the recording was written.
        boolean written = service != null && service.disconnect();
        if (listener != null) {
            listener.onRecordingStopped(written);
        }
    }

    /**
     * Unbinds the service and forgets the device; the service's later statuses are not reported.
     */
    public void release() {
        mainHandler.removeCallbacks(reconnect);
        if (service != null) {
            // Clearing the callback stops new statuses from reaching this manager; handler posts
            // already queued still run.
            service.setCallback(null);
            service = null;
        }
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        device = null;
        latestFrame = null;
        recording = false;
        connected = everConnected = lost = false;
    }

    @Override
    public void onStatus(int status) {
        // Moving the work to the main looper keeps handleStatus's flag changes and listener calls
        // on one thread.
        mainHandler.post(() -> handleStatus(status));
    }

    private void handleStatus(int status) {
        // Read once, so every call for this status goes to the same listener even if setListener
        // runs meanwhile.
        DopplerListener target = listener;
        // Trace: CONNECTED gives onConnectionStateChanged(true) and onConnected. FAILED then sets
        // lost, calls onDisconnected and retries after 1000 ms. A second FAILED only reschedules
        // the retry. The next CONNECTED calls onReconnected. A repeated CONNECTED changes nothing.
        if (status == CONNECTED && !connected) {
            connected = true;
            if (lost) {
                lost = false;
                if (target != null) target.onReconnected();
            } else if (!everConnected) {
                everConnected = true;
                if (target != null) {
                    target.onConnectionStateChanged(true);
                    target.onConnected();
                }
            }
        } else if (status == FAILED) {
            connected = false;
            // A failure before any connection is reported each time and never retried; only a new
            // connect starts another attempt.
            if (!everConnected) {
                if (target != null) target.onConnectionFailed();
            } else {
                if (!lost) {
                    lost = true;
                    if (target != null) target.onDisconnected();
                }
                // Removing before posting keeps at most one reconnect pending, so repeated
                // failures retry once a second instead of piling up.
                mainHandler.removeCallbacks(reconnect);
                mainHandler.postDelayed(reconnect, RECONNECT_DELAY_MS);
            }
        }
        // Every status reaches onDeviceEvent after the handling above, including repeats and
        // unknown codes.
        if (target != null) target.onDeviceEvent(new DeviceEvent(status));
    }

    @Override
    public void onPacket(DataPacket packet) {
        // Stored immediately on the calling thread, so getLatestFrame can return a frame whose
        // listener call is still queued.
        latestFrame = packet;
        mainHandler.post(() -> {
            if (listener != null) listener.onFrameReceived(packet);
        });
    }

    @Override
    public void onSamples(short[] samples) {
        // The listener is read when the post runs, so samples go to whichever listener is set at
        // that moment.
        mainHandler.post(() -> {
            if (listener != null) listener.onAudioData(samples);
        });
    }
}

/*
 * Drives ConnectionActivityNew with a shadowed probe socket. A discovered probe is connected and
 * HomeActivity is started for a result that this screen passes back. Missing Bluetooth permissions
 * are requested before any discovery or enable request, a failed connection enables Retry, and a
 * shutter key becomes a local "new_click" broadcast. Each test starts from the screen set up in
 * open() with Phone's mother and probe.
 */
package app.priridor.caremother.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInputDevice;

import java.util.ArrayList;
import java.util.List;

import app.priridor.caremother.android.R;
import host.AndroidHost;
import model.MotherInfo;
import probe.DopplerProbe;
import probe.ShadowProbeSocket;
import testing.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProbeSocket.class)
public class ConnectionActivityNewTest {
    private DopplerProbe probe;
    private BluetoothDevice device;
    private ConnectionActivityNew activity;

    @Before
    public void open() {
        probe = Phone.withProbe(140);
        // The device at Phone.PROBE_ADDRESS, which the later discoveries report to the activity.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.PROBE_ADDRESS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionActivityNew.class)
                .putExtra("mother", Phone.mother());
        activity = Robolectric.buildActivity(ConnectionActivityNew.class, intent).setup().get();
    }

    @Test
    public void bondedProbeIsConnectedTakeTestOpensTheTestAndItsResultComesBack() {
        AndroidHost.discover(activity, device);
        // The connection completes asynchronously, so the test polls for up to 5000 ms until an
        // activity has been started for a result.
        assertTrue(AndroidHost.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000));
        Intent connected = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(HomeActivity.class.getName(), connected.getComponent().getClassName());
        assertEquals(1, probe.connections());

        Button accept = activity.findViewById(R.id.btnAccept);
        assertEquals("Take Test", accept.getText().toString());
        accept.performClick();
        // HomeActivity was already taken off the started list above, so an empty peek means Take
        // Test did not open a second one.
        assertNull("the test screen opens once", shadowOf(activity).peekNextStartedActivityForResult());
        assertEquals("Asha Rao", ((MotherInfo) connected.getParcelableExtra("mother")).getName());

        Intent result = new Intent().putExtra("duration", 75);
        // HomeActivity's result is expected to become this screen's own result, with the duration
        // of 75 passed through, and the screen then finishes.
        shadowOf(activity).receiveResult(connected, Activity.RESULT_OK, result);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(75, shadowOf(activity).getResultIntent().getIntExtra("duration", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutBluetoothPermissionsItAsksFirstAndGoesOnOnceGranted() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery is stopped first, so that isDiscovering below shows only what granting
        // started.
        adapter.cancelDiscovery();
        shadowOf(app).denyPermissions(ConnectionActivityNew.BLUETOOTH_PERMISSIONS);
        ConnectionActivityNew asking = open(ConnectionActivityNew.BLUETOOTH_PERMISSIONS);
        assertFalse(adapter.isDiscovering());
        grant(asking);
        assertTrue(adapter.isDiscovering());

        // In the second case Bluetooth is off, so after the grant the screen must ask to enable it
        // rather than discover.
        shadowOf(adapter).setEnabled(false);
        shadowOf(app).denyPermissions(ConnectionActivityNew.BLUETOOTH_PERMISSIONS);
        ConnectionActivityNew off = open(ConnectionActivityNew.BLUETOOTH_PERMISSIONS);
        assertEquals("Doppler\nNot Found", ((TextView) off.findViewById(R.id.tvDoppler)).getText().toString());
        // open() already took the start with request code 999, so the enable request was not
        // started before the grant.
        assertNull("no enabling before the permissions", shadowOf(off).peekNextStartedActivityForResult());
        grant(off);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(off).getNextStartedActivityForResult().intent.getAction());
    }

    /** A second screen, which asks for the given permissions. */
    private static ConnectionActivityNew open(String[] asked) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionActivityNew.class)
                .putExtra("mother", Phone.mother());
        ConnectionActivityNew screen = Robolectric.buildActivity(ConnectionActivityNew.class, intent).setup().get();
        // Expects both a permission request and a start for result with request code 999, the same
        // code grant answers with.
        assertArrayEquals(asked, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertEquals(999, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        return screen;
    }

    private static void grant(ConnectionActivityNew screen) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConnectionActivityNew.BLUETOOTH_PERMISSIONS);
        // Calls the result callback directly with code 999 and one GRANTED per permission, so this
        // array assumes two permissions.
        screen.onRequestPermissionsResult(999, ConnectionActivityNew.BLUETOOTH_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void discoveryIsHeardOnce() {
        // Exactly one receiver is registered for ACTION_FOUND, so each found device is handled
        // once.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).size());
    }

    @Test
    public void failedConnectionEnablesRetry() throws Exception {
        Button retry = activity.findViewById(R.id.btnRetry);
        // The probe is dropped before discovery, so the connection attempt fails.
        probe.drop();
        AndroidHost.discover(activity, device);
        // Retry is enabled asynchronously once connecting fails, hence the polling with a 5000 ms
        // limit.
        assertTrue(AndroidHost.waitFor(retry::isEnabled, 5000));
        assertEquals("Doppler\nNot Found", ((TextView) activity.findViewById(R.id.tvDoppler)).getText().toString());
    }

    @Test
    public void shutterKeySendsAClick() {
        List<String> clicks = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                clicks.add(intent.getAction());
            }
        }, new IntentFilter("new_click"));
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // The key must come from an input device named Shutter to count as a shutter press.
        shadowOf(key).setDevice(ShadowInputDevice.makeInputDeviceNamed("Shutter"));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key));
        // The same key with no device is expected to be ignored, so only one broadcast arrives.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Runs pending work so the local broadcast reaches the receiver before the check.
        AndroidHost.idle();
        assertEquals(List.of("new_click"), clicks);
    }
}

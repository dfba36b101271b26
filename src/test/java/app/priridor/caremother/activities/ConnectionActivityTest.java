/*
 * Checks ConnectionActivity with the same shadowed probe socket. A found probe is reported and
 * connected, and HomeActivity opens for the mother. An empty search or a failed connection shows
 * Not Found and enables Retry. The Know More, Back and Retry buttons are checked, and the
 * discovery receiver is checked to stay single across a restart.
 */
package app.priridor.caremother.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.priridor.caremother.android.R;
import host.AndroidHost;
import model.MotherInfo;
import probe.DopplerProbe;
import probe.ShadowProbeSocket;
import testing.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProbeSocket.class)
public class ConnectionActivityTest {
    private DopplerProbe probe;
    private BluetoothDevice device;
    private ActivityController<ConnectionActivity> controller;
    private ConnectionActivity activity;
    private Button retry;

    @Before
    public void open() {
        probe = Phone.withProbe(140, 141);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.PROBE_ADDRESS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionActivity.class)
                .putExtra("mother", Phone.mother());
        controller = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
        activity = controller.get();
        retry = activity.findViewById(R.id.btnRetry);
        // Retry starts disabled, so a button enabled later can only have been enabled by the
        // activity.
        retry.setEnabled(false);
    }

    private String dopplerText() {
        return ((TextView) activity.findViewById(R.id.tvDoppler)).getText().toString();
    }

    @Test
    public void foundProbeIsConnectedAndTheTestScreenOpensForTheMother() {
        AndroidHost.discover(activity, device);
        // The Found text is checked without waiting, so it must be set as soon as discovery
        // reports the device, before the connection completes.
        assertEquals("baby beat\nFound", dopplerText());
        assertTrue(AndroidHost.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000));

        Intent home = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Asha Rao", ((MotherInfo) home.getParcelableExtra("mother")).getName());
        assertEquals(1, probe.connections());
    }

    @Test
    public void discoveryFindingNothingSaysNotFoundAndEnablesRetry() {
        // A discovery that reports no device and then finishes.
        AndroidHost.discover(activity);
        assertEquals("baby beat\nNot Found", dopplerText());
        assertEquals("Status : Search finished", ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString());
        assertTrue(retry.isEnabled());
    }

    @Test
    public void discoveryIsHeardOnceAlsoAfterARestart() {
        // A full pause-to-resume cycle, restart included, must not leave a second ACTION_FOUND
        // receiver.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).size());
    }

    @Test
    public void failedConnectionEnablesRetry() throws Exception {
        probe.drop();
        AndroidHost.discover(activity, device);
        assertTrue(AndroidHost.waitFor(retry::isEnabled, 5000));
        assertEquals("baby beat\nNot Found", dopplerText());
        // After a failed connection no test screen is started.
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void knowMoreOpensTheDevicePageAndBackCloses() {
        activity.findViewById(R.id.btnKnowMore).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Know More opens a web page with ACTION_VIEW over https.
        assertEquals("https", page.getData().getScheme());

        activity.findViewById(R.id.ibtnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retrySearchesAgain() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery is cancelled first, so isDiscovering proves that the Retry click started it
        // again.
        adapter.cancelDiscovery();
        retry.setEnabled(true);
        retry.performClick();
        assertTrue(adapter.isDiscovering());
    }
}

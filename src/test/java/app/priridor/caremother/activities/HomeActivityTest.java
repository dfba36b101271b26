/*
 * Runs whole test sessions on HomeActivity with a probe that the DopplerManager singleton connects
 * before the screen opens. The Listen box is both the start/stop control and the mm:ss clock that
 * the helpers poll. The tests cover a timed test that ends by itself and sends its result to
 * Flutter on the babybeat event channel, and the rules for movement and shutter markers. They also
 * cover a start that fails, a lost and restored link, the menu, and the back button.
 */
package app.priridor.caremother.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.priridor.caremother.MainActivity;
import app.priridor.caremother.android.R;
import app.priridor.caremother.utils.NSTGraphView;
import device.DopplerListener;
import device.DopplerManager;
import host.AndroidHost;
import io.flutter.plugin.common.EventChannel;
import model.MotherInfo;
import model.TestResult;
import probe.DopplerProbe;
import probe.ShadowProbeSocket;
import testing.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProbeSocket.class)
public class HomeActivityTest {
    /**
     * Rates given to the probe, and every sent bpm entry must be one of them.
     */
    private static final List<Integer> RATES = List.of(138, 140, 142, 144, 146, 148);
    private DopplerProbe probe;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private CheckBox listen;

    /** Connects the Doppler as the connection screen does, then opens the test screen. */
    private void open() {
        open(Phone.mother());
    }

    private void open(MotherInfo mother) {
        probe = Phone.withProbe(RATES.stream().mapToInt(Integer::intValue).toArray());
        Application app = RuntimeEnvironment.getApplication();
        DopplerManager manager = DopplerManager.getInstance(app);
        // A one-element array, so the listener's inner class can set a flag that the lambda below
        // reads.
        boolean[] connected = {false};
        manager.setListener(new DopplerListener() {
            public void onConnected() {
                connected[0] = true;
            }
        });
        // HomeActivity is built only after the manager reports the connection, leaving it as the
        // connection screen would.
        manager.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.PROBE_ADDRESS));
        assertTrue(AndroidHost.waitFor(() -> connected[0], 5000));
        controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("mother", mother)).setup();
        home = controller.get();
        listen = home.findViewById(R.id.radioListen);
    }

    @After
    public void close() {
        // controller stays null when a test failed before open() built the screen.
        if (controller != null) {
            // NstFragment is one shared instance that restores its last view state into the next
            // screen: Listen is left unchecked, so that the next test does not start by itself.
            listen.setChecked(false);
            controller.pause().stop().destroy();
        }
    }

    /** Seconds counted by the running test, shown on the Listen box as mm:ss. */
    private int elapsed() {
        String text = listen.getText().toString();
        // Reads minutes from the first two characters and seconds after the colon, so "01:05"
        // gives 5 + 60 × 1 = 65. Text without a colon means no running test and gives 0.
        return text.contains(":") ? Integer.parseInt(text.substring(text.indexOf(':') + 1)) + 60 * Integer.parseInt(text.substring(0, 2)) : 0;
    }

    private void waitForSeconds(int seconds) {
        // Polls for up to 10 seconds until the running test has counted at least the given
        // seconds.
        assertTrue(AndroidHost.waitFor(() -> elapsed() >= seconds, 10_000));
    }

    private void pressShutter() {
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        shadowOf(key).setDevice(ShadowInputDevice.makeInputDeviceNamed("Shutter"));
        // A volume-up key from a device named Shutter must be consumed by the activity.
        assertTrue(home.dispatchKeyEvent(key));
        AndroidHost.idle();
    }

    private void pressMovement() {
        home.findViewById(R.id.btnMovement).performClick();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is closed.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void testWithADurationStopsByItselfAndItsResultGoesToFlutter() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-minute duration makes the test stop on its own after 60 seconds, within the 70 s
        // wait below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("duration", "1").commit();
        List<Object> events = new ArrayList<>();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Collects what the activity sends on the babybeat channel. Errors are stored by code, so
        // they would show up as extra events.
        main.getFlutterEngine().getDartExecutor().listen("app.priridor.caremother/babybeat", null, new EventChannel.EventSink() {
            public void success(Object event) {
                events.add(event);
            }

            public void error(String code, String message, Object details) {
                events.add(code);
            }

            public void endOfStream() {
            }
        });
        open();
        assertEquals("Test duration : 1 min", ((TextView) home.findViewById(R.id.tvDurations)).getText().toString());

        listen.performClick();
        waitForSeconds(3);
        // A movement at 3 s and a shutter marker at 10 s, far enough apart for both to be kept,
        // give the two markers expected below.
        pressMovement();
        waitForSeconds(10);
        pressShutter();
        assertTrue(AndroidHost.waitFor(home::isFinishing, 70_000));

        assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
        TestResult result = shadowOf(home).getResultIntent().getParcelableExtra("test");
        assertEquals(1, events.size());
        Map<String, Object> sent = (Map<String, Object>) events.get(0);
        // Exactly one event arrives, and it equals the map of the result returned to the caller.
        assertEquals(result.toMap(), sent);
        List<Integer> entries = (List<Integer>) sent.get("bpmEntries");
        // One entry for each of the 60 seconds, each one of the probe's rates.
        assertEquals(60, entries.size());
        assertTrue(RATES.containsAll(entries));
        assertEquals(60, sent.get("duration"));
        assertEquals(2, ((List<Integer>) sent.get("markers")).size());
        assertFalse(((List<Integer>) sent.get("autoMovements")).isEmpty());
        assertEquals("Asha Rao", sent.get("motherName"));
        assertEquals(28, sent.get("gestationWeeks"));
        assertEquals(DopplerProbe.NAME, sent.get("deviceName"));
        byte[] audio = Base64.decode((String) sent.get("fileData"), Base64.DEFAULT);
        assertEquals("RIFF", new String(audio, 0, 4));
        // The audio is sent as Base64 and must decode to a RIFF file longer than 44 + 2 × 2000 ×
        // 50 = 200,044 bytes.
        assertTrue(audio.length > 44 + 2 * 2000 * 50);
    }

    @Test
    public void markersAreRefusedTooEarlyOrTooCloseAndAShortTestIsNotSent() {
        open();
        pressMovement();
        // Before the test starts, a movement is refused with a toast.
        assertEquals("Please start the test.", ShadowToast.getTextOfLatestToast());
        int shown = ShadowToast.shownToastCount();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        AndroidHost.idle();
        // A volume-up key without an input device is not a shutter press, so it shows no toast.
        assertEquals("a key from no device is no shutter", shown, ShadowToast.shownToastCount());
        listen.performClick();
        pressMovement();
        // Right after starting, a marker is refused until the graph is ready.
        assertEquals("Wait for the graph to initialize", ShadowToast.getTextOfLatestToast());

        waitForSeconds(2);
        int toasts = ShadowToast.shownToastCount();
        pressMovement();
        // At 2 s the movement is accepted, so no new toast appears.
        assertEquals(toasts, ShadowToast.shownToastCount());
        pressShutter();
        // A shutter press straight after that movement is refused as too close.
        assertEquals("Marker has already been drawn", ShadowToast.getTextOfLatestToast());
        int refused = ShadowToast.shownToastCount();
        waitForSeconds(elapsed() + 5);
        pressShutter();
        // Five seconds later the same press is accepted without a toast.
        assertEquals(refused, ShadowToast.shownToastCount());

        listen.performClick();
        // Stopping before a minute shows the too-short dialog instead of finishing, and no result
        // is set.
        assertEquals(home.getString(R.string.test_less_than_1_mim_msg), dialogMessage());
        assertFalse(home.isFinishing());
        assertNull(shadowOf(home).getResultIntent());
    }

    @Test
    public void aTestThatFailsToStartIsNotMarkedRunning() {
        // A mother map holding only an age is expected to make starting fail.
        open(new MotherInfo(Map.of("age", 29)));
        listen.performClick();
        // The condition is never true, so this only lets one second of work run.
        AndroidHost.waitFor(() -> false, 1000);
        assertFalse(listen.isChecked());
        // The static exitBlocked flag is also left false.
        assertFalse(HomeActivity.exitBlocked);
    }

    @Test
    public void lostLinkShowsTheDialogUntilRestoredAndItsStopEndsWithThePartialResult() throws Exception {
        open();
        listen.performClick();
        waitForSeconds(2);
        String lost = home.getString(R.string.dopler_disconnect_msg);
        probe.drop();
        assertTrue(AndroidHost.waitFor(() -> lost.equals(dialogMessage()), 5000));
        // Dropping the link shows the disconnect dialog, and restoring it closes the dialog again.
        probe.restore();
        assertTrue(AndroidHost.waitFor(() -> dialogMessage() == null, 5000));

        probe.drop();
        assertTrue(AndroidHost.waitFor(() -> lost.equals(dialogMessage()), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the second drop, the dialog's positive button finishes the screen as cancelled. It
        // still returns the partial result of at least two seconds of entries.
        AndroidHost.idle();
        assertTrue(home.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(home).getResultCode());
        TestResult partial = shadowOf(home).getResultIntent().getParcelableExtra("test");
        assertTrue(partial.getBpmEntries().size() >= 2);
    }

    @Test
    public void menuSwitchesZoomAndAlertAndBackTwiceLeavesUnlessATestRuns() {
        open();
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        MenuItem zoom = menu.findItem(R.id.action_zoom);
        MenuItem alert = menu.findItem(R.id.action_alert);
        NSTGraphView graph = home.findViewById(R.id.graphView);
        // Each zoom selection toggles getGridPreMin between 1 and 3 and swaps the icon to match.
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, zoom);
        assertEquals(1, graph.getGridPreMin());
        assertEquals(R.drawable.ic_zoom, shadowOf(zoom.getIcon()).getCreatedFromResId());
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, zoom);
        assertEquals(3, graph.getGridPreMin());
        assertEquals(R.drawable.ic_zoom_out, shadowOf(zoom.getIcon()).getCreatedFromResId());
        // One alert selection switches its icon to ic_alert_off.
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, alert);
        assertEquals(R.drawable.ic_alert_off, shadowOf(alert.getIcon()).getCreatedFromResId());

        listen.performClick();
        // While a test runs, two back presses do not leave the screen.
        home.onBackPressed();
        home.onBackPressed();
        assertFalse(home.isFinishing());
        listen.performClick();
        // With the test stopped, the first back press only warns and the second finishes.
        home.onBackPressed();
        assertEquals(home.getString(R.string.press_again_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}

/*
 * Drives the Bluetooth probe service and the probe manager under Robolectric, with the probe's
 * socket served by ShadowProbeSocket. The first test follows a stream from connect, through a
 * recorded transfer, to disconnect. It checks the callback's statuses, packets and samples and the
 * file left on disk. The second test cuts and restores the link and checks the listener's events
 * in order. Each test calls Phone.withProbe before connecting, so Bluetooth is on and a
 * DopplerProbe is installed at the address that probeDevice resolves.
 */
package com.taltavel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.priridor.caremother.activities.HomeActivity;
import device.DopplerListener;
import device.DopplerManager;
import host.AndroidHost;
import model.DataPacket;
import probe.DopplerProbe;
import probe.ShadowProbeSocket;
import state.TransferState;
import testing.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProbeSocket.class)
public class SPPBluetoothServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Resolves the remote device at Phone.PROBE_ADDRESS, the same address the probe from
     * Phone.withProbe is installed under, so connect reaches that probe.
     */
    private static BluetoothDevice probeDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.PROBE_ADDRESS);
    }

    @Test
    public void streamReachesTheCallbackAndATransferIsRecordedUntilDisconnect() throws Exception {
        // The probe is given heart rates 150 and 151; the check after the first wait accepts no
        // other value in any packet.
        DopplerProbe probe = Phone.withProbe(150, 151);
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        List<Integer> heartRates = new CopyOnWriteArrayList<>();
        AtomicInteger samples = new AtomicInteger();
        SPPBluetoothService service = Robolectric.setupService(SPPBluetoothService.class);
        service.setDevice(probeDevice());
        service.setCallback(new BaseService.ServiceCallback() {
            public void onStatus(int status) {
                statuses.add(status);
            }

            public void onPacket(DataPacket packet) {
                heartRates.add(packet.heartRate);
            }

            public void onSamples(short[] ecg) {
                samples.addAndGet(ecg.length);
            }
        });
        service.connect();
        // Waits up to 5000 ms for at least four packets and at least one sample; the wait's
        // boolean result is asserted.
        assertTrue(AndroidHost.waitFor(() -> heartRates.size() >= 4 && samples.get() > 0, 5000));
        assertTrue(statuses.containsAll(List.of(1011, 1111)));
        assertTrue(List.of(150, 151).containsAll(heartRates));

        // Points the transfer's output at the temporary folder before startTransfer; the recording
        // is expected at fetosense/ inside that folder.
        HomeActivity.dataPath = folder.getRoot() + "/fetosense/";
        service.startTransfer("Asha_Rao");
        // The probe records each command it receives; starting a transfer is expected to send it
        // command 0.
        assertTrue(AndroidHost.waitFor(() -> probe.commands().contains(0), 5000));
        int before = samples.get();
        // Its result is not asserted, so this only lets more than 1000 further samples arrive, or
        // 5 s pass, before disconnecting.
        AndroidHost.waitFor(() -> samples.get() > before + 1000, 5000);
        // The first disconnect answers true. From the STARTED status onward, exactly STARTED then
        // STOPPED must have been reported, so the disconnect ends the transfer.
        assertTrue(service.disconnect());
        assertEquals(List.of(TransferState.STARTED, TransferState.STOPPED),
                statuses.subList(statuses.indexOf(TransferState.STARTED), statuses.size()));
        // The file is named after the string passed to startTransfer, plus .wav, and must hold
        // more than 44 + 2000 = 2044 bytes.
        File recording = new File(folder.getRoot(), "fetosense/Asha_Rao.wav");
        assertTrue(recording.length() > 44 + 2000);
        // A second disconnect, on a link already closed, answers false.
        assertEquals(false, service.disconnect());
    }

    @Test
    public void lostLinkIsReportedAndConnectedAgain() throws Exception {
        DopplerProbe probe = Phone.withProbe(140);
        List<String> events = new CopyOnWriteArrayList<>();
        // The manager comes from getInstance with the application; its listener appends each
        // event's name in arrival order.
        DopplerManager manager = DopplerManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setListener(new DopplerListener() {
            public void onConnected() {
                events.add("connected");
            }

            public void onDisconnected() {
                events.add("disconnected");
            }

            public void onReconnected() {
                events.add("reconnected");
            }
        });
        manager.connect(probeDevice());
        assertTrue(AndroidHost.waitFor(() -> events.contains("connected"), 5000));
        probe.drop();
        assertTrue(AndroidHost.waitFor(() -> events.contains("disconnected"), 5000));
        // A condition that is never true turns the wait into a plain 1500 ms pause. The next
        // assertion then shows that no reconnected event arrived while the probe was down.
        AndroidHost.waitFor(() -> false, 1500);
        assertEquals(List.of("connected", "disconnected"), events);
        probe.restore();
        assertTrue(AndroidHost.waitFor(() -> events.contains("reconnected"), 5000));
        // The probe counts two connections: the first connect and the reconnect. The latest frame
        // carries 140, the only rate the probe was given.
        assertEquals(2, probe.connections());
        assertEquals(140, manager.getLatestFrame().heartRate);
    }
}

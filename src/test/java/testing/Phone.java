/*
 * Sets up the Robolectric phone for the probe tests and builds a sample MotherInfo. withProbe
 * works in a fixed order: it enables the default adapter, grants the permissions, starts the SPP
 * service through AndroidHost, and only then installs the DopplerProbe at PROBE_ADDRESS.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import host.AndroidHost;
import model.MotherInfo;
import probe.DopplerProbe;

/**
 * A phone with Bluetooth on, the app's permissions granted, SPPBluetoothService running for
 * bindService, and the probe in reach.
 */
public final class Phone {
    public static final String PROBE_ADDRESS = "00:11:22:33:44:55";

    private Phone() {
    }

    /**
     * The heart rates go to the probe as given; tests expect its packets to carry only these
     * values.
     */
    public static DopplerProbe withProbe(int... heartRates) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AndroidHost.runSppService(app);
        DopplerProbe probe = new DopplerProbe(PROBE_ADDRESS, heartRates);
        probe.install();
        return probe;
    }

    public static MotherInfo mother() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", "Asha Rao");
        map.put("id", "m-17");
        map.put("age", 29);
        // lmpDate is 200 days before now, in milliseconds. The 200L keeps the product a long,
        // because 200 × 86,400,000 = 17,280,000,000 exceeds the int range.
        map.put("lmpDate", System.currentTimeMillis() - 200L * 24 * 60 * 60 * 1000);
        map.put("doctorName", "Dr. Mehta");
        map.put("organization", "City Clinic");
        return new MotherInfo(map);
    }
}

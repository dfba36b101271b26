package config;

import java.util.UUID;

public class BluetoothConfig {
    /**
     * The serial-port profile's service UUID.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}

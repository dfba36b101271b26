/*
 * Stand-in for the Doppler probe (a device, not rebuilt). Under Robolectric it is a named classic
 * Bluetooth device, bonded to the phone; it accepts the RFCOMM socket that the app opens (see
 * ShadowProbeSocket), streams frames in the format of protocol.DataProcessor built from the given
 * heart rates (each held for one second in four frames, with beat and movement flags and beating
 * audio), keeps the commands it is sent, and can drop and restore the link.
 */
package probe;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import protocol.DataProcessor;

public class DopplerProbe {
    public static final String NAME = "Doppler probe";
    /** Four data frames a heart rate, each followed by this long of audio. */
    public static final int FRAME_MS = 250;
    private static final int AUDIO_FRAMES = 5;
    private static final int PIPE_SIZE = 1024;
    private static final int SAMPLES_A_FRAME = DataProcessor.SAMPLE_RATE * FRAME_MS / 1000 / AUDIO_FRAMES;

    static volatile DopplerProbe current;

    private final String address;
    private final int[] heartRates;
    private final List<Integer> commands = new CopyOnWriteArrayList<>();
    private volatile boolean up = true;
    private volatile OutputStream link;
    private volatile int connections;
    private long sampleClock;

    public DopplerProbe(String address, int... heartRates) {
        this.address = address;
        this.heartRates = heartRates;
    }

    /**
     * Makes the probe known to the adapter, bonded, and the device that the app's sockets reach.
     */
    public BluetoothDevice install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(NAME);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        current = this;
        return device;
    }

    public boolean isUp() {
        return up;
    }

    /** How many times a socket has connected to the probe. */
    public int connections() {
        return connections;
    }

    /** The commands received, in order. */
    public List<Integer> commands() {
        return commands;
    }

    /** The probe goes out of reach: the open link ends and new connections fail. */
    public void drop() throws IOException {
        up = false;
        OutputStream out = link;
        link = null;
        if (out != null) {
            out.close();
        }
    }

    public void restore() {
        up = true;
    }

    /**
     * Starts the link on a connected socket; appRead is the pipe that the app reads from.
     */
    void attach(ShadowBluetoothSocket socket, InputStream appRead) {
        OutputStream out = socket.getInputStreamFeeder();
        link = out;
        connections++;
        Thread reader = new Thread(() -> readCommands(socket.getOutputStreamSink()), "probe-commands");
        reader.setDaemon(true);
        reader.start();
        Thread streamer = new Thread(() -> stream(out, appRead, reader), "probe-stream");
        streamer.setDaemon(true);
        streamer.start();
    }

    private void stream(OutputStream out, InputStream appRead, Thread reader) {
        try {
            for (int second = 0; link == out; second++) {
                int heartRate = heartRates[second % heartRates.length];
                for (int quarter = 0; quarter < 4 && link == out; quarter++) {
                    int flags = (heartRate > 0 ? 1 : 0) | (second % 20 == 10 ? 2 : 0) | (second % 15 == 7 ? 4 : 0);
                    send(out, appRead, DataProcessor.frame(DataProcessor.TYPE_DATA, new byte[]{(byte) heartRate, (byte) flags}));
                    for (int i = 0; i < AUDIO_FRAMES; i++) {
                        send(out, appRead, DataProcessor.frame(DataProcessor.TYPE_AUDIO, audio(heartRate)));
                    }
                    Thread.sleep(FRAME_MS);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the socket, or the probe dropped the link
        } finally {
            reader.interrupt();
        }
    }

    /**
     * Writes once the pipe has room and wakes the reader: a blocked writer, or a reader that is not
     * woken, waits up to a second, which would slow the stream below real time.
     */
    private static void send(OutputStream out, InputStream appRead, byte[] frame) throws IOException, InterruptedException {
        while (appRead.available() > PIPE_SIZE - frame.length) {
            Thread.sleep(2);
        }
        out.write(frame);
        out.flush();
    }

    /** A 150 Hz tone, loud for 60 ms at each beat. */
    private byte[] audio(int heartRate) {
        byte[] bytes = new byte[SAMPLES_A_FRAME * 2];
        long beatSamples = DataProcessor.SAMPLE_RATE * 60L / Math.max(heartRate, 1);
        for (int i = 0; i < SAMPLES_A_FRAME; i++, sampleClock++) {
            double level = sampleClock % beatSamples < DataProcessor.SAMPLE_RATE * 60 / 1000 ? 12000 : 800;
            short value = (short) (level * Math.sin(2 * Math.PI * 150 * sampleClock / DataProcessor.SAMPLE_RATE));
            bytes[2 * i] = (byte) value;
            bytes[2 * i + 1] = (byte) (value >> 8);
        }
        return bytes;
    }

    /** Keeps each command frame's byte: 0xAA 0x55 0x10 0x01 0x00 command checksum. */
    private void readCommands(InputStream in) {
        int[] last = new int[7];
        try {
            for (int b; (b = in.read()) >= 0; ) {
                System.arraycopy(last, 1, last, 0, 6);
                last[6] = b;
                if (last[0] == 0xAA && last[1] == 0x55 && last[2] == DataProcessor.TYPE_COMMAND
                        && last[3] == 1 && last[4] == 0 && last[6] == ((DataProcessor.TYPE_COMMAND + 1 + last[5]) & 0xFF)) {
                    commands.add(last[5]);
                }
            }
        } catch (IOException e) {
            // the link ended
        }
    }
}

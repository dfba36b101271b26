package protocol;

import java.io.File;

import model.DataPacket;
import recorder.AudioRecorder;

/**
 * Turns the probe's byte stream into DataPackets and audio samples, and builds the commands sent
 * to it.
 *
 * Every frame, both ways: 0xAA 0x55, type, payload length (2 bytes, little-endian), payload, and a
 * checksum byte: the low 8 bits of the sum of type, both length bytes and all payload bytes.
 * - type 0x01, probe to phone, 2 bytes: heart rate (0..255), flags (bit 0 beat, bit 1 movement,
 *   bit 2 automatic movement);
 * - type 0x02, probe to phone, audio: 16-bit little-endian signed samples, mono, SAMPLE_RATE a
 *   second, at most MAX_PAYLOAD bytes;
 * - type 0x10, phone to probe, 1 byte: the command (0 starts the transfer).
 * A frame may be split across reads; bytes that do not begin a valid frame are skipped one at a
 * time until the next header.
 */
public class DataProcessor {
    public static final int SAMPLE_RATE = 2000;
    public static final int TYPE_DATA = 0x01, TYPE_AUDIO = 0x02, TYPE_COMMAND = 0x10;
    public static final int MAX_PAYLOAD = 2048;
    private static final int HEADER = 5;

    private ProcessorListener listener;
    private byte[] buffer = new byte[4096];
    private int count;
    private boolean parsing;
    private AudioRecorder recorder;

    public void init() {
        count = 0;
        parsing = false;
    }

    public void setListener(ProcessorListener listener) {
        this.listener = listener;
    }

    public synchronized void startParsing() {
        count = 0;
        parsing = true;
    }

    /**
     * Also drops a partial frame, which a new connection would not complete.
     */
    public synchronized void stopParsing() {
        parsing = false;
        count = 0;
    }

    public synchronized void addData(byte[] data, int offset, int length) {
        if (!parsing || length <= 0) {
            return;
        }
        if (count + length > buffer.length) {
            byte[] larger = new byte[Math.max(buffer.length * 2, count + length)];
            System.arraycopy(buffer, 0, larger, 0, count);
            buffer = larger;
        }
        System.arraycopy(data, offset, buffer, count, length);
        count += length;
        int start = 0;
        while (count - start >= HEADER) {
            if ((buffer[start] & 0xFF) != 0xAA || (buffer[start + 1] & 0xFF) != 0x55) {
                start++;
                continue;
            }
            int type = buffer[start + 2] & 0xFF;
            int size = (buffer[start + 3] & 0xFF) | (buffer[start + 4] & 0xFF) << 8;
            if (size > MAX_PAYLOAD) {
                start++;
                continue;
            }
            if (count - start < HEADER + size + 1) {
                break;
            }
            if (checksum(buffer, start + 2, size + 3) != (buffer[start + HEADER + size] & 0xFF)
                    || !deliver(type, start + HEADER, size)) {
                start++;
                continue;
            }
            start += HEADER + size + 1;
        }
        System.arraycopy(buffer, start, buffer, 0, count - start);
        count -= start;
    }

    private boolean deliver(int type, int at, int size) {
        if (type == TYPE_DATA && size == 2) {
            int flags = buffer[at + 1];
            DataPacket packet = new DataPacket(buffer[at] & 0xFF, flags & 1, flags >> 1 & 1, flags >> 2 & 1);
            if (listener != null) {
                listener.onDataPacket(packet);
            }
            return true;
        }
        if (type == TYPE_AUDIO && size % 2 == 0) {
            short[] samples = new short[size / 2];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) ((buffer[at + 2 * i] & 0xFF) | buffer[at + 2 * i + 1] << 8);
            }
            if (recorder != null) {
                recorder.write(samples, 0, samples.length);
            }
            if (listener != null) {
                listener.onWaveData(samples);
            }
            return true;
        }
        return false;
    }

    public void sendCommand(int type) {
        if (listener != null) {
            listener.onSendData(frame(TYPE_COMMAND, new byte[]{(byte) type}));
        }
    }

    /**
     * Saves the audio that arrives from now on as a WAV file named name in folder.
     */
    public synchronized void startRecord(File folder, String name) {
        recorder = new AudioRecorder();
        recorder.open(folder, name);
    }

    /**
     * True when a recording was written.
     */
    public synchronized boolean stopRecord() {
        if (recorder == null) {
            return false;
        }
        boolean written = recorder.finish();
        recorder = null;
        return written;
    }

    public void release() {
        stopRecord();
        stopParsing();
        listener = null;
    }

    /**
     * A whole frame of the given type around payload.
     */
    public static byte[] frame(int type, byte[] payload) {
        byte[] frame = new byte[HEADER + payload.length + 1];
        frame[0] = (byte) 0xAA;
        frame[1] = 0x55;
        frame[2] = (byte) type;
        frame[3] = (byte) payload.length;
        frame[4] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, HEADER, payload.length);
        frame[frame.length - 1] = (byte) checksum(frame, 2, payload.length + 3);
        return frame;
    }

    private static int checksum(byte[] bytes, int from, int length) {
        int sum = 0;
        for (int i = from; i < from + length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum & 0xFF;
    }
}

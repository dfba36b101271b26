/*
 * Records 16-bit mono audio as a WAV file in three steps. open truncates the file and writes a
 * 44-byte header with a data size of 0. write appends little-endian samples and counts the bytes.
 * finish rewrites the header with the final count and closes the file. If open fails, file stays
 * null, so writes are ignored and finish returns false.
 */
package recorder;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import protocol.DataProcessor;

/**
 * Writes 16-bit mono samples at the probe's sample rate into a WAV file.
 */
public class AudioRecorder {
    private static final int HEADER_SIZE = 44;
    public File outputFile;
    private RandomAccessFile file;
    private int dataSize;

    public synchronized void open(File folder, String name) {
        outputFile = new File(folder, name + ".wav");
        dataSize = 0;
        try {
            file = new RandomAccessFile(outputFile, "rw");
            // Truncation keeps an existing file of the same name from leaving trailing bytes after
            // the new data.
            file.setLength(0);
            // The zero-size header reserves the first 44 bytes, which finish overwrites.
            file.write(header(0));
        } catch (IOException e) {
            Log.e("AudioRecorder", "cannot open " + outputFile, e);
            file = null;
        }
    }

    /**
     * Ignored when no file is open, also after finish.
     */
    public synchronized void write(short[] pcm, int offset, int length) {
        if (file == null) {
            return;
        }
        byte[] bytes = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            // Low byte first: the sample 0x1234 becomes the bytes 0x34, 0x12.
            bytes[2 * i] = (byte) pcm[offset + i];
            bytes[2 * i + 1] = (byte) (pcm[offset + i] >> 8);
        }
        try {
            file.write(bytes);
            dataSize += bytes.length;
        } catch (IOException e) {
            // A failed write is logged and dataSize is not advanced.
            Log.e("AudioRecorder", "cannot write " + outputFile, e);
        }
    }

    /**
     * Completes the header and closes the file; true when a file was written.
     */
    public synchronized boolean finish() {
        if (file == null) {
            return false;
        }
        try {
            file.seek(0);
            // For one second at 2000 Hz: 4000 data bytes, so the RIFF size is 4036 and the data
            // size 4000.
            file.write(header(dataSize));
            file.close();
            return true;
        } catch (IOException e) {
            Log.e("AudioRecorder", "cannot finish " + outputFile, e);
            return false;
        } finally {
            // Cleared on every path, so a second finish returns false and later writes are
            // ignored.
            file = null;
        }
    }

    private static byte[] header(int dataSize) {
        int rate = DataProcessor.SAMPLE_RATE;
        byte[] h = new byte[HEADER_SIZE];
        putText(h, 0, "RIFF");
        putInt(h, 4, 36 + dataSize);
        putText(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        // Each of these putInt calls packs two 16-bit fields, the low half first.
        putInt(h, 20, 1 | 1 << 16); // PCM, one channel
        putInt(h, 24, rate);
        putInt(h, 28, rate * 2);
        putInt(h, 32, 2 | 16 << 16); // block align 2, 16 bits a sample
        putText(h, 36, "data");
        putInt(h, 40, dataSize);
        return h;
    }

    private static void putText(byte[] target, int at, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[at + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] target, int at, int value) {
        for (int i = 0; i < 4; i++) {
            // Little-endian: byte i takes bits 8i to 8i+7, so 4036 becomes C4 0F 00 00.
            target[at + i] = (byte) (value >> (8 * i));
        }
    }
}

/*
 * Feeds byte streams to DataProcessor and checks what reaches its ProcessorListener. The tests
 * cover a frame rebuilt across reads, junk and a corrupted frame skipped, nothing parsed while
 * stopped, and a command sent as a frame. listen runs before each test: it records each callback
 * as a string in received, then calls init and then startParsing.
 */
package protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import model.DataPacket;

public class DataProcessorTest {
    private final List<String> received = new ArrayList<>();
    private final DataProcessor processor = new DataProcessor();

    @Before
    public void listen() {
        processor.setListener(new ProcessorListener() {
            public void onSendData(byte[] data) {
                received.add("send " + java.util.Arrays.toString(data));
            }

            public void onDataPacket(DataPacket p) {
                // beat, movement and autoMovement are appended with no separator, so flags 0b101
                // are expected to appear as 101.
                received.add("packet " + p.heartRate + " " + p.beat + p.movement + p.autoMovement);
            }

            public void onWaveData(short[] samples) {
                received.add("audio " + java.util.Arrays.toString(samples));
            }
        });
        processor.init();
        processor.startParsing();
    }

    /**
     * Builds a data frame through DataProcessor.frame, with a heart-rate byte followed by a flags
     * byte as its payload.
     */
    private static byte[] data(int heartRate, int flags) {
        return DataProcessor.frame(DataProcessor.TYPE_DATA, new byte[]{(byte) heartRate, (byte) flags});
    }

    @Test
    public void frameSplitAcrossReadsIsParsedOnceWhole() {
        byte[] frame = data(152, 0b101);
        // Feeding one byte per call checks that the parser keeps its partial state between calls
        // and reports the packet only once, after the last byte.
        for (byte b : frame) {
            processor.addData(new byte[]{b}, 0, 1);
        }
        assertEquals(List.of("packet 152 101"), received);
    }

    @Test
    public void bytesThatFormNoFrameAreSkipped() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Leading bytes that form no frame.
        stream.write(new byte[]{0x13, (byte) 0xAA, 0x00, 0x55});
        byte[] corrupt = data(99, 0);
        // Raising the final byte by one spoils the frame, so the packet with rate 99 must not be
        // reported.
        corrupt[corrupt.length - 1]++;
        stream.write(corrupt);
        // A second run of bytes that forms no frame, placed just before the two valid frames.
        stream.write(new byte[]{(byte) 0xAA, 0x55, 0x02, (byte) 0xFF, 0x7F});
        stream.write(data(141, 0b010));
        // The audio payload is read as little-endian signed 16-bit samples: 01 00 gives 1, FF FF
        // gives -1, and 00 80 gives -32768.
        stream.write(DataProcessor.frame(DataProcessor.TYPE_AUDIO, new byte[]{0x01, 0x00, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0x80}));
        byte[] bytes = stream.toByteArray();
        // Cutting the stream at byte 20 checks that two reads give the same result as one.
        processor.addData(bytes, 0, 20);
        processor.addData(bytes, 20, bytes.length - 20);
        assertEquals(List.of("packet 141 010", "audio [1, -1, -32768]"), received);
    }

    @Test
    public void nothingIsParsedAfterStopAndAPartialFrameIsDropped() {
        byte[] frame = data(140, 1);
        // Four bytes of the frame arrive, then parsing stops and the rest is ignored. After
        // startParsing, the tail alone forms no packet, which shows that the partial frame was
        // dropped.
        processor.addData(frame, 0, 4);
        processor.stopParsing();
        processor.addData(frame, 4, frame.length - 4);
        processor.startParsing();
        processor.addData(frame, 4, frame.length - 4);
        assertEquals(List.of(), received);
    }

    @Test
    public void commandIsSentAsAFrame() {
        processor.sendCommand(0);
        assertEquals(1, received.size());
        // The expected send string shows these same bytes as signed Java bytes: 0xAA prints as
        // -86, 0x10 as 16 and 0x11 as 17.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x10, 0x01, 0x00, 0x00, 0x11},
                DataProcessor.frame(DataProcessor.TYPE_COMMAND, new byte[]{0}));
        assertEquals("send [-86, 85, 16, 1, 0, 0, 17]", received.get(0));
    }
}

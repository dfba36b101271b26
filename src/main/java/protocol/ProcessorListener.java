/*
 * Receives DataProcessor's outgoing command frames, parsed data packets and decoded audio samples.
 */
package protocol;

import model.DataPacket;

public interface ProcessorListener {
    void onSendData(byte[] data);

    void onDataPacket(DataPacket packet);

    void onWaveData(short[] samples);
}

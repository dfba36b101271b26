package model;

import protocol.DopplerFrame;

/**
 * A data frame as the DataProcessor parsed it from the stream.
 */
public class DataPacket extends DopplerFrame {
    public DataPacket(int heartRate, int beat, int movement, int autoMovement) {
        super(heartRate, beat, movement, autoMovement);
    }
}

package data;

import protocol.DopplerFrame;

/**
 * A frame of the probe as the second connection screen receives it.
 */
public class DataSample {
    public final DopplerFrame frame;

    public DataSample(DopplerFrame frame) {
        this.frame = frame;
    }
}

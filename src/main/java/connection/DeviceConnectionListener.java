package connection;

import data.DataSample;

public interface DeviceConnectionListener {
    void onDataSample(DataSample sample);

    void onAudioSamples(short[] samples);

    void onConnectionFailed();

    /**
     * The link is up: the test may start.
     */
    void onTestRequested();
}

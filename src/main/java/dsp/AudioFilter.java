package dsp;

/**
 * Prepares audio for display: removes the DC offset with a one-pole high-pass filter, then applies
 * the gain, clipping to -1..1. The filter keeps its state from one buffer to the next.
 */
public class AudioFilter {
    private static final float POLE = 0.995f;
    private final double gain;
    private float lastIn, lastOut;

    public AudioFilter(double gain) {
        this.gain = gain;
    }

    public void apply(float[] samples) {
        for (int i = 0; i < samples.length; i++) {
            float in = samples[i];
            lastOut = in - lastIn + POLE * lastOut;
            lastIn = in;
            samples[i] = (float) Math.max(-1.0, Math.min(1.0, lastOut * gain));
        }
    }
}

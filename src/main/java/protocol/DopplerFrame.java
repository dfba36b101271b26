package protocol;

/**
 * One data frame of the probe: the heart rate and its flags (1 set, 0 not).
 */
public class DopplerFrame {
    public int heartRate;
    public int beat;
    public int movement;
    public int autoMovement;

    public DopplerFrame(int heartRate, int beat, int movement, int autoMovement) {
        this.heartRate = heartRate;
        this.beat = beat;
        this.movement = movement;
        this.autoMovement = autoMovement;
    }
}

package events;

/**
 * One status that the Doppler link reported, such as 1011 (connected) or 1012 (failed or lost).
 */
public class DeviceEvent {
    public final int status;

    public DeviceEvent(int status) {
        this.status = status;
    }
}

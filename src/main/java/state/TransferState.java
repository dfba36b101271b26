package state;

/**
 * Statuses of a recorded transfer, apart from the link's 1011, 1012 and 1111.
 */
public class TransferState {
    public static final int STARTED = 1201;
    public static final int STOPPED = 1202;
}

package records;

/**
 * A mother's stored data. ConnectionActivity only names it.
 */
public class MotherData {
}

/*
 * Read-only view of a range: start and end times, a label, a ratio and an enabled flag.
 */
package app.proto;

public interface RangeInfo {
    long getEndTime();

    String getLabel();

    double getRatio();

    long getStartTime();

    boolean isEnabled();
}

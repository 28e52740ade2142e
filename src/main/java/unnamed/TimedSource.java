/*
 * Describes a time-indexed source; isReachedAt is true once time reaches the end, e.g. end 100
 * gives true at 100 and false at 99.
 */
package unnamed;

public interface TimedSource {

    long getEndTime();

    Object getItemAt(long timeUnit);

    TimeScale getTimeUnit();

    Object getSnapshot();

    Span getSpanAt(long timeUnit);

    boolean isReady();

    default boolean isReachedAt(long time) {
        return time >= getEndTime();
    }

}

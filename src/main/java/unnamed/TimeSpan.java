package unnamed;

/**
 * A status message with a start and
 * an end time
 */
public final class TimeSpan extends StatusMessage {

    /**
     * Public fields with no checks, so endTime may come before startTime.
     */
    public long startTime;

    public long endTime;

}

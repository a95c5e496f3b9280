package unnamed;

/**
 * A start/end pair with an optional copy
 * of a snapshot state
 */
public final class Range
{

    public long start;
    public long end;
    public SnapshotState data;

    public Range(ScreenManager e, long s, long end, SnapshotState d) {
        this.start = s;
        this.end = end;
        // data stays null when d is null. Otherwise it holds a new SnapshotState built from d.
        if (d != null) {
            this.data = new SnapshotState(d);
        }
    }
}

package unnamed;

/**
 * A page asked for by ScreenManager.loadPage, with an optional copy
 * of the snapshot state of its transition
 */
public final class PendingPage
{

    public long majorId;
    public long componentId;
    public SnapshotState data;

    public PendingPage(ScreenManager e, long majorId, long componentId, SnapshotState d) {
        this.majorId = majorId;
        this.componentId = componentId;
        // data stays null when d is null. Otherwise it holds a new SnapshotState built from d.
        if (d != null) {
            this.data = new SnapshotState(d);
        }
    }
}

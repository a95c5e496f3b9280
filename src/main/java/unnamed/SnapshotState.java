package unnamed;

public final class SnapshotState extends StatusMessage {

    public byte     level;
    public boolean  enabled;

    public SnapshotState() {
    };

    public SnapshotState(SnapshotState snap) {
        copyFrom(snap);
    }

    /**
     * Copies the inherited kind, message, retryable and fatal fields together with level and enabled.
     */
    public final void   copyFrom(SnapshotState snap) {
        kind = snap.kind;
        message = snap.message;
        retryable = snap.retryable;
        fatal = snap.fatal;
        level = snap.level;
        enabled = snap.enabled;
    }

}

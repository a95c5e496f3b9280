package unnamed;

/**
 * Plain holder of one queued move. Only source and type take part in isSameKind.
 */
public final class MoveRecord {
    public byte source;
    public byte type;
    public boolean mergeable;
    public int x;
    public int y;
    
    public MoveRecord(byte source, byte type, boolean mergeable, int x, int y) {
        this.source = source;
        this.type = type;
        this.mergeable = mergeable;
        this.y = y;
        this.x = x;
    }
    
    /**
     * Compares source and type only. Records that differ in mergeable, x or y still match.
     */
    public final boolean isSameKind(MoveRecord other) {
        if (source == other.source && type == other.type)
            return true;
        else
            return false;
    }
}

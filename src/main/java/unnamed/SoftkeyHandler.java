package unnamed;

/**
 * Parameters are row before column, the reverse of MoveRecord's field order.
 */
public interface SoftkeyHandler {
    public boolean test(byte row, byte col, int flags);
}

/*
 * Mutable holder of a byte column, a byte row and a TextStyle target.
 */
package unnamed;

public final class CursorState {
    public byte col;
    public byte row;
    public TextStyle target;
}

/*
 * Holds a character range tagged with a kind byte, a flag byte and a set of font variants, and
 * tests whether a character falls inside the range or whether two spans cover the same range.
 */
package unnamed;

public final class CharSpan {
    public byte kind;
    public int start;
    public int length;
    public byte flags;
    public FontVariant[] variants;

    public final boolean contains(char c) {
        // The range is half-open: with start 65 and length 26, characters 65 to 90 match and 91
        // does not.
        if (c >= this.start && c < this.start + this.length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the range fields only; variants are ignored.
     */
    public final boolean sameSpan(CharSpan other) {
        if (this.kind == other.kind && this.start == other.start && this.length == other.length && this.flags == other.flags) {
            return true;
        } else {
            return false;
        }
    }
}

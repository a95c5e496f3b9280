package unnamed;

/**
 * Pair of long values, hashed by their formatted key
 */
public final class LongPair {

    public long first;

    public long second;

    public LongPair() {
    };

    public LongPair(long item, long data) {
        this.first = item;
        this.second = data;
    }

    /**
     * Pairs with equal first and second values share a hash through their formatted key.
     */
    public final int hashCode() {
        return Navigator.formatKey(first, second).hashCode();
    }

}

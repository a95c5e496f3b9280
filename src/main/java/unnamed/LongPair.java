package unnamed;

/**
 * Pair of long values, hashed by their formatted key
 */
public final class LongPair {

    public long first;

    public long second;

    public LongPair() {
    };

    public LongPair(long first, long second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Pairs with equal first and second values share a hash through their formatted key.
     */
    public final int hashCode() {
        return Navigator.formatKey(first, second).hashCode();
    }

    /**
     * Equal when both values are equal, matching hashCode, so pairs work as Hashtable keys.
     */
    public final boolean equals(Object o) {
        return o instanceof LongPair && ((LongPair) o).first == first && ((LongPair) o).second == second;
    }

}

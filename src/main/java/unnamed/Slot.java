package unnamed;

/**
 * Slot class: an entry with a payload and a value
 * that is identified by its hash
 */
public final class Slot
{

    public int hash;
    public byte[] payload;
    public boolean dirty;
    public Object value;

    public Slot() {
        hash = 0;
        payload = null;
    }

    public Slot(int hash) {
        this.hash = hash;
        this.payload = null;
    }

    /**
     * Gets the hash of this key
     */
    public final int hashCode() {
        return this.hash;
    }

    /**
     * Gets whether the hash of this slot equals
     * the hash code of the specified object
     */
    public final boolean equals(Object id) {
        // Any object whose hashCode equals hash counts as equal, including an Integer holding the
        // same value. A null argument throws.
        if (this.hash == id.hashCode())
            return true;
        return false;
    }

}

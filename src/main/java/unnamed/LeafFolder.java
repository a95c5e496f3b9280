package unnamed;

/**
 * Folder that can't have any folders in it.
 */
public final class LeafFolder {

    /**
     * Has no folder field, so it is always the bottom of the tree.
     */
    public long id;
    public short level;
    public boolean hidden;
    public PacketHeader2[] items;

}

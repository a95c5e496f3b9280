package unnamed;

/**
 * Folder that can have other folders in it.
 */
public final class FolderNode {

    public long id;
    public short level;
    public boolean expanded;
    public boolean selected;
    public String title;
    public PacketHeader2[] items;
    /**
     * Subfolders are leaf folders, so nesting stops at two levels.
     */
    public LeafFolder[] subFolders;

}

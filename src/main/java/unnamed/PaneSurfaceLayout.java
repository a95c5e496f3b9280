package unnamed;

/**
 * A plain node type; ComboBox passes a null one as the parent of its option list.
 */
public final class PaneSurfaceLayout extends UiNode {
    public PaneSurfaceLayout(UiNode parent) {
        super(parent);
    }
}

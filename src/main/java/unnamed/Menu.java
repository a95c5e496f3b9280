package unnamed;

/**
 * A container that moves its own focus when tapped outside its focused child.
 */
public class Menu extends WidgetContainer {

    public Menu(UiNode parent, boolean keyNavigation) {
        super(parent, keyNavigation);
    }
}

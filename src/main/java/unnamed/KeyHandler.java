package unnamed;

/**
 * Implemented by items that react to raw key codes, such as ClickableItem.
 */
public interface KeyHandler
{
	boolean handleKey(int key);
}

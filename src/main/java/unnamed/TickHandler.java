package unnamed;

/**
 * Implemented by items that react to raw key codes, such as ClickableItem.
 */
public interface TickHandler
{
	boolean handleKey(int key);
}

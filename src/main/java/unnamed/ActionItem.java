package unnamed;

/**
 * An action offered for a page; Navigator.filterAvailable keeps those whose id the page holds.
 */
public class ActionItem
{
	public int id;
}

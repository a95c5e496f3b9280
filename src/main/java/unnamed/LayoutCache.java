package unnamed;

import java.util.Hashtable;

/** A table of cached entries together with a bounding rectangle. */

public final class LayoutCache {

	/** The cache. */
	public Hashtable entries;

	/** Bounds. */
	public Rect bounds;

}

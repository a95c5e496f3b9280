package unnamed;

import java.util.Hashtable;

/** The profile: a table of entries by key together with a bounding rectangle. */

public final class Profile {

	/** Entries: key (Short) -> value bytes. */
	public Hashtable entries;

	/** Bounds. */
	public Rect bounds;

}

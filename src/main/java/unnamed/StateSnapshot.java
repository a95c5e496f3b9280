/*
 * Holds a level and two flags, which copyFrom copies field by field from another snapshot.
 */
package unnamed;

public class StateSnapshot 
{
    public int level;
    public boolean enabled;
    public boolean visible;
    
    public final void copyFrom(StateSnapshot s) 
	{
		this.level = s.level;
		this.enabled = s.enabled;
		this.visible = s.visible;
	}
}

package unnamed;

/**
 * Implemented by what the Timer runs each period, such as ClickableItem: handleTick gets the number
 * of whole periods since the last call, and a false return ends the task.
 */
public interface TickHandler
{
	boolean handleTick(int ticks);
}

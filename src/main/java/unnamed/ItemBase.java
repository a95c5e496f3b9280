package unnamed;

/**
 * A task run by the Timer: every period its tickHandler gets handleTick(ticks), where ticks is the
 * number of whole periods since the last call. A false return ends the task.
 */
public class ItemBase
{
	public TickHandler tickHandler;
	public int period;
	/** Time of the last run (or of scheduling), in ms. */
	long lastRun;
	/** Set while handleTick runs, so a re-entrant runPending skips the task. */
	boolean running;
	boolean cancelled;

	public ItemBase(TickHandler tickHandler, int period)
	{
		this.tickHandler = tickHandler;
		// A period below 1 ms would give endless ticks, so 1 is the smallest.
		this.period = period < 1 ? 1 : period;
		this.lastRun = System.currentTimeMillis();
	}
}

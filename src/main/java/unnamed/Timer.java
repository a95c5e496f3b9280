package unnamed;

import java.util.Vector;

/**
 * The client's own task thread (not java.util.Timer). It runs the scheduled ItemBase tasks and
 * drains the registered MoveQueues on every tick. runPending may also be called from a blocking
 * loop running inside a task, so it is re-entrant: a task that is already running is skipped.
 */
public final class Timer implements Runnable, RenderListener
{
	private static final int TICK = 10;

	private Vector tasks = new Vector();
	private Vector queues = new Vector();
	private Thread thread;
	private boolean stopped;

	public Timer()
	{
		this.thread = new Thread(this);
		this.thread.start();
	}

	public final ItemBase schedule(TickHandler handler, long period)
	{
		ItemBase task = new ItemBase(handler, (int) period);
		this.tasks.addElement(task);
		return task;
	}

	/** Runs a ready-made task, such as a TransitionEffect, from the next period on. */
	public final void onRendered(ClickableItem task)
	{
		task.cancelled = false;
		task.lastRun = System.currentTimeMillis();
		this.tasks.addElement(task);
	}

	public final void cancel(ItemBase task)
	{
		if (task != null)
		{
			task.cancelled = true;
			this.tasks.removeElement(task);
		}
	}

	/** The queue stays registered for good; it is drained one record per tick. */
	public final void add(MoveQueue queue)
	{
		if (!this.queues.contains(queue))
		{
			this.queues.addElement(queue);
		}
	}

	public final void runPending()
	{
		MoveQueue[] q;
		synchronized (this.queues)
		{
			q = new MoveQueue[this.queues.size()];
			this.queues.copyInto(q);
		}
		for (int i = 0; i < q.length; i++)
		{
			q[i].flushPending();
		}

		ItemBase[] due;
		synchronized (this.tasks)
		{
			due = new ItemBase[this.tasks.size()];
			this.tasks.copyInto(due);
		}
		for (int i = 0; i < due.length; i++)
		{
			ItemBase task = due[i];
			int ticks;
			synchronized (task)
			{
				long now = System.currentTimeMillis();
				ticks = (int) ((now - task.lastRun) / task.period);
				if (task.running || task.cancelled || ticks < 1)
				{
					continue;
				}
				task.lastRun += (long) ticks * task.period;
				task.running = true;
			}
			boolean keep = false;
			try
			{
				keep = task.tickHandler != null && task.tickHandler.handleTick(ticks);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			finally
			{
				task.running = false;
			}
			if (!keep)
			{
				this.tasks.removeElement(task);
				// A finished item (a transition) tells its listener.
				if (task instanceof ClickableItem && !task.cancelled)
				{
					((ClickableItem) task).activate();
				}
			}
		}
	}

	public final void run()
	{
		while (!this.stopped)
		{
			try
			{
				this.runPending();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			try
			{
				Thread.sleep(TICK);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public final void stop()
	{
		this.stopped = true;
		this.tasks.removeAllElements();
	}
}

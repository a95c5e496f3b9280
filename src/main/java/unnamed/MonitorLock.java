/*
 * Non-reentrant lock on the object's monitor: lock waits while locked is true, then sets it;
 * unlock clears it and wakes one waiter.
 */
package unnamed;

public final class MonitorLock 
{
	public boolean locked = false;
	
	public void lock() throws InterruptedException 
	{
		synchronized(this) 
		{
			try 
			{
				while (locked) {
                    wait();
                }

				locked = true;
			} 
			catch (InterruptedException e)
			{
				notify();
				throw e;
			}
		}
	}
	
	public synchronized void unlock() 
	{
		locked = false;
		notify();
	}
}

/*
 * Estimates free heap memory and keeps the first result in cachedFreeMemory for later calls.
 * collectAndMeasureFree runs the collector, waits for it, and reads Runtime.freeMemory. When that
 * figure is below 0x200000 bytes, available adds a probe by real allocation to it.
 */
package unnamed;

import java.util.Vector;

public final class MemoryProbe 
{
    public static long cachedFreeMemory;

    // Measures the free heap once and caches it; on small heaps the free
    // memory is probed by allocating blocks until allocation fails.
    public static long available() 
    {
        long freeSize = 0;
        
        // A cached value of 0 counts as not yet measured.
        if ((freeSize = cachedFreeMemory) == 0) 
        {
            // freeSize keeps the measured value, and the probed block sizes are added on top of
            // it.
            if ((freeSize = collectAndMeasureFree()) < 0x200000) 
            {
                System.gc();
                GcHelper.awaitGc();
                
                final int extra = 12;
                
                Vector tmp = new Vector(0, 1);
                
                // The probe starts at half the reported free memory. A successful allocation keeps
                // that size, and each failure halves it until it is 1024 bytes or less; for
                // example, 1,000,000 free bytes start with 500,000-byte blocks.
                int chunk = (int) Runtime.getRuntime().freeMemory() / 2;
                
                System.gc();
                GcHelper.awaitGc();
                
                do 
                {
                    try 
                    {
                        final byte[] block = new byte[chunk];
                        tmp.addElement(new Object() 
                          { 
                              byte[] bytes = block; 
                          });
                        
                        // Each held block counts its size plus 12 bytes for its wrapper object.
                        freeSize += chunk + extra;
                    }
                    catch(OutOfMemoryError e) {
                        chunk /= 2;
                    }
                } while (chunk > 1024);
                
                // Dropping the blocks and collecting again returns the probed memory to the heap.
                tmp.removeAllElements();
                
                System.gc();
                GcHelper.awaitGc();
            }
            
            cachedFreeMemory = freeSize;
        }
        
        return freeSize;
    }

	public static long unusedEstimate() 
	{
		return 0;
	}
	
    public static long collectAndMeasureFree() 
    {
        System.gc();
        GcHelper.awaitGc();
        
        return java.lang.Runtime.getRuntime().freeMemory();
    }
}

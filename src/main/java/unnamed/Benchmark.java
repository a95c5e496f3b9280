/*
 * Times a fixed 100,000-step loop with the millisecond clock, keeps the loop's last value in a
 * static field, and returns the elapsed milliseconds.
 */
package unnamed;

public final class Benchmark {
    private static int lastResult;
    
    public static int measureLoopTime() {        
        int value = 0;
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < 100000; i++)
            value = i - 3;
        long elapsed = System.currentTimeMillis() - startTime;        
        lastResult = value;
        return (int) elapsed;
    } 
}

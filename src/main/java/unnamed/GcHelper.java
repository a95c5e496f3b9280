package unnamed;

/**
 * Gives the garbage collector time to run after System.gc().
 */
public final class GcHelper {
    public static void awaitGc() {
        Thread.yield();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }
    }
}

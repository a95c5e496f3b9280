package unnamed;

/**
 * Per-request network preparation. reset() marks the network state as stale (new session,
 * view or login task); the next prepare() before opening a connection frees memory for it again.
 */
public final class NetworkSetup {
    private static boolean prepared = false;

    public static void prepare() {
        if (!prepared) {
            System.gc();
            prepared = true;
        }
    }

    public static void reset() {
        prepared = false;
    }
}

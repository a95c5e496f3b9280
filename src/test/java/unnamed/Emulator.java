package unnamed;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode, in this JVM, with the app
 * descriptor's properties and in-memory RMS, and waits for conditions on the running client.
 * The emulator is a singleton, so each test class runs in its own JVM (see the pom).
 */
final class Emulator {
    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() {
        start("src/main/jad/Client.jad");
    }

    static void start(final String jad) {
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "com.velteto.client.Client", "--propertiesjad", jad});
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Polls cond until it holds or timeoutMs passes; returns whether it held. */
    static boolean waitFor(long timeoutMs, Condition cond) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            try {
                if (cond.holds()) {
                    return true;
                }
            } catch (NullPointerException notYet) {
                // the client is still being built
            }
            Thread.sleep(50);
        }
        return cond.holds();
    }
}

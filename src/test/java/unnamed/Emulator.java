package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Headless;

import stubs.StandInServer;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode, in this JVM, with the app
 * descriptor's properties and in-memory RMS, and waits for conditions on the running client.
 * The emulator is a singleton, so each test class runs in its own JVM (see the pom).
 */
final class Emulator {
    interface Condition {
        boolean holds() throws Exception;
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

    /**
     * Starts the stand-in server on a free port and the MIDlet with a temporary copy of the app
     * descriptor whose Client-URL points at it; each "Name: value" line replaces or adds a property.
     */
    static StandInServer startWithStandIn(String... properties) throws IOException {
        StandInServer server = StandInServer.start(0, Paths.get("stubs/pages.txt"));
        List<String> set = new ArrayList<>(List.of(properties));
        set.add("Client-URL: http://127.0.0.1:" + server.port() + "/gwservlet");
        startWith(set.toArray(new String[0]));
        return server;
    }

    /** Starts the MIDlet with a temporary copy of the app descriptor, properties set as above. */
    static void startWith(String... properties) throws IOException {
        List<String> jad = new ArrayList<>(Files.readAllLines(Paths.get("src/main/jad/Client.jad")));
        for (String p : properties) {
            String name = p.substring(0, p.indexOf(':') + 1);
            jad.removeIf(line -> line.startsWith(name));
            jad.add(p);
        }
        Path copy = Files.createTempFile("client", ".jad");
        copy.toFile().deleteOnExit();
        Files.write(copy, jad);
        start(copy.toString());
    }

    /** The value of the named field declared in o's class, read past its access. */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The title of the topmost dialog shown, or null when none is shown; "" while its softkeys
     * (the layer that takes the keys) are still being added or already removed.
     */
    static String dialogTitle() throws Exception {
        java.lang.reflect.Field f = ScreenManager.class.getDeclaredField("layers");
        f.setAccessible(true);
        Object[] layers = ((java.util.Vector) f.get(ScreenManager.getInstance())).toArray();
        for (int i = layers.length - 1; i >= 0; i--) {
            if (layers[i] instanceof DualFieldItem) {
                DualFieldItem dialog = (DualFieldItem) layers[i];
                if (!dialog.noSoftkeys && (i + 1 == layers.length || layers[i + 1] != dialog.softkeys)) {
                    return "";
                }
                return dialog.titleField.caption;
            }
        }
        return null;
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

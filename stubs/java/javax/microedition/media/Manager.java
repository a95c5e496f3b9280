package javax.microedition.media;

import java.io.IOException;

/**
 * Stand-in for the phone's media device: MicroEmulator's own Manager gives no player for a
 * locator (createPlayer(String) returns null). Put ahead of the emulator jars on the classpath,
 * this one gives a StandInPlayer for a file: or http: locator, which fetches the media and plays
 * a PCM WAV silently in real time, telling its listeners as a device player does.
 */
public final class Manager {
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] {"audio/x-wav"};
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[] {"file", "http"};
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("no locator");
        }
        if (!locator.startsWith("file:") && !locator.startsWith("http:")) {
            throw new MediaException("unsupported locator " + locator);
        }
        return new StandInPlayer(locator);
    }
}

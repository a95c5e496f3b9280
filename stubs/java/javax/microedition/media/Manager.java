package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

/**
 * Stand-in for the phone's media device: MicroEmulator's own Manager gives no player for a
 * locator (createPlayer(String) returns null). Put ahead of the emulator jars on the classpath,
 * this one gives a StandInPlayer for a file: or http: locator, which fetches the media and plays
 * a PCM WAV silently in real time, telling its listeners as a device player does. Players for
 * streams and tones are made as MicroEmulator's Manager makes them.
 */
public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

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

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            SampledAudioPlayer p = new SampledAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer p = new MidiAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}

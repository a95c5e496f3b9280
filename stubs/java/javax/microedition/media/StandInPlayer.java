package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

/**
 * Part of the stand-in for the phone's media device (see Manager): a player for a file: or http:
 * locator. realize fetches the media, prefetch reads its PCM WAV header (the duration), start
 * plays it silently in real time on its own thread: STARTED, then END_OF_MEDIA when the media
 * time reaches the duration, or STOPPED when stopped first. Each event is also printed.
 */
final class StandInPlayer implements Player {
    private final String locator;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private byte[] media;
    private long duration = TIME_UNKNOWN;
    private long mediaTime;
    /** System time the media time was last taken at, while started. */
    private long startedAt;
    private Thread clock;

    StandInPlayer(String locator) {
        this.locator = locator;
    }

    public synchronized void realize() throws MediaException {
        check();
        if (state < REALIZED) {
            try (InputStream in = new URL(locator).openStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                media = bytes.toByteArray();
            } catch (IOException e) {
                throw new MediaException("cannot open " + locator + ": " + e);
            }
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state < PREFETCHED) {
            duration = wavDuration(media);
            state = PREFETCHED;
        }
    }

    /** The duration in microseconds of a PCM WAV: data size / byte rate. */
    private static long wavDuration(byte[] b) throws MediaException {
        if (b.length < 12 || !new String(b, 0, 4).equals("RIFF") || !new String(b, 8, 4).equals("WAVE")) {
            throw new MediaException("not a WAV file");
        }
        long byteRate = 0;
        for (int at = 12; at + 8 <= b.length; at += 8 + le(b, at + 4)) {
            String id = new String(b, at, 4);
            if (id.equals("fmt ")) {
                byteRate = le(b, at + 16);
            } else if (id.equals("data") && byteRate > 0) {
                return le(b, at + 4) * 1000000L / byteRate;
            }
        }
        throw new MediaException("WAV without format or data");
    }

    private static int le(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        final Thread me = new Thread(this::play, "media stand-in");
        clock = me;
        me.start();
        post(PlayerListener.STARTED, Long.valueOf(mediaTime));
    }

    /** The clock thread: sleeps to the end of the media, unless stopped. */
    private void play() {
        while (true) {
            long left;
            synchronized (this) {
                if (clock != Thread.currentThread() || state != STARTED) {
                    return;
                }
                left = (duration - getMediaTime()) / 1000;
                if (left <= 0) {
                    mediaTime = 0;
                    state = PREFETCHED;
                    clock = null;
                    post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
                    return;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public synchronized void stop() throws MediaException {
        check();
        if (state == STARTED) {
            mediaTime = getMediaTime();
            state = PREFETCHED;
            clock = null;
            notifyAll();
            post(PlayerListener.STOPPED, Long.valueOf(mediaTime));
        }
    }

    public synchronized void deallocate() {
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
                // not closed
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            deallocate();
            state = CLOSED;
            media = null;
            post(PlayerListener.CLOSED, null);
        }
    }

    /** The client plays each media once from where it stopped: no seeking. */
    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("the stand-in does not seek");
    }

    public synchronized long getMediaTime() {
        return state == STARTED ? mediaTime + (System.currentTimeMillis() - startedAt) * 1000 : mediaTime;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        return duration;
    }

    public String getContentType() {
        return "audio/x-wav";
    }

    /** The client plays each media once: no loop count. */
    public void setLoopCount(int count) {
        throw new IllegalStateException("the stand-in plays once");
    }

    public void addPlayerListener(PlayerListener l) {
        if (l != null) {
            listeners.addElement(l);
        }
    }

    public void removePlayerListener(PlayerListener l) {
        listeners.removeElement(l);
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String type) {
        return null;
    }

    private void check() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    /** Tells the listeners, in the order the events happen. */
    private void post(String event, Object data) {
        System.out.println("media stand-in: " + event + " " + locator);
        Object[] ls = listeners.toArray();
        for (Object l : ls) {
            ((PlayerListener) l).playerUpdate(this, event, data);
        }
    }
}

/*
 * Plays the media at source on a worker thread by taking one MMAPI Player through create, realize,
 * prefetch and start, telling the listener about each stage and any failure. start() spawns the
 * worker only when none is running. run() skips the stages the player has already passed, so
 * start() after stop() only restarts it. playerUpdate relays player events to the listener.
 * release() closes the player, so the next start() builds a new one from source.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the media at source with an MMAPI Player and reports each state to the listener.
 * Errors: 1 no player, 2 realize failed, 3 prefetch failed, 4 start failed, 5 stop failed,
 * 6 error reported by the player.
 */
public final class MediaController implements PlayerListener, Runnable {
    public MediaStatusScreen listener;
    public boolean autoPlay;
    /** Locator of the media, e.g. an http or rtsp URL. */
    public String source;

    private Player player;
    private Thread worker;

    public final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    /** Starts playing on a worker thread; a second call while it prepares is ignored. */
    public final synchronized void start() {
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    public final void run() {
        try {
            if (player == null) {
                listener.showConnecting();
                try {
                    // Any Throwable from createPlayer becomes null, so the one check below reports
                    // error 1.
                    player = Manager.createPlayer(source);
                } catch (Throwable e) {
                    player = null;
                }
                if (player == null) {
                    listener.raiseError1();
                    return;
                }
                player.addPlayerListener(this);
            }
            // MMAPI state constants rise UNREALIZED < REALIZED < PREFETCHED < STARTED, so these
            // comparisons skip stages already done.
            if (player.getState() < Player.REALIZED) {
                listener.showRealizing();
                try {
                    player.realize();
                } catch (Throwable e) {
                    listener.raiseError2();
                    return;
                }
            }
            if (player.getState() < Player.PREFETCHED) {
                listener.showPrefetching();
                try {
                    player.prefetch();
                } catch (Throwable e) {
                    listener.raiseError3();
                    return;
                }
            }
            try {
                player.start();
            } catch (Throwable e) {
                listener.raiseError4();
            }
        } finally {
            // Cleared in finally so every exit, including the early error returns, lets a later
            // start() spawn a worker again.
            worker = null;
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
                listener.raiseError5();
            }
        }
    }

    public final void release() {
        if (player != null) {
            // Detached before close so this controller receives no more events from the closed
            // player.
            player.removePlayerListener(this);
            player.close();
            player = null;
        }
    }

    /**
     * Events other than these four, such as CLOSED or VOLUME_CHANGED, are ignored.
     */
    public final void playerUpdate(Player p, String event, Object data) {
        if (PlayerListener.STARTED.equals(event)) {
            listener.showPlaying();
        } else if (PlayerListener.STOPPED.equals(event)) {
            listener.showStopped();
        } else if (PlayerListener.END_OF_MEDIA.equals(event)) {
            listener.showFinished();
        } else if (PlayerListener.ERROR.equals(event)) {
            listener.raiseError6();
        }
    }
}

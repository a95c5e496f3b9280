package unnamed;

/**
 * Client-wide switches read by the nodes.
 */
public final class Settings {
    /** Nodes start out with keepImageLoaded (their images preloaded) when set. */
    public static boolean preloadImages;
    /** Interrupting work is paused while set. */
    public static boolean pauseInterrupts;
    /** The client/server protocol version (AppController.currentProtocol). */
    public static int version;
    /** The controller's WebSeal sign-in task, or null when WebSeal is off. */
    public static WebSealLoginTask webSealHandler;
}

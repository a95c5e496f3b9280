package unnamed;

/**
 * Base of the status messages: a kind, a text, and whether the screen history is kept when the
 * message drives a transition.
 */
public class Tag {
    public byte kind;
    public String message;
    public boolean keepHistory;
}

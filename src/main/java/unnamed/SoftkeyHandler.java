package unnamed;

/**
 * Takes every key event of a SoftkeyScreen: its type and key, and the id of the softkey the key
 * fired (0 for none).
 */
public interface SoftkeyHandler {
    public boolean test(byte type, byte key, int softkeyId);
}

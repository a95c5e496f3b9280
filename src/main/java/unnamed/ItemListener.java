package unnamed;

/**
 * Told when a scheduled item (a transition) has finished.
 */
public interface ItemListener {
    void onActivate(ClickableItem finished);
}

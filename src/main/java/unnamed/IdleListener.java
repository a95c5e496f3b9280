package unnamed;

/**
 * Receives the integer codes IdleManager notifies its listeners with.
 */
public interface IdleListener {
  /**
   * UiNode returns false only for code 0.
   */
  boolean handle(final int code);
}

package unnamed;

/**
 * Receives integer notification codes.
 */
public interface CommandListener2 {
  /**
   * UiNode returns false only for code 0.
   */
  boolean handle(final int code);
}

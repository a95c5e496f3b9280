package unnamed;

public interface RollListener {
	/**
	 * Receives the dialog raising the event and its key code as a byte.
	 */
	boolean onEvent(Dialog dialog, byte keyCode);
}

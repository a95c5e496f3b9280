/*
 * Callback interface that receives a dialog and a byte key code and returns a boolean.
 */
package unnamed;

public interface DialogListener {
	boolean onEvent(Dialog dialog, byte keyCode);
}

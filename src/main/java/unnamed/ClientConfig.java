/*
 * Holds a client profile name and static hooks that map a GameView's device key codes to internal
 * ids, forward login to an AppController, report figures from MemoryProbe, and request garbage
 * collection along with AlphaRenderer's resource release.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ClientConfig {

	public String profile;

	/**
	 * The profile is logged once here; string concatenation prints a null profile as null.
	 */
	public ClientConfig (String profile) {
		this.profile = profile;
		System.out.println("Running " + this.profile + " client configuration.");
	}

	// Maps device key codes (negative special keys, digits '0'-'9', '#', '*') to internal key ids.
	public static void registerKeyCodes (GameView canvasView) {
		canvasView.mapKey(-1, (byte)1);
		canvasView.mapKey(-2, (byte)2);
		canvasView.mapKey(-3, (byte)3);
		canvasView.mapKey(-4, (byte)4);
		canvasView.mapKey(-5, (byte)5);
		canvasView.mapKey(-6, (byte)6);
		canvasView.mapKey(-7, (byte)7);
		canvasView.mapKey(Canvas.KEY_NUM0, (byte)8);
		canvasView.mapKey(Canvas.KEY_NUM1, (byte)9);
		canvasView.mapKey(Canvas.KEY_NUM2, (byte)10);
		canvasView.mapKey(Canvas.KEY_NUM3, (byte)11);
		canvasView.mapKey(Canvas.KEY_NUM4, (byte)12);
		canvasView.mapKey(Canvas.KEY_NUM5, (byte)13);
		canvasView.mapKey(Canvas.KEY_NUM6, (byte)14);
		canvasView.mapKey(Canvas.KEY_NUM7, (byte)15);
		canvasView.mapKey(Canvas.KEY_NUM8, (byte)16);
		canvasView.mapKey(Canvas.KEY_NUM9, (byte)17);
		// Pound gets id 19 and star gets 18, so the ids do not follow the call order here.
		canvasView.mapKey(Canvas.KEY_POUND, (byte)19);
		canvasView.mapKey(Canvas.KEY_STAR, (byte)18);
		canvasView.mapKey(-8, (byte)20);
	}

	public static void login (AppController controller) {
		controller.login();
	}

	public final String toString () {
		return profile;
	}

	public static long getAvailableMemory () {
		return MemoryProbe.available();
	}

	public static long getStorageSize () {
		// The value comes from MemoryProbe's unused-memory estimate, the same probe that
		// getAvailableMemory uses.
		return MemoryProbe.unusedEstimate();
	}

	public static boolean isEnabled () {
		return true;
	}

	public static String identity (String value) {
		return value;
	}

	public static void collectGarbage () {
		// The collection request is issued before AlphaRenderer releases its resources.
		System.gc();
		AlphaRenderer.releaseResources();
	}

}

package unnamed;

public final class ClientConfig {

	public String profile;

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
		canvasView.mapKey(48, (byte)8);
		canvasView.mapKey(49, (byte)9);
		canvasView.mapKey(50, (byte)10);
		canvasView.mapKey(51, (byte)11);
		canvasView.mapKey(52, (byte)12);
		canvasView.mapKey(53, (byte)13);
		canvasView.mapKey(54, (byte)14);
		canvasView.mapKey(55, (byte)15);
		canvasView.mapKey(56, (byte)16);
		canvasView.mapKey(57, (byte)17);
		// '*' (42) gets id 18 and '#' (35) gets id 19, the reverse of their order here. Digits map
		// as code minus 40, so '0' (48) is 8 and '9' (57) is 17.
		canvasView.mapKey(35, (byte)19);
		canvasView.mapKey(42, (byte)18);
		canvasView.mapKey(-8, (byte)20);
	}

	public static void login (AppController dispatcher) {
		dispatcher.login();
	}

	public final String toString () {
		return profile;
	}

	public static long getAvailableMemory () {
		return MemoryProbe.available();
	}

	public static long getStorageSize () {
		return MemoryProbe.unusedEstimate();
	}

	public static boolean isEnabled () {
		return true;
	}

	public static String identity (String value) {
		return value;
	}

	public static void collectGarbage () {
		// System.gc only requests a collection, so nothing is guaranteed freed before
		// AlphaRenderer releases its resources.
		System.gc();
		AlphaRenderer.releaseResources();
	}

}

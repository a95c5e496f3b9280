/*
 * Measures the device by showing a temporary full-screen canvas. ProbeLauncher.submit schedules
 * itself on the screen manager's timer, and run creates a DeviceProbe whose start shows
 * ProbeCanvas. The canvas's first paint calls runProbe, which reads the windowed and full-screen
 * sizes and times flushing, icon decoding, and line, rectangle and image drawing. It also checks
 * JPEG decoding and GIF transparency and measures one image's memory, then restores the previous
 * screen and passes the ProbeResult back. onResult adds memory, storage and device type to the
 * snapshot and hands it to the controller; detectFormats is a separate static check.
 */
package unnamed;

import com.velteto.client.Client;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Measures screen sizes, drawing and decoding speed and supported image formats
 * on a temporary canvas, then hands the results to its launcher.
 */
public final class DeviceProbe {
	public static String iconPath = "/mb_icons_22x22.png";
    private String jpgPath = "/gray_jpg.jpg";
	private String gifPath = "/tests_formats/image.gif";
	private ProbeCanvas probeCanvas;
	private Image icon;
	private ProbeLauncher callback;
	private Displayable previous;

	/**
	 * The icon is loaded only once; if loading fails it stays null and runProbe skips the
	 * image-draw timing.
	 */
	public final void start(ProbeLauncher launcher) {
		this.callback = launcher;
		if (this.icon == null) {
			try {
				icon = Image.createImage(iconPath);
			} catch (IOException e) { e.printStackTrace();
			}
			}
		if (this.probeCanvas == null) {
	    	   this.probeCanvas = new ProbeCanvas();
		}
		if (this.probeCanvas != null) {
			// The screen shown before the probe is kept so runProbe can switch back to it when
			// measuring ends.
			this.previous = Display.getDisplay(Client.getInstance()).getCurrent();
		    ScreenManager.getInstance().setCurrent(this.probeCanvas);
		   }
		}

	/**
	 * Estimates the bytes one mutable image takes as free memory before creation minus free memory
	 * after; collecting garbage first keeps earlier garbage out of the difference.
	 */
	private static int measureImageMemory(int width, int height) {
		System.gc();
		long mem = Runtime.getRuntime().freeMemory();
		Image.createImage(width, height);
		return (int)(mem - Runtime.getRuntime().freeMemory());
		}

	/**
	 * Returns 0 when the icon resource cannot be read, otherwise the milliseconds of a single
	 * decode, so a decode under the clock's resolution also reads 0.
	 */
	private static int measureDecodeTime() {
		byte[] loaded = StringUtils.readResource(iconPath);
		if (loaded == null) {
			return 0;
		}
		long time = System.currentTimeMillis();
		Image.createImage(loaded, 0, loaded.length);
		return (int)(System.currentTimeMillis() - time);
		}

	/**
	 * Any Throwable from the decoder, or a null image, counts as not supported.
	 */
	private boolean canDecodeJpg() {
		byte loaded[] = StringUtils.readResource(this.jpgPath);
		if (loaded == null) {
			return false;
		}
		Image image = null;
		try {
			image = Image.createImage(loaded, 0, loaded.length);
		} catch (Throwable e) {}
		if (image != null) {
			return true;
		}
		return false;
	}

	/** @return true if the top left pixel of the test gif decodes as fully transparent. */
	private boolean canDecodeGif() {
		boolean transparent = false;
		byte[] loaded = StringUtils.readResource(this.gifPath);
		if (loaded == null) {
			return false;
		}
		Image image = null;
		try {
			image = Image.createImage(loaded, 0, loaded.length);
		} catch (Throwable e) {}
		if (image != null) {
			int[] pixelColors = new int[1];
			// Preset to opaque so a pixel left unwritten is not taken as transparent. Only the
			// alpha counts: decoders may leave colour bits in a transparent pixel.
			pixelColors[0] = 0xFF000000;
			// Copies the 1 by 1 region at (0, 0) into pixelColors[0].
			image.getRGB(pixelColors, 0, 1, 0, 0, 1, 1);
			transparent = (pixelColors[0] & 0xFF000000) == 0;
		}
		return transparent;
	}

	/**
	 * A format gets an entry only when its test resource is readable. A decoded image marks it
	 * supported, while an IllegalArgumentException marks it unsupported. Any other Throwable drops
	 * the format. For example, a decoding jpg, a gif rejected with IllegalArgumentException and a
	 * missing png give two entries: jpg true and gif false.
	 */
	public static ImageFormat[] detectFormats() {
		ImageFormat imageFormat = null;
		String[] formats = new String[] { "jpg", "gif", "png" };
		Vector detected = new Vector();
		byte[] loaded = null;
		for (int i = 0; i < formats.length; i++) {
			loaded = StringUtils.readResource("/tests_formats/image." + formats[i]);
			if (loaded == null) {
				continue;
			}
			// 1: decoded, 2: rejected by the decoder, 0: no image returned
			int status = 0;
			try {
				Image image = Image.createImage(loaded, 0, loaded.length);
				if (image != null) {
					status = 1;
				}
			}
			catch (IllegalArgumentException e) {
				status = 2;
			} catch (Throwable e) {
				continue;
			}
			if (status != 0) {
				imageFormat = new ImageFormat();
				imageFormat.supported = (status == 1);
				imageFormat.extension = formats[i];
				detected.addElement(imageFormat);
			}}
		// The array keeps the test order jpg, gif, png, minus any skipped format.
		ImageFormat[] items = new ImageFormat[detected.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = (ImageFormat)detected.elementAt(i);
		}
		return items;
	}

	private void runProbe() {
		StringUtils.pause();
		ProbeResult result = new ProbeResult();
		// Windowed size is read right after switching. Full-screen size is read only after
		// switching back and pausing.
		this.probeCanvas.setFullScreenMode(false);
		result.windowedSize.x = this.probeCanvas.getWidth();
		result.windowedSize.y = this.probeCanvas.getHeight();
		this.probeCanvas.setFullScreenMode(true);
		StringUtils.pause();
		result.fullScreenSize.x = this.probeCanvas.getWidth();
		result.fullScreenSize.y = this.probeCanvas.getHeight();
		// The waiting screen is painted and flushed before any timing starts.
		this.showDetecting();
		this.probeCanvas.getGraphics();
		result.flushTime = measureFlush();
		result.decodeTime = measureDecodeTime();
		result.jpgSupported = canDecodeJpg();
		result.gifTransparent = canDecodeGif();
		result.lineDrawTime = measureLines(this.probeCanvas.getGraphics());
		result.fillTime = measureFills(this.probeCanvas.getGraphics());
		// A fixed 240 by 320 image is measured, whatever the screen size.
		result.imageMemory = measureImageMemory(240, 320);
		if (this.icon != null) {
			result.imageDrawTime = measureImageDraw(this.probeCanvas.getGraphics(), this.icon);
			}
		// The previous screen is restored before the callback, so the result handler runs with the
		// application's own screen shown.
		Display.getDisplay(Client.getInstance()).setCurrent(this.previous);

		if (this.callback != null) {
			this.callback.onResult(result);
		}
		}

	/**
	 * Draws 100 lines from (i, 0) to (i + 1, 100) and returns their total milliseconds; i % 100
	 * equals i because i stays below 100.
	 */
	private static int measureLines(Graphics test) {
		long time = System.currentTimeMillis();
		int i = 0;
		while (i < 100) {
			test.drawLine(i % 100, 0, i + 1, 100);
			i++;
		}
		return (int)(System.currentTimeMillis() - time);
		}

	/**
	 * Fills 100 rectangles of 100 by 100, alternating x between 0 and 1, and returns total
	 * milliseconds.
	 */
	private static int measureFills(Graphics test) {
		long time = System.currentTimeMillis();
		int i= 0;
		while (i< 100) {
			test.fillRect(i %2, 0, 100, 100);
			i++;
		}
		return (int)(System.currentTimeMillis() - time);
		}

	/**
	 * The width and height calls fall inside the timed span. The showDetecting repaint over the
	 * drawn icons happens after timing and is not counted.
	 */
	private int measureImageDraw(Graphics test, Image image) {
		long time = System.currentTimeMillis();
		image.getWidth();
		image.getHeight();
		int i = 0;
		while (i < 100) {
			test.drawImage(image, i  % 2, 0, Graphics.TOP | Graphics.LEFT);
			i++;
		}
		time = System.currentTimeMillis() - time;
		this.showDetecting();
		return (int)time;
		}

	/**
	 * Times 100 full-canvas flushes back to back.
	 */
	private int measureFlush() {
		long time = System.currentTimeMillis();
		int i = 0;
		while (i< 100) {
			this.probeCanvas.flushGraphics();
			i++;
		}
		return (int)(System.currentTimeMillis() - time);
		}

	/** Paints the current page, or a waiting message when there is none, over the probe canvas. */
	private void showDetecting() {
		if (this.probeCanvas != null) {
			Graphics g = this.probeCanvas.getGraphics();
			Navigator navigator = ScreenManager.getInstance().getCurrentPage(false);
			if (navigator != null) {
				// The current page is drawn at the main view's viewport position, so the probe
				// canvas shows what the game view would.
				navigator.paint(g, ScreenManager.getInstance().canvas.viewport.position.x, ScreenManager.getInstance().canvas.viewport.position.y, navigator.bounds.size.x, navigator.bounds.size.y, true);
			} else {
				// The caller's colour is saved and restored after the message is drawn.
				int sc = g.getColor();
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, this.probeCanvas.getWidth(), this.probeCanvas.getHeight());
				Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				g.setFont(font);
				g.setColor(0xCCCCCC);
				g.setColor(0x000000);
				// The second line sits one font height lower.
				g.drawString("Detecting device.", 2, this.probeCanvas.getHeight()/2 - 10, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xCCCCCC);
				g.setColor(0x000000);
				g.drawString("Please wait a few seconds...", 2, this.probeCanvas.getHeight()/2 - 10 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.setColor(sc);
			}
			this.probeCanvas.flushGraphics();
			}
		}

	/** Canvas that starts the probe on its first paint. */
	private final class ProbeCanvas extends GameCanvas {
		/**
		 * Makes runProbe run on the first paint only; later paints just call super.paint.
		 */
		public boolean drawn;

		ProbeCanvas() {
			super(false);
			// Shown full screen like the game view; runProbe switches to windowed and back, so
			// the canvas ends its first paint at the size it started with.
			this.setFullScreenMode(true);
		}

		public final void paint(Graphics graphics) {
			super.paint(graphics);
			if (!this.drawn) {
				this.drawn = true;
				// Fills the canvas with the current colour and flushes it before the probe runs,
				// inside this paint call.
				graphics.fillRect(0, 0, getWidth(), getHeight());
				flushGraphics();
				runProbe();
			}
		}

		public final Graphics getGraphics() {
			return super.getGraphics();
		}
	}

	public static final class ProbeLauncher implements Runnable, TickHandler {
		private AppController controller;
		private SnapshotFrame snapshot;
		private boolean running;

		/**
		 * A pending snapshot blocks new submits, so a second submit during a probe is ignored.
		 */
		public final void submit(AppController controller) {
			if (this.snapshot == null) {
				this.controller = controller;
				this.snapshot = new SnapshotFrame();
				ScreenManager.getInstance().timer.schedule(this, 1L);
				}
			}

		public final void run() {
			if (this.snapshot != null) {

				// running keeps a repeated run call from starting a second probe while one is in
				// progress.
				if (!this.running) {
					this.running = true;

					StringUtils.pause();
					DeviceProbe probe = new DeviceProbe();
					probe.start(this);
				}
			}
		}

		/**
		 * The snapshot is cleared and running reset only when a controller is set; without one the
		 * snapshot stays and later submits are ignored.
		 */
		public final void onResult(ProbeResult result) {
			this.snapshot.result = result;
			ClockService.getInstance();
			this.snapshot.totalMemory = ClientConfig.getAvailableMemory();
			ClockService.getInstance();
			this.snapshot.storageSize = ClientConfig.getStorageSize();
			this.snapshot.device = DeviceType.detect();
				if (this.controller != null) {
				this.controller.setSnapshot(this.snapshot);
				this.snapshot = null;
				this.running = false;
			}
			}

	/**
	 * Timer callback that runs the same start logic as run.
	 */
	public final boolean handleTick(int elapsed) {
		run();
		return false;
	}
	}
}

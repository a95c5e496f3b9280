package unnamed;

import com.velteto.client.Client;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Descriptor of the device: screen and canvas sizes, pointer support, soft key codes and colors.
 */
public final class DeviceType {
    /** Full-screen size (x width, y height). */
    public Point screenSize;
    /** Size of a canvas outside full-screen mode. */
    public Point canvasSize;
    public boolean hasTouch;
    public boolean hasPointer;
    public int leftSoftKey;
    public int rightSoftKey;
    public int middleSoftKey;
    public int backKey;
    public int numColors;
    public int numAlphaLevels;

    /**
     * Reads the device on a canvas that is never shown. The key codes are the ones
     * ClientConfig.registerKeyCodes maps.
     */
    public static DeviceType detect() {
        DeviceType d = new DeviceType();
        Canvas c = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        d.canvasSize = new Point(c.getWidth(), c.getHeight());
        // A canvas may keep the size it measured first, so the full-screen size is read from a
        // second one switched before it is measured.
        Canvas full = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        full.setFullScreenMode(true);
        d.screenSize = new Point(full.getWidth(), full.getHeight());
        d.hasTouch = c.hasPointerEvents();
        d.hasPointer = c.hasPointerMotionEvents();
        d.leftSoftKey = -6;
        d.rightSoftKey = -7;
        d.middleSoftKey = -5;
        d.backKey = -8;
        Display display = Display.getDisplay(Client.getInstance());
        d.numColors = display.numColors();
        d.numAlphaLevels = display.numAlphaLevels();
        return d;
    }
}

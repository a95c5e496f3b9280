package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Images shared between screens.
 */
public final class ImageCache {
    public static Image logo;
}

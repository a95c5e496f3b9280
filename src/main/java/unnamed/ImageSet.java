package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Images a pannable ScrollableImage draws: the arrows when idle and pressed, and the two blink
 * states.
 */
public final class ImageSet {
    public Image normalImage;
    public Image pressedImage;
    public Image blinkOn;
    public Image blinkOff;
}

package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageSpec {

  public int index;
  public byte variant;
  public boolean lazy;
  public Image image;

  /**
   * The copy shares the same Image object.
   */
  public final ImageSpec copy() {
    ImageSpec duplicate = new ImageSpec();
    duplicate.index = index;
    duplicate.variant = variant;
    duplicate.lazy = lazy;
    duplicate.image = image;
    return duplicate;
  }

  /**
   * Equal when this image is non-null and equals the other's, or when index, variant and
   * lazy all match. other must not be null.
   */
  public final boolean sameAs(ImageSpec other) {
    boolean equal = false;
    if (image != null && image.equals(other.image) ||
        index == other.index && variant == other.variant && lazy == other.lazy)
      equal = true;
    return equal;
  }

}

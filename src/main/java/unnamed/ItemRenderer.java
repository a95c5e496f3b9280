package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ItemRenderer
  extends WidgetContainer {

  public ItemRenderer(TextBase parent) {
    super(parent, false);
  }

  /**
   * The overlay paints child layer 2.
   */
  public final void paintOverlay(Graphics g, int left, int top, int viewportHeight,
                                 int scrollOffset, boolean drawOffscreen) {
    super.paintChildren((byte)2, g, left, top, drawOffscreen);
  }

  /**
   * The decor paints child layer 1.
   */
  public final void paintDecor(Graphics g, int left, int top, int viewportHeight,
                               int scrollOffset, boolean drawOffscreen) {
    super.paintChildren((byte)1, g, left, top, drawOffscreen);
  }

  public final boolean readChild(DataStreamReader in)
    throws IOException {
    // Children are read through loadChildren, not the container's readChild.
    return super.loadChildren(in);
  }

}

/*
 * Holds child widgets, paints them in two passes (layer 1 for decor, layer 2 for the overlay) and
 * reads them from a stream; viewWidth and viewHeight are ignored.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ItemRenderer
  extends WidgetContainer {

  public ItemRenderer(TextBase parent) {
    super(parent, false);
  }

  public final void paintOverlay(Graphics g, int rootX, int rootY, int viewWidth,
                                 int viewHeight, boolean withForeground) {
    super.paintChildren((byte)2, g, rootX, rootY, withForeground);
  }

  public final void paintDecor(Graphics g, int rootX, int rootY, int viewWidth,
                               int viewHeight, boolean withForeground) {
    super.paintChildren((byte)1, g, rootX, rootY, withForeground);
  }

  public final boolean readChild(DataStreamReader in)
    throws IOException {
    return super.loadChildren(in);
  }

}

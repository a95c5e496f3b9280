/*
 * Sets up a text item whose inner layout is either a scrolling Ticker or a non-wrapping
 * CaptionItem. On each layout pass it rebuilds one serialized overlay record per entry and, when
 * autoWidth is set, sizes its own width to the widest entry text. onLayout must run before the
 * overlay array is read, and onRemove drops that array again. getHeight and getEntry query the
 * layout and the inherited entries array.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TextLayout extends TextBase {

    /**
     * When true, onLayout replaces the width with one measured from the entry texts and clamped to
     * the parent or view width.
     */
    public boolean  autoWidth;

    /**
     * Extra pixels added to the widest measured entry text; the constructor fixes it at 4.
     */
    private int padding;

    /**
     * Chosen once in the constructor; it selects the layout type and adds trailing fields to each
     * overlay record.
     */
    private boolean         multiline;

    public TextLayout(UiNode parent, boolean multiline) {
        super(parent);

        this.multiline = multiline;

        if (this.multiline) {
            Ticker ticker = new Ticker(this);
            ticker.scrollable = true;
            ticker.mode = 1;
            layout = ticker;
        } else {
            layout = new CaptionItem(this);
            layout.wrapText = false;
        }

        // Both layout kinds share these settings, so a multiline item is still limited to one
        // line.
        layout.maxLines = 1;
        layout.lineSpacing = 2;
        layout.cursor.col = 0;
        layout.autoSize = true;

        padding = 4;
    }

    public void onLayout() {
        renderer = null;

        layout.renderCache = null;
        layout.onLayout();

        // build the overlay cache for the entries
        overlay = null;
        // Each record is written in a fixed field order and then wrapped in a DataStreamReader. It
        // holds a leading short only when the protocol is 12 or newer, then an int, two false
        // flags, the entry text and the font id, plus a byte, two longs and a null string for
        // multiline items.
        if (entries != null && entries.length > 0) {
            overlay = new OverlayEntry[entries.length];
            for (int i=0; i<entries.length; i++) {
                overlay[i] = new OverlayEntry();

                ByteArrayOutputStream s = new ByteArrayOutputStream();
                DataWriter w = new DataWriter(s);
                try {
                    if (AppController.currentProtocol >= 12) w.writeShort((short)0);
                    w.writeInt(0);
                    w.writeFlag(false);
                    w.writeFlag(false);
                    w.writeString(entries[i].text);
                    w.writeInt(layout.cursor.target.fontId);
                    if (this.multiline) {
                        w.writeByte((byte)0);
                        w.writeLong(0L);
                        w.writeLong(0L);
                        w.writeString(null);
                    }
                } catch (IOException iIOE) {
                    iIOE.printStackTrace();
                }

                overlay[i].data = DataStreamReader.wrap(s.toByteArray());
                // The overlay keeps the entry's value, while its serialized data carries the
                // entry's text.
                overlay[i].text = entries[i].value;
            }
        }

        // auto scale width depend on the longest text in the items
        if (autoWidth) {

            int maxWidth = 0;

            // width of the parent, or of the view when there is no parent
            int viewWidth = parent != null ? parent.bounds.size.x :
                ScreenManager.getInstance().canvas.getViewWidth();

            WrapResult entry = new WrapResult();

            for (int i=0; entries != null && i<entries.length; i++) {
                if (entries[i].text != null) {
                    char[] iArrChar = entries[i].text.toCharArray();

                    // Each text is measured as if wrapped at viewWidth, and only the resulting
                    // width is kept.
                    FontManager.getInstance().wrapText(iArrChar,  layout.cursor.target, 0,
                            entries[i].text.length(),  viewWidth, false, true,  entry);
                    if (maxWidth < entry.width) maxWidth = entry.width;
                }
            }

            // add the padding
            maxWidth += padding;
            // The padded width is stored before buildBounds is called.
            bounds.size.x = maxWidth;

            Rect iRect = buildBounds();

            // widen by twice the difference to the computed bounds
           maxWidth += (maxWidth - iRect.size.x) * 2;

            // limit the width to the parent
            if (maxWidth > viewWidth) maxWidth = viewWidth;

            // now set the width.
           bounds.size.x = maxWidth;

           // The inner layout takes the computed bounds width, not the widened one, and the
           // renderer below is sized to match it.
           layout.bounds.size.x = iRect.size.x;

            renderer = new ItemRenderer(this);
            renderer.mode = 0;
            renderer.bounds.size.x = layout.bounds.size.x;
            renderer.bounds.size.y = layout.bounds.size.y;
            renderer.addChild(layout);
        }


        // The base pass runs last, after the renderer and bounds are settled.
        super.onLayout();
    }

    public final void   onRemove() {
        super.onRemove();

        overlay = null;
    }

    /**
     * Clearing the render cache forces a fresh layout pass, so the height reflects the current
     * text.
     */
    public final int getHeight() {
        layout.renderCache = null;
        layout.onLayout();

        return layout.bounds.size.y;
    }

    public final OptionLabel getEntry(String text) {
        OptionLabel iRet = null;

        // findIndex gives -1 when no entry matches, and the method then returns null.
        int off = findIndex(text);

        if (off != -1) iRet = entries[off];

        return iRet;
    }

}

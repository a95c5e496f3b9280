package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A node showing {@link #caption} in the bitmap fonts. The text is taken into
 * {@link #textChars} at layout, so a caption changed afterwards shows at the next layout.
 * cursor.col aligns the lines (0 left, 1 right, 2 centre), cursor.row is the text direction
 * and cursor.target the font; its textColor is the glyph colour.
 */
public class CaptionItem extends UiNode {

    /** The text shown. */
    public String caption;
    /** The characters painted, taken from caption by {@link #updateDisplayText()}. */
    public char[] textChars;
    public CursorState cursor;
    public FontManager renderer;
    /** True to set the width from the text. */
    public boolean autoWidth;
    /** True to set the height from the wrapped lines. */
    public boolean autoSize;
    /** True to break lines at words to fit the width; false breaks only at newlines. */
    public boolean wrapText = true;
    /** Most lines shown; 0 for no limit. */
    public int maxLines;
    /** Extra pixels between lines. */
    public int lineSpacing;
    /** Vertical placement of the text block: 0 top, 1 bottom, 2 centre. */
    public int contentAlignY;
    /** True to let up and down keys scroll the text when it is taller than the node. */
    public boolean verticalScroll;
    /** Scroll offset of the text inside the node. */
    public int viewX;
    public int viewY;
    /** Set by subclasses when the shown value changed. */
    public boolean modified;
    /** Line starts and lengths of the last wrap, in pairs; null when the text or width changed. */
    public Object renderCache;
    private int cacheWidth;

    public CaptionItem(UiNode parent) {
        super(parent);
        renderer = FontManager.getInstance();
        cursor = renderer.createDefaultStyle();
        padding = 2;
    }

    public short getType() {
        return 1;
    }

    /**
     * After the events: int text colour (0 keeps the default), flag wrapText, flag autoSize,
     * String caption, int font id.
     */
    public boolean readChild(DataStreamReader in) throws IOException {
        boolean r = super.readChild(in);
        int color = in.readInt();
        if (color != 0) {
            cursor.target.textColor = color;
        }
        wrapText = in.readFlag();
        autoSize = in.readFlag();
        caption = in.readString();
        cursor.target.fontId = (short) in.readInt();
        return r;
    }

    /**
     * Takes the caption into the painted characters.
     */
    public void updateDisplayText() {
        textChars = (caption != null ? caption.toCharArray() : null);
        renderCache = null;
    }

    public void onLayout() {
        updateDisplayText();
        if (autoWidth) {
            // A preset width limits the wrapping; the node then shrinks to its widest line.
            int limit = bounds.size.x - padding * 2 - borderWidth * 2;
            int[] lines = getLines(limit > 0 ? limit : -1);
            int widest = 0;
            WrapResult res = new WrapResult();
            for (int i = 0; i < lines.length; i += 2) {
                renderer.wrapText(textChars, cursor.target, lines[i], lines[i + 1], -1, false, false, res);
                if (res.width > widest) widest = res.width;
            }
            bounds.size.x = widest + padding * 2 + borderWidth * 2;
        }
        if (autoSize) {
            int lines = getLines(buildBounds().size.x - padding * 2).length / 2;
            // One line high at least, so an empty caption keeps its row.
            bounds.size.y = (lines > 0 ? lines : 1) * getLineStep() - lineSpacing + borderWidth * 2;
        }
        super.onLayout();
    }

    /** Height of one line including the spacing. */
    public final int getLineStep() {
        return renderer.getLineHeight(cursor.target) + lineSpacing;
    }

    /**
     * Returns the wrapped lines for the given width as start/length pairs.
     */
    public final int[] getLines(int width) {
        if (renderCache == null || cacheWidth != width) {
            int[] lines = new int[8];
            int n = 0;
            int pos = 0;
            int len = (textChars != null ? textChars.length : 0);
            WrapResult res = new WrapResult();
            while (pos < len && (maxLines <= 0 || n < maxLines)) {
                renderer.wrapText(textChars, cursor.target, pos, len - pos, wrapText ? width : -1, wrapText, false, res);
                // A character wider than the line still takes a line of its own.
                int count = (res.charCount > 0 ? res.charCount : 1);
                if (n * 2 + 2 > lines.length) {
                    int[] grown = new int[lines.length * 2];
                    System.arraycopy(lines, 0, grown, 0, lines.length);
                    lines = grown;
                }
                lines[n * 2] = pos;
                lines[n * 2 + 1] = count;
                n++;
                pos += count;
            }
            int[] result = new int[n * 2];
            System.arraycopy(lines, 0, result, 0, n * 2);
            renderCache = result;
            cacheWidth = width;
        }
        return (int[]) renderCache;
    }

    /**
     * Paints the lines inside the inner area, aligned by cursor.col and contentAlignY.
     */
    public void paintForeground(Graphics g, int width, int height) {
        if (textChars == null) {
            return;
        }
        int[] lines = getLines(width - padding * 2);
        int step = getLineStep();
        int textHeight = lines.length / 2 * step - lineSpacing;
        int ty = (contentAlignY == 2 ? (height - textHeight) / 2 : contentAlignY == 1 ? height - textHeight : 0) - viewY;
        WrapResult res = new WrapResult();
        for (int i = 0; i < lines.length; i += 2) {
            renderer.wrapText(textChars, cursor.target, lines[i], lines[i + 1], -1, false, false, res);
            int tx = padding;
            if (cursor.col == 1) {
                tx = width - padding - res.width;
            } else if (cursor.col == 2) {
                tx = (width - res.width) / 2;
            }
            renderer.drawText(g, textChars, lines[i], lines[i + 1], tx - viewX, ty, res.width, cursor.target, cursor.row);
            ty += step;
        }
    }

    /**
     * Up and down scroll the text by a line while verticalScroll is set and it does not fit.
     */
    public boolean handleKey(byte type, byte key) {
        boolean handled = false;
        if (verticalScroll && type != 2 && (key == 1 || key == 2)) {
            Rect inner = buildBounds();
            int step = getLineStep();
            int max = getLines(inner.size.x - padding * 2).length / 2 * step - lineSpacing - inner.size.y;
            int next = viewY + (key == 2 ? step : -step);
            if (next > max) next = max;
            if (next < 0) next = 0;
            if (next != viewY) {
                viewY = next;
                repaint(true);
                handled = true;
            }
        }
        if (!handled) {
            handled = super.handleKey(type, key);
        }
        return handled;
    }
}

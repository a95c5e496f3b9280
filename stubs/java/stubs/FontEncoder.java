package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Java SE tool: rasterises a plain and a bold system font (no antialiasing, black on white) and
 * writes them in the format EventDispatcher.readCharSpans reads (big-endian):
 *
 * <pre>
 * short nSpans; nSpans x { byte kind; int start; int length; byte flags; short nVariants;
 *   nVariants x { short kind (font id, -1 fallback); short nSlots;
 *     nSlots x { byte present; if present { short height; short baseline; short n;
 *       n x short offset; n x short width; n x byte spacing; int length + PNG strip } } } }
 * </pre>
 *
 * Two spans (kinds 0 and 1): printable ASCII (32..126) and the Hebrew letters (U+05D0..U+05EA,
 * for right-to-left text). Each has only the fallback variant -1, so every font id finds it. Slot
 * 0 is plain, slot 1 bold (TextStyle.fontStyle). The strip's pixel (0,0) is the background colour
 * (a glyph's cell has blank columns). Usage: FontEncoder out-file [size].
 */
public final class FontEncoder {

    /** The spans: first character and count. */
    private static final int[][] SPANS = {{32, 95}, {0x5D0, 27}};

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int size = args.length > 1 ? Integer.parseInt(args[1]) : 12;
        OutputStream out = new FileOutputStream(args[0]);
        try {
            write(out, size);
        } finally {
            out.close();
        }
    }

    /** Writes the whole fonts record (also usable as the body of a fonts response). */
    public static void write(OutputStream os, int size) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        out.writeShort(SPANS.length);
        for (int kind = 0; kind < SPANS.length; kind++) {
            out.writeByte(kind);
            out.writeInt(SPANS[kind][0]);
            out.writeInt(SPANS[kind][1]);
            out.writeByte(0);
            out.writeShort(1);
            out.writeShort(-1);
            out.writeShort(2);
            writeStrip(out, new Font(Font.SANS_SERIF, Font.PLAIN, size), SPANS[kind][0], SPANS[kind][1]);
            writeStrip(out, new Font(Font.SANS_SERIF, Font.BOLD, size), SPANS[kind][0], SPANS[kind][1]);
        }
        out.flush();
    }

    private static void writeStrip(DataOutputStream out, Font font, int first, int count) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D pg = probe.createGraphics();
        FontMetrics fm = pg.getFontMetrics(font);
        pg.dispose();
        int[] offsets = new int[count];
        int[] widths = new int[count];
        int total = 0;
        for (int i = 0; i < count; i++) {
            offsets[i] = total;
            widths[i] = Math.max(1, fm.charWidth((char) (first + i)));
            total += widths[i];
        }
        int ascent = fm.getAscent();
        int height = ascent + fm.getDescent();

        BufferedImage strip = new BufferedImage(total, height, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, total, height);
        g.setColor(Color.BLACK);
        g.setFont(font);
        for (int i = 0; i < count; i++) {
            // each glyph is clipped to its own cell so no pixel lands in a neighbour
            g.setClip(offsets[i], 0, widths[i], height);
            g.drawString(String.valueOf((char) (first + i)), offsets[i], ascent);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(strip, "png", png);

        out.writeByte(1);
        out.writeShort(height);
        out.writeShort(ascent);
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            out.writeShort(offsets[i]);
        }
        for (int i = 0; i < count; i++) {
            out.writeShort(widths[i]);
        }
        for (int i = 0; i < count; i++) {
            out.writeByte(0);
        }
        out.writeInt(png.size());
        png.writeTo(out);
    }
}

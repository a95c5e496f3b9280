/*
 * Draws and measures text with bitmap fonts and acts as a singleton set by its constructor, so
 * getInstance returns null until one is built. The constructor registers the font sets read from
 * /fonts.res, turning each glyph strip into run-length masks, and then reads the text direction
 * and alignment defaults from localized strings. A character is resolved by findFontFor (first
 * span containing it), then findVariant (by fontId, falling back to -1), then the slot at
 * style.fontStyle. charWidth, getCharMetric and drawChar share this chain, and on any miss they
 * retry with an apostrophe in font -1. wrapText and measureText add up widths, and drawText paints
 * character by character in either direction.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontManager {

  /**
   * CharSpans in registration order; findFontFor takes the first whose span contains the
   * character, so an earlier set wins where spans overlap.
   */
  private Vector fontSets;
  public byte defaultDirection;
  public byte defaultAlignment;
  /** Default text in the bold (slot 1) and plain (slot 0) style of font 0. */
  public TextStyle boldFont;
  public TextStyle plainFont;
  private static FontManager instance = null;

  public static FontManager getInstance() {
    return instance;
  }

  public FontManager() {
    fontSets = new Vector(5);
    instance = this;
    loadFonts();
    loadDefaults();
    boldFont = createDefaultStyle().target;
    // Each createDefaultStyle call builds its own TextStyle, so setting plainFont to slot 0 leaves
    // boldFont at slot 1.
    plainFont = createDefaultStyle().target;
    plainFont.fontStyle = 0;
  }

  public final void registerFonts(CharSpan[] fonts) {
    for (int i = 0; i < fonts.length; i++)
      registerFont(fonts[i]);
  }

  /**
   * A set with the same kind and span is merged per variant: a variant of the same fontId replaces
   * the old one, and new fontIds are appended. The same kind with a different span replaces the
   * whole set, and that is logged. An unseen kind is appended.
   */
  private void registerFont(CharSpan newFontSet) {
    try {
      // turn the raw image data of each glyph strip into masks, before a painting thread can
      // meet the set
      FontVariant[] variants = newFontSet.variants;
      // The null check on imageData, together with clearing it afterwards, converts each strip at
      // most once. imageData is dropped even after an OutOfMemoryError, which leaves masks null
      // for that slot.
      for (int s = 0; s < variants.length; s++)
        for (int k = 0; k < variants[s].slots.length; k++)
          if (variants[s].slots[k] != null && variants[s].slots[k].imageData != null) {
            try {
              variants[s].slots[k].masks = createMasks(variants[s].slots[k]);
            }
            catch (OutOfMemoryError e) {
              Logger.getInstance().logEntry((byte)1, (short)1000, null, 27);
            }
            variants[s].slots[k].imageData = null;
          }
      CharSpan existingSet = null;
      boolean matched = false;
      // The loop stops after the first set of the same kind, whether it was merged or replaced.
      for (int i = 0; i < fontSets.size()
           && !matched; i++)
        if ((existingSet = (CharSpan)fontSets.elementAt(i)).kind
            == newFontSet.kind) {
          if (existingSet.sameSpan(newFontSet)) {
            FontVariant[] newVariants = newFontSet.variants;
            FontVariant[] existingVariants = existingSet.variants;
            boolean found = false;
            Vector newDefinitions = new Vector();
            // found is reset for each new variant. Example: existing fontIds {0, -1} and new {0,
            // 2}: the new 0 replaces the old one in place and 2 is appended, giving {0, -1, 2}.
            for (int j = 0; newVariants != null
                 && j < newVariants.length; j++) {
              for (int k = 0; existingVariants != null
                   && k < existingVariants.length
                   && !found; k++)
                if (newVariants[j].fontId == existingVariants[k].fontId) {
                  existingVariants[k] = newVariants[j];
                  found = true;
                }
              if (!found)
                newDefinitions.addElement(newVariants[j]);
              found = false;
            }
            if (!newDefinitions.isEmpty()) {
              FontVariant[] merged =
                new FontVariant[existingVariants.length + newDefinitions.size()];
              for (int j = 0; j < existingVariants.length; j++)
                merged[j] = existingVariants[j];
              for (int j = 0; j < newDefinitions.size(); j++)
                merged[existingVariants.length + j] = (FontVariant)newDefinitions.elementAt(j);
              existingSet.variants = merged;
            }
          }
          else {
            System.out.println("Non matching language char set! (please debug it)");
            Logger.getInstance().logEntry((byte)2, (short)12, null, 0);
            // The set is replaced at the same index, so the lookup order of the other sets is
            // kept.
            fontSets.setElementAt(newFontSet, i);
          }
          matched = true;
        }
      if (!matched)
        fontSets.addElement(newFontSet);
    }
    catch (OutOfMemoryError e) {
      // Memory exhaustion at any stage is only logged, so a set can be left partly merged.
      Logger.getInstance().logEntry((byte)1, (short)1000, null, 28);
    }
  }

  /**
   * Builds one mask per glyph from its offset and width at the full strip height. A glyph whose
   * conversion throws keeps a null mask, and drawGlyph then draws nothing for it.
   */
  private static RunLengthMask[] createMasks(GlyphStrip strip) {
    RunLengthMask[] masks = new RunLengthMask[strip.offsets.length];
    Image image = Image.createImage(strip.imageData, 0, strip.imageData.length);
    for (int i = 0; i < masks.length; i++)
      try {
        masks[i] = RunLengthMask.fromImage(image, 0, strip.offsets[i], 0, strip.widths[i], strip.height);
      }
      catch (Throwable e) {
        e.printStackTrace();
      }
    return masks;
  }

  /**
   * Counts how many characters from start fit in maxWidth (-1 means no limit) and writes the count
   * and pixel width into res. A newline is included and ends the line. Example: "ab cd" with
   * widths of 5 and maxWidth 18: a, b and the space reach 15 and set the break at 3, then c would
   * make 20 and stops the scan, giving count 3 and width 15.
   */
  public final void wrapText(char[] text, TextStyle style, int start, int length,
                             int maxWidth, boolean wrapAtWords,
                             boolean kerning, WrapResult res) {

    float totalWidth = 0;
    float sumOfChars = 0;
    int count = 0;
    int breakIndex = -1;
    // A line ended by a newline keeps its count and is not rolled back to the last space.
    int hitNewline = 0;
    float breakWidth = 0;

    if (text != null) {
      int i = start;
      while (i - start < length) {
        sumOfChars = sumOfChars + charWidth(text[i], style, kerning);
        if (maxWidth == -1 || sumOfChars <= maxWidth) {
          totalWidth = sumOfChars;
          ++count;
          if (text[i] == '\n') {
            hitNewline = 1;
            break;
          }
          if (wrapAtWords && text[i] == ' ') {
            breakIndex = i + 1;
            breakWidth = totalWidth;
          }
          ++i;
        }
        else {
          // When the overflowing character is itself a space, the break goes after it, but its
          // width is left out of breakWidth.
          if (wrapAtWords && text[i] == ' ') {
            breakIndex = i + 1;
            breakWidth = totalWidth;
          }
          break;
        }
      }

      if (wrapAtWords && count < length && breakIndex != -1 && hitNewline == 0) {
        count = breakIndex - start;
        totalWidth = breakWidth;
      }
    }

    res.charCount = count;
    // Widths are summed as floats and cut to int only here.
    res.width = (int)totalWidth;
  }

  public final int measureText(char[] text, TextStyle style) {
    float width = 0;

    if (text != null)
      for (int i = 0; i < text.length; i++)
        width = width + charWidth(text[i], style, false);

    return (int)width;
  }

  /**
   * Control characters below space measure 0, except a tab, which is four spaces wide. A glyph
   * that is not found falls back to the apostrophe in font -1, and to 0 if that is missing as
   * well. The caller's TextStyle.fontId is changed briefly during the fallback and then restored.
   */
  private float charWidth(char ch, TextStyle style, boolean kerning) {
    float width = 0;
    boolean matched = false;
    if (!isPrintable(ch))
      if (ch == 9)
        return 4 * charWidth(' ', style, kerning);
      else
        return 0;
    CharSpan fontSet;
    FontVariant fontData;
    GlyphStrip charImg;
    if ((fontSet = findFontFor(ch)) != null)
      if ((fontData = findVariant(fontSet, style.fontId)) != null)
        if ((charImg = fontData.slots[style.fontStyle]) != null) {
          matched = true;
          // Glyph arrays are indexed from the span's first character: with start 32, 'A' (65) is
          // index 33.
          int charIndex = ch - fontSet.start;
          // Bit 2 of styleFlags adds one pixel: a glyph 6 wide becomes 7.
          width = charImg.widths[charIndex] + decodeStyleBit(style.styleFlags);
          if (kerning)
            width = width + charImg.spacing[charIndex];
        }
    if (!matched)
      if (ch != '\'') {
        short oldFont = style.fontId;
        style.fontId = -1;
        width = charWidth('\'', style, kerning);
        style.fontId = oldFont;
      }
    return width;
  }

  /**
   * Uses the strip height of the 'A' glyph in this style, so the line height is that of the strip
   * holding 'A'.
   */
  public final int getLineHeight(TextStyle style) {
    return getCharMetric((byte)0, 'A', style);
  }

  /**
   * metric 0 gives the strip height and 1 the baseline; any other value gives 0.
   */
  private int getCharMetric(byte metric, char ch, TextStyle style) {
    int result = 0;
    boolean matched = false;
    CharSpan fontSet;
    FontVariant fontData;
    GlyphStrip charImg;
    if ((fontSet = findFontFor(ch)) != null)
      if ((fontData = findVariant(fontSet, style.fontId)) != null)
        if ((charImg = fontData.slots[style.fontStyle]) != null) {
          matched = true;
          if (metric == 0)
            result = charImg.height;
          else if (metric == 1)
            result = charImg.baseline;
        }
    if (!matched)
      if (ch != '\'') {
        short oldFont = style.fontId;
        style.fontId = -1;
        result = getCharMetric(metric, '\'', style);
        style.fontId = oldFont;
      }
    return result;
  }

  /**
   * With direction 0, x moves right by each character's width. With direction 1, the first
   * character is placed at x + columnWidth - its width, and x moves left by the width of the next
   * character. Example: x 10, columnWidth 50 and a 6-wide first character draw it at 54; a
   * following 5-wide character goes to 49. Only printable characters whose box meets the clip
   * rectangle are painted.
   */
  public final void drawText(Graphics g, char[] text, int start, int length, int x,
                             int y, int columnWidth, TextStyle style,
                             byte direction) {
    if (text != null && text.length > 0) {
      Rect charRect = new Rect();
      Rect clipRect = Painter.getClipRect(g);
      int end = start + length;
      if (direction == 1)
        x = (int)(x + (columnWidth - charWidth(text[start], style, false)));
      for (int i = start; i < end; i++) {
        charRect.setBounds(x, y, (int)charWidth(text[i], style, false), getCharMetric((byte)0, text[i], style));
        if (isPrintable(text[i]) && Rect.intersect(clipRect, charRect, null))
          drawChar(g, x, y, style, text[i], direction);
        if (direction == 0)
          x += charRect.size.x;
        else
          x = (int)(x - (i + 1 < end ? charWidth(text[i + 1], style, false) : 0));
      }
    }
  }

  /**
   * Order: background, then outline, then the text-colour glyph on top.
   */
  private void drawChar(Graphics g, int x, int y, TextStyle style, char ch,
                        byte direction) {
    boolean matched = false;
    CharSpan fontSet;
    FontVariant fontData;
    GlyphStrip src;
    if ((fontSet = findFontFor(ch)) != null)
      if ((fontData = findVariant(fontSet, style.fontId)) != null)
        if ((src = fontData.slots[style.fontStyle]) != null) {
          matched = true;
          int charIndex = ch - fontSet.start;
          short charWidth = (short)src.widths[charIndex];
          // A colour of 0 skips its layer, so backgroundColor, outlineColor and textColor must be
          // non-zero to be drawn.
          if (style.backgroundColor != 0) {
            int oldColor = g.getColor();
            g.setColor(style.backgroundColor);
            g.fillRect(x, y, charWidth, src.height);
            g.setColor(oldColor);
          }
          if (style.outlineColor != 0) {
            // The outline sits one pixel up and one pixel to the left (right for direction 1); the
            // glyph drawn after it covers it, leaving a shadow edge.
            int offset = direction == 1 ? 1 : -1;
            drawGlyph(g, src.masks[charIndex], style.outlineColor,
                      charWidth, src.height, src.baseline, x + offset, y - 1,
                      style.styleFlags);
          }
          if (style.textColor != 0)
            drawGlyph(g, src.masks[charIndex], style.textColor,
                      charWidth, src.height, src.baseline, x, y,
                      style.styleFlags);
        }
    if (!matched)
      if (ch != '\'') {
        short oldFont = style.fontId;
        style.fontId = -1;
        drawChar(g, x, y, style, '\'', direction);
        style.fontId = oldFont;
      }
  }

  /**
   * textColor -16777216 is opaque black, which is non-zero, so drawChar paints it.
   */
  public final CursorState createDefaultStyle() {
    CursorState style = new CursorState();
    style.col = defaultAlignment;
    style.row = defaultDirection;
    style.target = new TextStyle();
    style.target.fontId = 0;
    style.target.fontStyle = 1;
    style.target.styleFlags = 0;
    style.target.textColor = -16777216;
    return style;
  }

  /**
   * Only re-reads the direction and alignment defaults; fonts, boldFont, plainFont and existing
   * styles are not touched.
   */
  public final void refresh() {
    loadDefaults();
  }

  /**
   * Flag 4 draws the top h/2 rows shifted one pixel right and the next h/2 rows at x, which gives
   * a slant. Flag 2 is passed on as clipRows, and flag 1 adds an underline one pixel below the
   * baseline from x to x + w. The previous colour is restored afterwards.
   */
  private static void drawGlyph(Graphics g, RunLengthMask img, int c,
                                short w, short h, short base, int x, int y,
                                int style) {
    if (img != null) {
      int oldColor = g.getColor();
      g.setColor(c);
      boolean clipRows = (style & 2) != 0;
      if ((style & 4) != 0) {
        img.drawClipped(g, 0, 0, w, h / 2, x + 1, y, clipRows);
        img.drawClipped(g, 0, h / 2, w, h / 2, x, y + h / 2, clipRows);
      }
      else
        img.drawRows(g, x, y, clipRows);
      if ((style & 1) != 0)
        g.drawLine(x, y + base + 1, x + w, y + base + 1);
      g.setColor(oldColor);
    }
  }

  private CharSpan findFontFor(char character) {
    CharSpan match = null;
    for (Enumeration e = fontSets.elements();
         e.hasMoreElements() && match == null; ) {
      CharSpan set = (CharSpan)e.nextElement();
      if (set.contains(character))
        match = set;
    }
    return match;
  }

  /**
   * Falls back to fontId -1. The recursion ends because the fallback call has id -1, and null is
   * returned when neither id is present.
   */
  private FontVariant findVariant(CharSpan set, short id) {
    FontVariant match = null;
    for (int i = 0; i < set.variants.length
         && match == null; i++)
      if (set.variants[i].fontId == id)
        match = set.variants[i];
    if (match == null && id != -1) {
      match = findVariant(set, (short)-1);
    }
    return match;
  }

  private static int decodeStyleBit(int rawFlags) {
    int result = 0;
    if ((rawFlags & 2) != 0)
      result = 1;
    return result;
  }

  /**
   * Everything below 0x20 counts as non-printable, and that includes newline and tab.
   */
  private static boolean isPrintable(char ch) {
    return ch >= ' ';
  }

  /**
   * Any Throwable from reading or registering is only printed, and the manager goes on with
   * whatever sets were registered.
   */
  private void loadFonts() {
    InputStream fontsRes = getClass().getResourceAsStream("/fonts.res");
    try {
      registerFonts(EventDispatcher.getInstance().readCharSpans(new DataStreamReader(fontsRes)));
      fontsRes.close();
    }
    catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  private void loadDefaults() {
    // The comparisons ignore case, and any other value gives 0 (left to right, left aligned).
    defaultDirection = Localizer.getString("DEFAULT_TEXT_WRITING_DIRECTION").equalsIgnoreCase("right_to_left") ? (byte)1 : (byte)0;
    defaultAlignment = Localizer.getString("DEFAULT_TEXT_ALIGNMENT").equalsIgnoreCase("right") ? (byte)1 : (byte)0;
  }

}

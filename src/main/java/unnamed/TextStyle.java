/*
 * Font choice, style flags and colours for text; a colour of 0 is skipped when drawing.
 */
package unnamed;

public final class TextStyle {

  public short fontId;
  public byte fontStyle;
  public int styleFlags;
  public int textColor;
  public int outlineColor;
  public int backgroundColor;

}

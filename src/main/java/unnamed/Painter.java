package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing helpers. Colours are 0xAARRGGBB; translucent fills are drawn as RGB images,
 * because Graphics.setColor drops the alpha byte (drawImage, unlike drawRGB on some platforms,
 * also keeps to the translation and clip and blends). Flag bit 1 of a node's flags asks for rounded corners,
 * bit 2 for a gradient backdrop.
 */
public final class Painter
{
	public static final int ROUNDED = 1;
	public static final int GRADIENT = 2;
	private static final int ARC = 8;

	/** Fills out with the content rect of the given box. */
	public static void layout(Object owner, int x, int y, int w, int h, short flags, Object style,
		Rect out, byte anchor)
	{
		out.setBounds(x, y, w, h);
	}

	/** Mixes c1 towards c2: alpha 0 gives c1, 255 gives c2. */
	public static int blend(Object owner, int c1, int c2, int alpha)
	{
		int result = 0;
		for (int shift = 0; shift < 32; shift += 8)
		{
			int a = (c1 >>> shift) & 0xFF;
			int b = (c2 >>> shift) & 0xFF;
			result |= ((a + (b - a) * alpha / 255) & 0xFF) << shift;
		}
		return result;
	}

	/** Scales the alpha byte of an ARGB pixel by alpha/255. */
	public static int blendAlpha(int argb, int alpha)
	{
		return ((((argb >>> 24) * alpha) / 255) << 24) | (argb & 0xFFFFFF);
	}

	/** Scales the alpha of every pixel to percent/100. */
	public static void fadePixels(int[] pixels, int percent)
	{
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] = ((((pixels[i] >>> 24) * percent) / 100) << 24) | (pixels[i] & 0xFFFFFF);
		}
	}

	/** Copies a sw x sh pixel block into a dw x dh block, scaled to nearest pixels. */
	public static void copyRegion(int[] src, int sw, int sh, int[] dst, int dw, int dh)
	{
		if (sw <= 0 || sh <= 0)
		{
			return;
		}
		for (int y = 0; y < dh; y++)
		{
			int row = (y * sh / dh) * sw;
			for (int x = 0; x < dw; x++)
			{
				dst[y * dw + x] = src[row + x * sw / dw];
			}
		}
	}

	public static Rect getClipRect(Graphics g)
	{
		return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	/** Sets the colour of the pulsing focus frame: the back colour faded towards focusColor. */
	public static void applyHighlight(Graphics g, int backColor, int focusColor, int pulse)
	{
		g.setColor(blend(null, backColor, focusColor, pulse) & 0xFFFFFF);
	}

	/** Draws a frame width pixels thick inside the box, in the current colour. */
	public static void drawBorder(Graphics g, int x, int y, int w, int h, short flags, short width)
	{
		for (int i = 0; i < width; i++)
		{
			if ((flags & ROUNDED) != 0)
			{
				g.drawRoundRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i, ARC, ARC);
			}
			else
			{
				g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
			}
		}
	}

	/** Fills the box with a translucent colour; an opaque colour is filled directly. */
	public static void fillArea(Graphics g, int x, int y, int w, int h, int flags, int argb)
	{
		if (w <= 0 || h <= 0)
		{
			return;
		}
		if ((argb >>> 24) == 0xFF)
		{
			int prev = g.getColor();
			g.setColor(argb & 0xFFFFFF);
			if ((flags & ROUNDED) != 0)
			{
				g.fillRoundRect(x, y, w, h, ARC, ARC);
			}
			else
			{
				g.fillRect(x, y, w, h);
			}
			g.setColor(prev);
			return;
		}
		// One row is drawn repeatedly, so only w ints are allocated.
		int[] row = new int[w];
		for (int i = 0; i < w; i++)
		{
			row[i] = argb;
		}
		Image line = Image.createRGBImage(row, w, 1, true);
		for (int j = 0; j < h; j++)
		{
			g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Paints a node backdrop: nothing when both colours are 0, a gradient from c1 to c2 with the
	 * gradient flag (left to right when horizontal), otherwise c1.
	 */
	public static void fillBackground(Graphics g, int x, int y, int w, int h, short flags, int c1,
		int c2, boolean horizontal)
	{
		if (c1 == 0 && c2 == 0)
		{
			return;
		}
		if ((flags & GRADIENT) != 0 && c2 != 0)
		{
			int steps = horizontal ? w : h;
			for (int i = 0; i < steps; i++)
			{
				int c = blend(null, c1, c2, steps > 1 ? i * 255 / (steps - 1) : 0);
				if (horizontal)
				{
					fillArea(g, x + i, y, 1, h, 0, c);
				}
				else
				{
					fillArea(g, x, y + i, w, 1, 0, c);
				}
			}
		}
		else
		{
			fillArea(g, x, y, w, h, flags, c1 != 0 ? c1 : c2);
		}
	}

	public static void drawImage(Graphics g, Image image, int x, int y, int anchor)
	{
		if (image != null)
		{
			g.drawImage(image, x, y, anchor);
		}
	}

	/**
	 * Draws the image inside the box, placed by the Graphics anchor bits (3 = centred) and clipped
	 * to the box. seeThrough draws it at half opacity.
	 */
	public static void drawImage(Graphics g, int x, int y, int w, int h, short flags, Image image,
		boolean seeThrough, int anchor)
	{
		int iw = image.getWidth();
		int ih = image.getHeight();
		int px = x;
		int py = y;
		if ((anchor & Graphics.HCENTER) != 0)
		{
			px = x + (w - iw) / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			px = x + w - iw;
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			py = y + (h - ih) / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			py = y + h - ih;
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		if (seeThrough)
		{
			drawFaded(g, px, py, iw, ih, (short) 128, image, false, 0);
		}
		else
		{
			g.drawImage(image, px, py, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Draws the image centred in the box, blended with alpha 255 - fade (fade 0 draws it as it
	 * is). The last argument is not used.
	 */
	public static void drawFaded(Graphics g, int x, int y, int w, int h, short fade, Image image,
		boolean flip, int unused)
	{
		if (image == null)
		{
			return;
		}
		int iw = image.getWidth();
		int ih = image.getHeight();
		int px = x + (w - iw) / 2;
		int py = y + (h - ih) / 2;
		if (fade <= 0)
		{
			g.drawImage(image, px, py, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int[] pixels = new int[iw * ih];
		image.getRGB(pixels, 0, iw, 0, 0, iw, ih);
		int alpha = 255 - (fade > 255 ? 255 : fade);
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] = blendAlpha(pixels[i], alpha);
		}
		g.drawImage(Image.createRGBImage(pixels, iw, ih, true), px, py, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws the part (sx,sy,sw,sh) of the image at (x,y), clipped to the box (x,y,w,h). */
	public static void drawRegion(Graphics g, int x, int y, int w, int h, int tint, Image image,
		int sx, int sy, int sw, int sh, boolean flip, int anchor)
	{
		int rw = Math.min(sw, image.getWidth() - sx);
		int rh = Math.min(sh, image.getHeight() - sy);
		if (rw <= 0 || rh <= 0)
		{
			return;
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawRegion(image, sx, sy, rw, rh, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
		g.setClip(cx, cy, cw, ch);
	}

	/** Stand-in for a sprite that has no image: a filled box with a border and a cross. */
	public static void drawPlaceholder(Graphics g, int x, int y, int w, int h, int tint,
		int fillColor, int borderColor)
	{
		fillArea(g, x, y, w, h, 0, fillColor);
		int prev = g.getColor();
		g.setColor(borderColor & 0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawLine(x, y, x + w - 1, y + h - 1);
		g.drawLine(x, y + h - 1, x + w - 1, y);
		g.setColor(prev);
	}

	public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arc)
	{
		g.fillRoundRect(x, y, w, h, arc, arc);
	}

	/** Fills a rounded box with a translucent colour. */
	public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arc, int argb)
	{
		for (int j = 0; j < h; j++)
		{
			int inset = cornerInset(j, h, arc);
			fillArea(g, x + inset, y + j, w - 2 * inset, 1, 0, argb);
		}
	}

	/**
	 * Fills a rounded box with a gradient from c1 to c2, top to bottom (left to right if not
	 * vertical). The colours are drawn opaque: their alpha byte is ignored, as by setColor.
	 */
	public static void fillGradientRoundRect(Graphics g, int x, int y, int w, int h, int arc, int c1,
		int c2, boolean vertical)
	{
		for (int j = 0; j < h; j++)
		{
			int inset = cornerInset(j, h, arc);
			if (vertical)
			{
				fillArea(g, x + inset, y + j, w - 2 * inset, 1, 0,
					0xFF000000 | blend(null, c1, c2, h > 1 ? j * 255 / (h - 1) : 0));
			}
			else
			{
				for (int i = inset; i < w - inset; i++)
				{
					fillArea(g, x + i, y + j, 1, 1, 0,
						0xFF000000 | blend(null, c1, c2, w > 1 ? i * 255 / (w - 1) : 0));
				}
			}
		}
	}

	public static void drawRoundRect(Graphics g, int x, int y, int w, int h, int arc)
	{
		g.drawRoundRect(x, y, w - 1, h - 1, arc, arc);
	}

	/** Horizontal inset of row j of a box of height h with rounded corners of diameter arc. */
	private static int cornerInset(int j, int h, int arc)
	{
		int r = arc / 2;
		int d = j < r ? r - j : (j >= h - r ? j - (h - r - 1) : 0);
		if (d <= 0)
		{
			return 0;
		}
		int k = 0;
		// The smallest k with (r-k)^2 + d^2 <= r^2 is the inset.
		while (k < r && (r - k) * (r - k) + d * d > r * r)
		{
			k++;
		}
		return k;
	}
}

package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image split into 30x30 pixel tiles, with key colours replaced
 *  and an optional alpha value applied to the remaining pixels.
 * */
public final class TiledImage {

	/**
	 * Indexed [row][column]; every tile is 30x30 except those on the right and bottom edges.
	 */
	private Image[][] tiles;

	/** Shared buffers to process one tile at a time.
	 */
	public static int[] pixelBuffer = new int[30 * 30];
	/**
	 * Both buffers hold exactly one full tile. The tile methods are synchronized so concurrent
	 * calls do not overwrite each other's pixels.
	 */
	public static int[] maskBuffer = new int[30 * 30];

	/** Create a TiledImage from two images; pixels of the mask that equal the
	 *  bitmap's pixel get the replacement color.
	 *  @param bitmap the reference image.
	 *  @param mask the image whose pixels make up the tiles.
	 *  @param tileBackColor the color that replaces matching pixels.
	 *  @param lessAlpha if between 0 and 254, the alpha given to all other pixels
	 */
	public static TiledImage createTiles(Image bitmap, Image mask, int tileBackColor, int lessAlpha) {
		Image tile = null;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int tileWidth = 30;
		int tileHeight = 30;
		// one extra tile for a partial remainder
		int wMod = width % tileWidth != 0 ? 1 : 0;
		int hMod = height % tileHeight != 0 ? 1 : 0;
		int xMax = (width / tileWidth) + wMod;
		int yMax = (height / tileHeight) + hMod;

		TiledImage imp = new TiledImage(width, height, xMax, yMax);

		for (int y = 0, yc = 0; y < height; y += tileHeight, yc++) {
			for (int x = 0, xc = 0; x < width; x += tileWidth, xc++) {
				// Edge tiles are cut to the remaining size: with width 70, the tile at x 60 is 10
				// wide.
				tile = tileRegion(bitmap, mask, x, y,
						(width - x) < tileWidth ? width - x : tileWidth,
								(height - y) < tileHeight ? height - y : tileHeight,
										tileBackColor, lessAlpha);
				imp.tiles[yc][xc] = tile;
			}
		}
		return imp;
	}

	/** Create a TiledImage in which pixels of the given color get the replacement color.
	 *  @param colorToBlend the key color.
	 *  @param bitmap the source image.
	 *  @param tileBackColor the color that replaces key colored pixels.
	 *  @param lessAlpha if between 0 and 254, the alpha given to all other pixels
	 */
	public static TiledImage createTilesFromColor(int colorToBlend, Image bitmap, int tileBackColor, int lessAlpha) {
		Image tile = null;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int tileWidth = 30;
		int tileHeight = 30;
		// one extra tile for a partial remainder
		int wMod = width % tileWidth != 0 ? 1 : 0;
		int hMod = height % tileHeight != 0 ? 1 : 0;
		int xMax = (width / tileWidth) + wMod;
		int yMax = (height / tileHeight) + hMod;

		TiledImage imp = new TiledImage(width, height, xMax, yMax);

		for (int y = 0, yc = 0; y < height; y += tileHeight, yc++) {
			for (int x = 0, xc = 0; x < width; x += tileWidth, xc++) {
				tile = tileRegionFromColor(colorToBlend, bitmap, x, y,
						(width - x) < tileWidth ? width - x : tileWidth,
								(height - y) < tileHeight ? height - y : tileHeight,
										tileBackColor, lessAlpha);
				imp.tiles[yc][xc] = tile;
			}
		}
		return imp;
	}

	/** Draw an image.
	 *  @param g the Graphics to draw to
	 *  @param x the x coordinate at which to place the image
	 *  @param y the y coordinate at which to place the image
	 */
	public final void paint(Graphics g, int x, int y) {
		// vertical offset of the current row
		int offset = 0;
		int ox = 0;
		Image tile = null;
		int x1 = g.getClipX();
		int y1 = g.getClipY();
		int w1 = g.getClipWidth();
		int h1 = g.getClipHeight();
		for (int row = 0; row < tiles.length; row ++) {
			ox = 0;
			for (int col = 0; col < tiles[row].length; col ++) {
				tile = tiles[row][col];
				// skip tiles outside the clip
				if (Rect.intersectInto(x1, y1, w1, h1, x + ox, y + offset, tile.getWidth(), tile.getHeight(), null)) {
					g.drawImage(tile, x + ox, y + offset, 0);
				}
				// Columns advance by each tile's own width. The row height comes from the row's
				// last tile, which has the same height as the rest of that row.
				ox+= tile.getWidth();
			}
			offset += tile != null ? tile.getHeight() : 0;
		}
	}

	/** Process sub-image and return it.
	 *  @return the processed tile.
	 */
	private static synchronized Image tileRegion(Image bitmap, Image mask, int x, int y, int w, int h, int defColor, int lessAlpha) {
		// A scan length of w packs the region into the first w*h entries, which never exceeds 900.
		bitmap.getRGB(pixelBuffer, 0, w, x, y, w, h);
		mask.getRGB(maskBuffer, 0, w, x, y, w, h);
		replaceColors(pixelBuffer, maskBuffer, 0, w * h, defColor, lessAlpha);
		// The processed mask pixels become the tile, with their alpha kept.
		return Image.createRGBImage(maskBuffer, w, h, true);
	}

	private static synchronized Image tileRegionFromColor(int transColor, Image img, int x, int y, int w, int h, int defColor, int lessAlpha) {
		img.getRGB(maskBuffer, 0, w, x, y, w, h);
		replaceKeyColor(transColor, maskBuffer, 0, w * h, defColor, lessAlpha);
		return Image.createRGBImage(maskBuffer, w, h, true);
	}

	private static void replaceColors(int[] pSData, int[] mSData, int offset, int length, int defColor, int lessAlpha) {
		// Alpha is applied only for 0 to 254; otherwise the alpha of non-matching pixels is left
		// as is.
		if ((lessAlpha >= 0) && (lessAlpha < 255)) {
			lessAlpha <<= 24;
			for (int i = 0; i < length; ++i, ++offset) {
				if (mSData[offset] == pSData[i]) {
					mSData[offset] = defColor;
				} else {
					// The old alpha is cleared first, so the addition sets the new alpha, for
					// example 128 becomes 0x80 in the top byte.
					mSData[offset] &= 0x00ffffff;
					mSData[offset] += lessAlpha;
				}
			}
		} else
		{
			for (int i = 0; i < length; ++i, ++offset) {
				if (mSData[offset] == pSData[i]) {
					mSData[offset] = defColor;
				}
			}
		}
	}

	private static void replaceKeyColor(int transColor, int[] sData, int offset, int length, int defColor, int lessAlpha) {
		if ((lessAlpha >= 0) && (lessAlpha < 255)) {
			lessAlpha <<= 24;
			for (int i = 0; i < length; ++i, ++offset) {
				if (sData[offset] == transColor) {
					sData[offset] = defColor;
				} else {
					sData[offset] &= 0x00ffffff;
					sData[offset] += lessAlpha;
				}
			}
		} else
		{
			for (int i = 0; i < length; ++i, ++offset) {
				if (sData[offset] == transColor) {
					sData[offset] = defColor;
				}
			}
		}
	}

	private TiledImage(int w, int h, int tilesW, int tilesH) {
		tiles = new Image[tilesH][tilesW];
	}
}

/*
 * Records the opaque pixels of an image region as horizontal runs, one list per row, and draws
 * those runs back as lines in the Graphics' current color, either whole or limited to a clip
 * rectangle. fromImage writes the byte format described on data, and both draw methods read it
 * back with the same start/end pairing and row markers.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RunLengthMask
{
	// Per row: pairs of start/end column bytes (unsigned, 0 to 254) of opaque runs, each row ended
	// by -1 (255); trailing -1 bytes are trimmed.
	private byte[] data;

	public static RunLengthMask fromImage(Image img, int transparent, int srcx, int srcy, int width, int height) throws IOException
	{
		// At most 255 columns, so no column byte equals the row marker.
		width = Math.min(Math.min(img.getWidth(), width), 255);
		height = Math.min(img.getHeight(), height);
		byte[] data = null;
		if (width > 0 && height > 0)
		{
			ByteArrayOutputStream temp = new ByteArrayOutputStream(128);
			DataOutputStream stream = new DataOutputStream(temp);
			int[] buf = new int[width];
			// A transparent value of 0 means the color of the image's pixel at (0, 0) is used,
			// whatever srcx and srcy are.
			if (transparent == 0)
			{
				img.getRGB(buf, 0, width, 0, 0, 1, 1);
				transparent = buf[0];
			}
			int start = -1;
			for (int y = 0; y < height; y += 1)
			{
				img.getRGB(buf, 0, width, srcx, srcy + y, width, 1);
				for (int x = 0; x < width; x += 1)
				{
					// Example: a 5-wide row T O O T O writes 1, 2 for the first run, then 4, 4 for
					// the run closed at the row end, then the marker -1.
					if (start == -1 && buf[x] != transparent)
					{
						stream.writeByte(x);
						start = x;
					}
					else if (start != -1 && buf[x] == transparent)
					{
						stream.writeByte(x - 1);
						start = -1;
					}
				}
				if (start != -1)
				{
					stream.writeByte(width - 1);
					start = -1;
				}
				stream.writeByte(-1);
			}
			byte[] tmp = temp.toByteArray();
			stream.close();
			temp.close();
			// Trailing empty rows and the final marker are trimmed. A fully transparent region
			// gives an empty array, while a zero width or height leaves data null and drawing does
			// nothing.
			int i = tmp.length - 1;
			while ((i > -1) && (tmp[i] == -1))
			{
				i -= 1;
			}
			data = new byte[i + 1];
			for (int index = 0; index < data.length; index += 1)
			{
				data[index] = tmp[index];
			}
		}
		return new RunLengthMask(data, width, height);
	}

	public final void drawRows(Graphics gfx, int x, int y, boolean draw)
	{
		if (this.data != null)
		{
			int offset = 0;
			if (draw)
			{
				// drawLine covers both end points, so a run 1..4 drawn at x 10 fills columns 11 to
				// 14, or 11 to 15 when draw is set.
				offset = 1;
			}
			int start = -1;
			for (int idx = 0; idx < this.data.length; idx += 1)
			{
				if (this.data[idx] != -1)
				{
					if (start == -1)
					{
						start = this.data[idx] & 0xFF;
					}
					else
					{
						gfx.drawLine(x + start, y, x + (this.data[idx] & 0xFF) + offset, y);
						start = -1;
					}
				}
				else
				{
					y += 1;
					start = -1;
				}
			}
		}
	}

	public final void drawClipped(Graphics gfx, int clipx, int clipy, int clipw, int cliph, int x, int y, boolean draw)
	{
		if (this.data != null)
		{
			Rect clip = new Rect();
			int offset = 0;
			if (draw)
			{
				offset = 1;
			}
			int start = -1;
			int scanline = 0;
			// Rows above clipy are read but not drawn and do not move y, so the first clipped row
			// lands at y. The loop stops at row clipy + cliph.
			for (int idx = 0; idx < this.data.length && scanline < clipy + cliph;
				idx += 1)
			{
				boolean inClip = scanline >= clipy;
				if (this.data[idx] != -1)
				{
					if (start == -1)
					{
						start = this.data[idx] & 0xFF;
					}
					else
					{
						// Run width is end + 1 - start, plus one when draw is set, so the run 2..5
						// is 4 wide. Only the part inside the clip is drawn.
						if (inClip && Rect.intersectInto(start, scanline, ((this.data[idx] & 0xFF) + 1) + offset - start, 1, clipx, clipy,
							clipw, cliph, clip))
						{
							gfx.drawLine(x + clip.position.x, y, x + clip.getRight() - 1, y);
						}
						start = -1;
					}
				}
				else
				{
					if (inClip)
					{
						y += 1;
					}
					scanline += 1;
					start = -1;
				}
			}
		}
	}

	private RunLengthMask() {}

	private RunLengthMask(byte[] data, int width, int height)
	{
		this.data = data;
	}
}

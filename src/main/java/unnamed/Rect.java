package unnamed;

/** A class representing a rectangular area. */
public final class Rect {

	/** Top left corner position. */
	public Point position;

	/** Width and height. */
	public Point size;

	/** Constructor. */
	public Rect() {
		position = new Point();
		size = new Point();
	}

	/** Constructor.
	 * @param arg a Rect instance. */
	public Rect(Rect arg) {
		// New points are allocated, so later changes to the source do not move this rect.
		position = new Point(arg.position.x, arg.position.y);
		size = new Point(arg.size.x, arg.size.y);
	}
	
	/** Constructor.
	 * @param x x coordinate.
	 * @param y y coordinate.
	 * @param w width.
	 * @param h height. */
	public Rect(int x, int y, int w, int h) {
		position = new Point(x, y);
		size = new Point(w, h);
	}

	/** Return right side.
	 * @return x coordinate of right side. */
	public final int getRight() {
		return position.x + size.x;
	}

	/** Return bottom side.
	 * @return y coordinate of bottom side. */
	public final int getBottom() {
		return position.y + size.y;
	}

	/** Return the x coordinate of the center.
	 * @return horizontal center. */
	public final int getCenterX() {
		// Integer division rounds toward zero: x 0 and width 5 give a centre of 2.
		return position.x + size.x / 2;
	}

	/** Verify if the rectangle is empty.
	 * @return true if the rect's width or height are zero. */
	public final boolean isEmpty() {
		// A negative width or height does not count as empty.
		return size.x == 0 || size.y == 0;
	}

	/** Check if intersection of two rects is possible.
	 * @param r1 rect 1.
	 * @param r2 rect 2.
	 * @param dest stores intersection or null. May be an arg.
	 * @return true if rects intersect. */
	public static boolean intersect(final Rect r1, final Rect r2, Rect dest) {
		return intersectInto(r1.position.x, r1.position.y,
				r1.size.x, r1.size.y,
				r2.position.x, r2.position.y,
				r2.size.x, r2.size.y,
				dest);
	}

	/** Check if intersection of two rects is possible.
	 * @param x1 rect 1 x.
	 * @param y1 rect 1 y.
	 * @param w1 rect width.
	 * @param h1 rect height.
	 * @param x2 rect 2 x.
	 * @param y2 rect 2 y.
	 * @param w2 rect width.
	 * @param h2 rect height.
	 * @param dest stores intersection or null. May be an arg.
	 * @return true if rects intersect. */
	public static boolean intersectInto(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2,
			Rect dest) {
		boolean intersect = false;
		// The edges are inclusive, so rects that only touch count as intersecting. (0,0,10,10) and
		// (10,0,5,5) give dest (10,0,0,5).
		if (x2 <= x1 + w1 && x2 + w2 >= x1 && y2 <= y1 + h1 && y2 + h2 >= y1) {
			intersect = true;
			if (dest != null) {
				// All inputs are already ints here, so dest may be one of the source rects without
				// corrupting the result.
				dest.position.x = x1 > x2 ? x1 : x2;
				dest.position.y = y1 > y2 ? y1 : y2;
				dest.size.x = (x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2) -
				dest.position.x;
				dest.size.y = (y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2) -
				dest.position.y;
			}
		}
		return intersect;
	}

	/** Get the union of two rects.
	 * @param r1 rect 1.
	 * @param r2 rect 2.
	 * @param dest stores union. May be either argument. */
	public static void union(Rect r1, Rect r2, Rect dest) {
		// Everything is read before dest is written, so dest may be r1 or r2. Empty rects are not
		// skipped: a union with (0,0,0,0) stretches to the origin.
		int x1 = Math.min(r1.position.x, r2.position.x);
		int y1 = Math.min(r1.position.y, r2.position.y);
		int w1 = Math.max(r1.getRight(), r2.getRight()) - x1;
		int h1 = Math.max(r1.getBottom(), r2.getBottom()) - y1;
		if (dest != null) {
			dest.setBounds(x1, y1, w1, h1);
		}
	}

	/** Verify if two rects have the same properties.
	 * @return true if so. */
	public final boolean isSameAs(Rect rect) {
		return (this.position.x == rect.position.x) && (this.position.y == rect.position.y)
		&& this.size.x == rect.size.x && this.size.y == rect.size.y;
	}

	/** Check if given point is contained in this rect.
	 * @param px point x.
	 * @param py point y.
	 * @return true if so. */
	public final boolean contains(int px, int py) {
		// The right and bottom edges are included: (10,10) lies inside (0,0,10,10).
		return px >= position.x && px <= getRight()
		&& py >= position.y && py <= getBottom();
	}

	/** Replace properties of this with given rect properties.
	 * @param copy source. */
	public final void copyFrom(Rect copy) {
		setBounds(copy.position.x, copy.position.y, copy.size.x, copy.size.y);
	}

	/** Convenience method to set all rect properties.
	 * @param newX x position.
	 * @param newY y position.
	 * @param newWidth width.
	 * @param newHeight height. */
	public final void setBounds(int newX, int newY, int newWidth, int newHeight) {
		position.x = newX;
		position.y = newY;
		size.x = newWidth;
		size.y = newHeight;
	}

	/** String representation, might be useful for debugging.
	 * @return a string of this rect. */
	public final String toString() {
		return position + ", " + size;
	}
}

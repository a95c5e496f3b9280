/*
 * Horizontal carousel that draws the selected item at itemSize in the centre, with neighbours at
 * gapSize to its right and left and an optional faded mirror image below each tile. Codes 3 and 4,
 * from keys or kinetic events, start a roll: startRoll picks a neighbouring targetIndex and
 * schedules a timer task. handleTick then adds to rollOffset and repaints until the offset passes
 * rollRange, and then selectedIndex becomes targetIndex. While rolling, paintForeground draws the
 * outgoing tile shrinking and the incoming one growing through the shared scratch arrays pixels
 * and buffer. onLayout must run before painting because it sets gap, rollRange, rollSpeed and
 * baseY. Lazy item images are acquired from ScreenManager when drawn and released on removal.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RollingList extends UiNode implements TickHandler {
	public UiNode rollerView;
	public Point itemSize = new Point();
	public boolean fadeEnabled;
	public boolean circular;
	public short reflectionHeight;
	public Point gapSize = new Point();
	public String selectedName;
	public short maxVisible;
	public short reflectionGap;
	public RollItem[] items;

	/**
	 * Allocates both scratch arrays once. pixels holds one full item; buffer fits the larger of
	 * itemSize and gapSize in each dimension, e.g. 60x80 and 40x50 give 4800 ints each. If memory
	 * runs out both stay null and false is returned, so callers skip or fall back.
	 */
	private boolean ensureBuffers() {
		if (pixels == null) {
			try {
				pixels = new int[itemSize.x * itemSize.y];
				buffer = new int[Math.max(itemSize.x, gapSize.x)
				                 * Math.max(itemSize.y, gapSize.y)];
			} catch (OutOfMemoryError e) {
				buffer = pixels = null;
			}
		}
		return pixels != null;
	}

	public final void onLayout() {
		super.onLayout();
		this.visibleCount = this.maxVisible;
		Rect area = this.buildBounds();
		// With no items or a zero visibleCount, only baseY and rollerView are updated below; gap
		// and rollRange keep their earlier values.
		if (this.items != null && this.items.length > 0 && this.visibleCount > 0) {
			if (this.visibleCount > this.items.length) {
				this.visibleCount = (short) (byte) this.items.length;
			}
			// An odd count leaves the same number of neighbours on each side of the selection:
			// maxVisible 4 with 6 items becomes 3.
			if (this.visibleCount % 2 == 0) {
				this.visibleCount = (short) (this.visibleCount - 1);
			}
			if (this.circular) {
				this.gap = 2;
				this.bounds.size.x = 32767;
				// Width fits exactly: one item tile with a gap on each side, visibleCount-1 small
				// tiles each followed by a gap, and area's left offset twice. Item 60, gapSize 40,
				// visibleCount 3, offset 4 gives 60+4+2*42+8 = 156.
				this.bounds.size.x = this.itemSize.x + this.gap
						* 2 + (this.gapSize.x + this.gap)
						* (this.visibleCount - 1) + area.position.x
						* 2;
				// Area is rebuilt because the width has just changed.
				area = this.buildBounds();
			} else {
				// Leftover width is shared over visibleCount+1 gaps. Area 240, item 60, gapSize
				// 40, visibleCount 3 gives (240-140)/4+1 = 26.
				this.gap = (area.size.x - (this.itemSize.x + this.gapSize.x
						* (this.visibleCount - 1)))
						/ (this.visibleCount + 1) + 1;
			}
			// One roll moves tiles by one small tile plus a gap: 40+26 = 66.
			this.rollRange = this.gapSize.x + this.gap;
			// Only an unset or out-of-range selection is replaced. It becomes the first item whose
			// name equals selectedName, or 0 when none matches.
			if (this.selectedIndex == -1
					|| this.selectedIndex >= this.items.length) {
				this.selectedIndex = 0;
				if (this.selectedName != null) {
					for (int i = 0; i < this.items.length; ++i) {
						if (this.items[i].name == null
								|| !this.items[i].name
								.equals(this.selectedName))
							continue;
						this.selectedIndex = i;
						break;
					}
				}
			}
			// The result is clamped to 5..30 and passed to timer.schedule for each roll step.
			this.rollSpeed = (byte) AlphaRenderer.interpolate(400.0f,
					this.rollRange);
			this.rollSpeed = this.rollSpeed < 5 ? (byte) 5 :
				(byte) (this.rollSpeed > 30 ? 30 : this.rollSpeed);
		}
		// baseY is the bottom of the item row. With fading on, reflectionHeight - reflectionGap is
		// reserved below it for the reflection.
		this.baseY = area.size.y
				- (this.fadeEnabled ? (this.reflectionHeight - this.reflectionGap) : 0);
		// rollerView is centred horizontally in area with its bottom on baseY; the selected item
		// is drawn into this box when at rest.
		this.rollerView.bounds.setBounds(
				area.position.x + area.size.x / 2
				- this.itemSize.x / 2,
				area.position.y + (this.baseY - this.itemSize.y),
				this.itemSize.x, this.itemSize.y);
	}

	/**
	 * Cancels a pending roll, releases every item's lazy images and drops the scratch arrays.
	 */
	public final void onRemove() {
		super.onRemove();
		if (this.rollTask != null) {
			ScreenManager.getInstance().timer.cancel(this.rollTask);
			this.rollTask = null;
		}
		if (this.items != null) {
			for (int i = 0; i < this.items.length; ++i) {
				RollingList.unloadItem(this.items[i]);
			}
		}
		this.buffer = this.pixels = null;
	}

	/**
	 * At rest it draws the selected item in rollerView's box; mid-roll it draws the outgoing and
	 * incoming tiles. It then fills rightwards, then leftwards, with small tiles until it reaches
	 * an edge or meets the selected or target index, which stops a wrapped list from drawing an
	 * item twice.
	 */
	public final void paintForeground(Graphics graphics, int width, int height) {
		super.paintForeground(graphics, width, height);
		if (this.items != null && this.items.length > 0) {
			int leftIndex = 0;
			int rightIndex = 0;
			int leftX = 0;
			int rightX = 0;
			// Step 0 only folds selectedIndex into range.
			int current = RollingList.wrapIndex(this.selectedIndex, 0, this.items.length);
			if (this.rollOffset == 0) {
				this.loadImages(this.items[current]);
				// Subtracting half the difference between the node's size and the painted size
				// keeps the tile centred when they differ: bounds 156 wide painted at 140 shifts
				// it 8 left. The front image goes first with the fixed value 20, then the back
				// image with the item's alpha.
				Painter.drawFaded(graphics, this.rollerView.bounds.position.x
						- (this.bounds.size.x - width) / 2, this.rollerView.bounds.position.y
						- (this.bounds.size.y - height) / 2, this.rollerView.bounds.size.x, this.rollerView.bounds.size.y, this.rollerView.flags,
						this.items[current].front.image, false, 20);
				RollingList.drawItemImage(graphics, this.items[current], this.rollerView.bounds.position.x
						- (this.bounds.size.x - width) / 2, this.rollerView.bounds.position.y
						- (this.bounds.size.y - height) / 2, this.rollerView.bounds.size.x, this.rollerView.bounds.size.y,
						this.rollerView.flags);
				this.drawReflection(graphics, this.items[current].front.image, width / 2 - this.itemSize.x / 2, this.baseY
						+ this.reflectionGap);
				leftIndex = RollingList.wrapIndex(current, -1, this.items.length);
				rightIndex = RollingList.wrapIndex(current, 1, this.items.length);
				// Width 240, item 60, gap 26, gapSize 40 give rightX 120+30+26 = 176 and leftX
				// 120-30-66 = 24.
				leftX = width / 2 - this.itemSize.x / 2 - (this.gap + this.gapSize.x);
				rightX = width / 2 + this.itemSize.x / 2 + this.gap;
				// A roll about to start keeps its target.
				if (this.rollTask == null) {
					this.targetIndex = this.selectedIndex;
				}
			} else {
				try {
					// Each draw call overwrites currentSize, so its width is read straight after
					// each call.
					int currentX = this.drawRolling(this.selectedIndex, graphics, width);
					int currentTileWidth = this.currentSize.x;
					int nextX = this.drawRollingNext(currentX, currentTileWidth,
							this.targetIndex, graphics);
					int nextTileWidth = this.currentSize.x;
					// Code 3 rolls toward the previous item, which sits on the left, so the left
					// run continues beyond the target and the right run beyond the current item;
					// code 4 mirrors this.
					if (this.direction == 3) {
						leftX = nextX - (this.gap + this.gapSize.x);
						rightX = currentX + currentTileWidth + this.gap;
						leftIndex = RollingList.wrapIndex(this.targetIndex, -1, this.items.length);
						rightIndex = RollingList.wrapIndex(this.selectedIndex, 1, this.items.length);
					}
					if (this.direction == 4) {
						leftX = currentX - (this.gap + this.gapSize.x);
						rightX = nextX + nextTileWidth + this.gap;
						leftIndex = RollingList.wrapIndex(this.selectedIndex, -1, this.items.length);
						rightIndex = RollingList.wrapIndex(this.targetIndex, 1, this.items.length);
					}
				} catch (IllegalArgumentException e) {
					// After this failure the side passes are skipped: their indices and positions
					// were never set.
					System.out.println("Can not roll the effect since the elements images sizes are different from the defined sizes");
					return;
				}
			}
			int index = rightIndex;
			// Side tiles are the items' reflection images, bottom-aligned to baseY, each followed
			// by its own mirror below.
			while (index != this.selectedIndex && index != this.targetIndex && rightX <= width) {
				this.loadImages(this.items[index]);
				Painter.drawImage(graphics, this.items[index].reflection.image, rightX, this.baseY - this.gapSize.y, Graphics.TOP | Graphics.LEFT);
				this.drawReflection(graphics, this.items[index].reflection.image, rightX, this.baseY + this.reflectionGap);
				rightX += this.gap + this.gapSize.x;
				index = RollingList.wrapIndex(index, 1, this.items.length);
			}
			index = leftIndex;
			while (index != this.selectedIndex && index != this.targetIndex) {
				// Once a tile would lie wholly left of 0, painting ends, since every later tile
				// lies further left.
				if (leftX + this.gapSize.x <= 0) {
					return;
				}
				this.loadImages(this.items[index]);
				Painter.drawImage(graphics, this.items[index].reflection.image, leftX, this.baseY - this.gapSize.y, Graphics.TOP | Graphics.LEFT);
				this.drawReflection(graphics, this.items[index].reflection.image, leftX, this.baseY + this.reflectionGap);
				leftX -= this.gap + this.gapSize.x;
				index = RollingList.wrapIndex(index, -1, this.items.length);
			}
		}
	}

	/**
	 * Codes 3 and 4 roll for type 0 and type 1, but only a type 0 roll counts as handled. Type 1
	 * events and all other codes still reach the superclass.
	 */
	public final boolean handleKey(byte type, byte keyCode) {
		boolean handled = false;
		if (type == 0) {
			switch (keyCode) {
			case 3:
			case 4:
				handled = this.startRoll(keyCode);
			}
		}
		if (type == 1) {
			switch (keyCode) {
			case 3:
			case 4:
				this.startRoll(keyCode);
			}
		}
		if (!handled) {
			return super.handleKey(type, keyCode);
		}
		return handled;
	}

	/**
	 * Kinetic codes 3 and 4 roll like keys; other event types return false without reaching the
	 * superclass.
	 */
	public final boolean onTrigger(byte kineticEventType, int touchX, int touchY) {
		boolean handled = false;
		switch (kineticEventType) {
		case 3:
		case 4:
			handled = this.startRoll(kineticEventType);
		}
		return handled;
	}

	public final boolean onFocusChange() {
		boolean redraw;
		// Reports true when the superclass does or the roller child is active.
		if ((redraw = super.onFocusChange()) || !this.hasChild()) {
			return redraw;
		}
		return true;
	}

	public final short getType() {
		return 12;
	}

	/**
	 * Mirrors the bottom fadeHeight rows of the image below an item. Transform 1 is the MIDP
	 * vertical flip. Without buffers the rows are drawn unfaded.
	 */
	private void drawReflection(Graphics graphics, Image reflectionImage, int x, int y) {
		int fadeHeight;
		if (this.fadeEnabled && reflectionImage != null && this.reflectionHeight > 0) {
			int width = reflectionImage.getWidth();
			fadeHeight = this.fadeHeight(reflectionImage.getHeight());
			if (this.ensureBuffers()) {
				// Only the bottom fadeHeight rows are copied, packed from index 0. The full image
				// height is passed on so drawFadedPixels works out the same fadeHeight and reads
				// from row 0.
				reflectionImage.getRGB(this.pixels, 0, width, 0, reflectionImage.getHeight() - fadeHeight, width, fadeHeight);
				this.drawFadedPixels(graphics, this.pixels, reflectionImage.getWidth(), reflectionImage.getHeight(), x, y, false);
			} else {
				graphics.drawRegion(reflectionImage, 0, reflectionImage.getHeight() - fadeHeight, 
						width, fadeHeight, 
						1, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Changes pixelsLocal in place: each of the fadeHeight rows is blended with an alpha that
	 * depends on its row, and then the rows are drawn one line each in reverse order. With
	 * bottomRows true, the rows are the last fadeHeight rows of a full-height array; otherwise
	 * they start at index 0.
	 */
	private void drawFadedPixels(Graphics graphics, int[] pixelsLocal, int width, int height, int x, int y, boolean bottomRows) {
		if (this.fadeEnabled) {
			int fadeHeight = this.fadeHeight(height);
			int startIndex = 0;
			if (bottomRows) {
				startIndex = (height - fadeHeight) * width;
			}
			int index = startIndex;
			for (int i = 0; i < fadeHeight; ++i) {
				int alpha = (int) (AlphaRenderer.interpolate(i + this.reflectionGap, fadeHeight) * 255.0f);
				int j = 0;
				while (j < width) {
					// only fully opaque pixels get the fade
					if ((pixelsLocal[index] & ~0xffffff) == -16777216) {
						pixelsLocal[index] = Painter.blendAlpha(pixelsLocal[index], alpha);
					}
					++j;
					++index;
				}
			}
			int clipW = graphics.getClipWidth();

			int drawWidth = width;

			// Clips against the left edge and the clip width. x = -10 with width 40 starts 10
			// pixels into each row and draws 30 columns from x = 0.
			if (x < 0) {
				int skipped = -x;
				startIndex += skipped;
				drawWidth -= skipped;
				x = 0;
			}
			if (x + drawWidth > clipW) {
				drawWidth = clipW - x;
			}
			if (drawWidth > 0) {
				// Translation is removed for drawRGB and added back into the coordinates by hand,
				// then restored, so the position on screen is unchanged.
				int translateX = graphics.getTranslateX();
				int translateY = graphics.getTranslateY();
				graphics.translate(-translateX, -translateY);
				// rows are drawn bottom-up to mirror the image
				for (int i = 0; i < fadeHeight; ++i) {
					// With fadeHeight 3, source rows 2, 1, 0 land on y, y+1, y+2.
					int j = fadeHeight - (i + 1);
					graphics.drawRGB(pixelsLocal, startIndex + j
							* width, 
							width, translateX
							+ x, 
							translateY + y + i, drawWidth, 
							1, true);
				}
				graphics.translate(translateX, translateY);
			}
		}
	}

	/**
	 * A lazy back image is fetched on each call and never stored in the item.
	 */
	private static void drawItemImage(Graphics graphics, RollItem rollItem, int x, int y, int width, int height, short layer) {
		Image image;
		if ((image = rollItem.back.image) == null && rollItem.back.lazy) {
			image = ScreenManager.getInstance().getImage(rollItem.back.index);
		}
		if (image != null) {
			Painter.drawFaded(graphics, x, y, width, height, 
					layer, image, false, rollItem.alpha);
		}
	}

	/**
	 * Scales reflectionHeight by interpolate(height, itemSize.y), capped at the image height.
	 */
	private int fadeHeight(int height) {
		return Math.min((int) (AlphaRenderer.interpolate(height, this.itemSize.y) * (float) this.reflectionHeight), height);
	}

	/**
	 * Needs at least two items. Code 3 targets the previous item with wrapping (0 of 5 goes to 4);
	 * code 4 targets the next one. A timer task is scheduled only when none is pending. Change
	 * listeners are told when currentName differs before and after.
	 */
	private boolean startRoll(byte direction) {
		boolean started = false;
		if (this.items != null && this.items.length > 1) {
			String previousName = this.currentName();
			// The page's focus pulse stops first: its last repaint paints this list at rest,
			// which resets targetIndex.
			Navigator page;
			if (this.rollTask == null && (page = this.findPage()) != null) {
				page.onRelease();
			}
			// Mid-roll, the pending target becomes the new start, so repeated presses step on from
			// it and the offset restarts at 0.
			if (this.rollOffset != 0) {
				this.selectedIndex = this.targetIndex;
			}
			if (direction == 3) {
				this.targetIndex = RollingList.wrapIndex(this.selectedIndex, -1, this.items.length);
			} else if (direction == 4) {
				this.targetIndex = RollingList.wrapIndex(this.selectedIndex, 1, this.items.length);
			}
			this.rollOffset = 0;
			this.direction = direction;
			if (this.rollTask == null) {
				rollStartTime = System.currentTimeMillis();
				this.rollTask = ScreenManager.getInstance().timer.schedule(this, this.rollSpeed);
			}
			String newName = this.currentName();
			// A change to or from null, or a different text, is a change; equal texts are not.
			if (previousName == null ? newName != null : !previousName.equals(newName)) {
				Events.getInstance().notifyChange(this);
			}
			started = true;
		}
		return started;
	}

	/**
	 * Schedules this list again only while a roll is under way.
	 */
	public final void tick() {
		super.tick();
		if (this.rollOffset != 0) {
			this.rollTask = ScreenManager.getInstance().timer.schedule(this, this.rollSpeed);
		}
	}

	public final void onRelease() {
		super.onRelease();
		if (this.rollTask != null) {
			ScreenManager.getInstance().timer.cancel(this.rollTask);
			this.rollTask = null;
		}
	}

	/**
	 * Reads a count and, when it is positive, one name. Every matching item cancels any running
	 * roll and becomes selected, so the last match wins; an unknown name leaves the selection
	 * unchanged.
	 */
	public final void readState(DataStreamReader reader) throws IOException {
		String name;
		if (reader.readShort() > 0 && (name = reader.readString()) != null) {
			for (int j = 0; j < this.items.length; ++j) {
				if (name.equals(this.items[j].name)) {
					this.onRelease();
					this.selectedIndex = j;
				}
			}
		}
	}

	/**
	 * Always writes a count of 1 and one name, the layout readState expects.
	 */
	public final void writeState(DataWriter writer) throws IOException {
		writer.writeShort(1);
		writer.writeString(this.currentName());
	}

	/**
	 * Reading always reports success once the event dispatcher has seen the reader.
	 */
	public final boolean readChild(DataStreamReader reader) throws IOException {
		super.readChild(reader);
		EventDispatcher.getInstance().dispatchRead(this, reader);
		return true;
	}

	/**
	 * During a roll this reports the target, so listeners and saved state see the item being
	 * rolled to. Missing items or an index out of range give null.
	 */
	private String currentName() {
		String name = null;
		int index = this.rollTask != null ? this.targetIndex : this.selectedIndex;
		if (this.items != null && index >= 0 && index < this.items.length) {
			name = this.items[index].name;
		}
		return name;
	}

	/**
	 * Advances the running roll by one step; returns whether the roll goes on.
	 */
	public final boolean handleTick(int delta) {
		boolean rolling;
		AlphaRenderer.reset();
		this.rollOffset += delta;
		// Ends once the offset passes rollRange in either direction: rollRange 66 with steps of 20
		// gives 20, 40, 60, then 80 ends the roll.
		if (!(rolling = Math.abs(this.rollOffset) <= this.rollRange)) {
			// Scratch arrays are freed after every roll; ensureBuffers allocates them again on the
			// next one.
			this.buffer = this.pixels = null;
			this.rollOffset = 0;
			this.direction = 0;
			this.selectedIndex = this.targetIndex;
		}
		this.show(true);
		if (!rolling) {
			// With rollTask null, currentName and paintForeground treat the list as at rest.
			this.rollTask = null;
			Navigator page;
			if ((page = this.findPage()) != null) {
				page.tick();
			}
		}
		return rolling;
	}

	/**
	 * Mid-roll there is no root; at rest it is rollerView when its border width is positive,
	 * otherwise this list.
	 */
	public final UiNode getRoot() {
		if (this.rollOffset != 0) {
			return null;
		}
		if (this.hasChild()) {
			return this.rollerView;
		}
		return this;
	}

	private boolean hasChild() {
		if (this.rollerView.borderWidth <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Draws the outgoing item shrinking from itemSize toward gapSize and returns its x, or -1
	 * without buffers. At progress 0.5, item 60x80 and gapSize 40x50 give 50x65. For code 3 the x
	 * also moves right by the shrink amount, keeping the right edge at centre plus rollOffset.
	 */
	private int drawRolling(int index, Graphics graphics, int width) {
		int xNew = -1;
		if (this.ensureBuffers()) {
			float progress = AlphaRenderer.interpolate(Math.abs(this.rollOffset), this.rollRange);
			this.currentSize.x = this.itemSize.x - 
					(int) ((float) (this.itemSize.x - this.gapSize.x) * progress);
			this.currentSize.y = this.itemSize.y - 
					(int) ((float) (this.itemSize.y - this.gapSize.y) * progress);
			if (this.direction == 3) {
				xNew = (int) ((float) (width / 2 - this.itemSize.x / 2 + 
						this.rollOffset) + (float) (this.itemSize.x - this.gapSize.x) * progress);
			} else {
				xNew = width / 2 - this.itemSize.x / 2 - this.rollOffset;
			}
			this.loadImages(this.items[index]);
			if (this.items[index].front.image != null) {
				// Full size with no fade can draw the image directly. Otherwise drawBuffer must
				// draw before drawFadedPixels, which blends buffer in place for the mirror below
				// baseY.
				if (!this.fadeEnabled && this.itemSize.samePoint(this.currentSize)) {
					graphics.drawImage(this.items[index].front.image, xNew, this.baseY - 
							this.currentSize.y, Graphics.TOP | Graphics.LEFT);
				} else {
					this.items[index].front.image.getRGB(this.pixels, 0, 
							this.itemSize.x, 0, 0, this.itemSize.x, this.itemSize.y);
					Painter.copyRegion(this.pixels, this.itemSize.x, this.itemSize.y, 
							this.buffer, this.currentSize.x, 
							this.currentSize.y);
					AlphaRenderer.drawBuffer(graphics, this.buffer, 0, 
							this.currentSize.x, 
							xNew, this.baseY - 
							this.currentSize.y, this.currentSize.x, 
							this.currentSize.y, true);
					this.drawFadedPixels(graphics, this.buffer, this.currentSize.x, 
							this.currentSize.y, xNew, this.baseY + 
							this.reflectionGap, true);
				}
			}
		}
		return xNew;
	}

	/**
	 * Draws the incoming item growing from gapSize toward itemSize, a gap away from the current
	 * tile: to its left for code 3, past its right edge for code 4. Returns -1 without buffers.
	 */
	private int drawRollingNext(int currentX, int currentWidth, int index, Graphics graphics) {
		int result = -1;
		if (this.ensureBuffers()) {
			float progress = AlphaRenderer.interpolate(Math.abs(this.rollOffset), this.rollRange);
			this.currentSize.x = this.gapSize.x + (int) ((float) (this.itemSize.x - this.gapSize.x) * progress);
			this.currentSize.y = this.gapSize.y + (int) ((float) (this.itemSize.y - this.gapSize.y) * progress);
			int xNew = 0;
			if (this.direction == 3) {
				xNew = currentX - this.currentSize.x - this.gap;
			}
			if (this.direction == 4) {
				xNew = currentX + currentWidth + this.gap;
			}
			this.loadImages(this.items[index]);
			if (this.items[index].front.image != null) {
				if (!this.fadeEnabled && this.itemSize.samePoint(this.currentSize)) {
					graphics.drawImage(this.items[index].front.image, xNew, this.baseY - 
							this.currentSize.y, Graphics.TOP | Graphics.LEFT);
				} else {
					this.items[index].front.image.getRGB(this.pixels, 0, 
							this.itemSize.x, 0, 0, this.itemSize.x, this.itemSize.y);
					Painter.copyRegion(this.pixels, this.itemSize.x, this.itemSize.y, 
							this.buffer, this.currentSize.x, 
							this.currentSize.y);
					AlphaRenderer.drawBuffer(graphics, this.buffer, 0, 
							this.currentSize.x, 
							xNew, this.baseY - 
							this.currentSize.y, this.currentSize.x, 
							this.currentSize.y, true);
					this.drawFadedPixels(graphics, this.buffer, this.currentSize.x, 
							this.currentSize.y, xNew, this.baseY + 
							this.reflectionGap, true);
				}
			}
			result = xNew;
		}
		return result;
	}

	/**
	 * Lazy images are acquired before getImage, which pairs with release in unloadItem. A missing
	 * reflection image is the front image when both sizes match; otherwise it is built from a
	 * gapSize copy and kept in the item. Without buffers it stays null and is tried again on the
	 * next paint.
	 */
	private void loadImages(RollItem rollItem) {
		if (rollItem.front.image == null && rollItem.front.lazy) {
			ScreenManager.getInstance().acquire(new Integer(rollItem.front.index));
			rollItem.front.image = ScreenManager.getInstance().getImage(rollItem.front.index);
		}
		if (rollItem.reflection.image == null && rollItem.reflection.lazy) {
			ScreenManager.getInstance().acquire(new Integer(rollItem.reflection.index));
			rollItem.reflection.image = ScreenManager.getInstance().getImage(rollItem.reflection.index);
		}
		if (rollItem.reflection.image == null && rollItem.front.image != null) {
			if (!this.itemSize.samePoint(this.gapSize)) {
				if (this.ensureBuffers()) {
					AlphaRenderer.reset();
					rollItem.front.image.getRGB(this.pixels, 0, this.itemSize.x, 0, 0, this.itemSize.x, this.itemSize.y);
					Painter.copyRegion(this.pixels, this.itemSize.x, this.itemSize.y, this.buffer, this.gapSize.x, this.gapSize.y);
					rollItem.reflection.image = Image.createRGBImage(this.buffer, this.gapSize.x, this.gapSize.y, true);
				}
			} else {
				rollItem.reflection.image = rollItem.front.image;
			}
		}
	}

	/**
	 * Only lazy images are dropped and released; images built here stay cached in the item.
	 */
	private static void unloadItem(RollItem rollItem) {
		if (rollItem.front.lazy) {
			rollItem.front.image = null;
			ScreenManager.getInstance().release(new Integer(rollItem.front.index));
		}
		if (rollItem.reflection.lazy) {
			rollItem.reflection.image = null;
			ScreenManager.getInstance().release(new Integer(rollItem.reflection.index));
		}
	}

	/**
	 * Steps within 0..count-1 and wraps at both ends: (4, 1, 5) gives 0 and (0, -1, 5) gives 4.
	 * The negative branch adds count once, so it covers results down to -count.
	 */
	private static int wrapIndex(int index, int step, int count) {
		int next;
		int wrapped;
		if ((next = index + step) >= 0) {
			wrapped = next % count;
		} else {
			wrapped = count + next;
		}
		return wrapped;
	}

	/**
	 * Nonzero image indices of every non-null item are stored as keys mapped to themselves, so
	 * shared indices collapse into one entry.
	 */
	public final void putProperties(Hashtable hashtable) {
		super.putProperties(hashtable);
		for (int i = 0; i < this.items.length; i++) {
			if (this.items[i] != null) {
				if (this.items[i].reflection.index != 0) {
					Integer key;
					hashtable.put(key = new Integer(this.items[i].reflection.index), key);
				}
				if (this.items[i].front.index != 0) {
					Integer key;
					hashtable.put(key = new Integer(this.items[i].front.index), key);
				}
				if (this.items[i].back.index != 0) {
					Integer key;
					hashtable.put(key = new Integer(this.items[i].back.index), key);
				}
			}
		}
	}

	public RollingList(UiNode uiNode) {
		super(uiNode);
		this.rollerView = new UiNode(this);
	}

	/**
	 * Written by drawRolling and drawRollingNext and read back by paintForeground straight after
	 * each call.
	 */
	public Point currentSize = new Point();
	private int baseY;
	private short visibleCount;
	private int gap;
	/** -1 until layout picks the item named selectedName. */
	private int selectedIndex = -1;
	/**
	 * Zero means at rest; paint, getRoot, startRoll and tick all test this.
	 */
	private int rollOffset;
	/**
	 * 3 or 4 while rolling, reset to 0 when a roll ends.
	 */
	private byte direction;
	private byte rollSpeed = 5;
	/**
	 * Distance that ends a roll, set by onLayout.
	 */
	private int rollRange;
	private int[] pixels;
	private int[] buffer;
	/**
	 * Index a roll moves to; at rest, painting sets it equal to selectedIndex while no task is
	 * pending.
	 */
	private int targetIndex;
	/**
	 * Non-null while a roll step is scheduled with the timer.
	 */
	private ItemBase rollTask;
	private long rollStartTime;
}

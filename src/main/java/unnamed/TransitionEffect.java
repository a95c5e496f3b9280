/*
 * Animates one rectangular region of the view frame by frame. A static factory fills in the fields
 * for a single effect, and each handleTick call dispatches on kind to one run method. Every run
 * method opens a clip on view, draws the outgoing and incoming content at positions advanced by
 * velocity with acceleration or gravity, ends drawing, and flushes just that rectangle. The
 * sprite-based factories try to lay out both sprites once up front. If memory runs out, each frame
 * instead lays out and removes a sprite around its paint. init drops the image, pixel and sprite
 * references before the superclass init runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-area screen transition driven one frame per handleTick call. The factory chosen sets kind (1
 * flip, 2 slide, 3 fade, 4 image flip, 5 image slide, 6 layer slide). Each run method returns true
 * while more frames are needed.
 */
public final class TransitionEffect extends ClickableItem {

	/**
	 * Picks the run method in handleTick. The value 0 matches no case, so handleTick returns false
	 * and draws nothing.
	 */
	private byte kind = 0;
	/**
	 * Current top-left of the sliding content, moved each frame by the truncated velocity. In the
	 * layer slide it starts at the sprite's on-screen bounds.
	 */
	private short startX;
	private short startY;
	/**
	 * Sprite position from getX and getY, used to place the layer slide's background and to shift
	 * spriteBounds.
	 */
	private short offsetX;
	private short offsetY;
	/**
	 * Velocities are kept as floats so that small accelerations build up over frames. Only the
	 * integer part, truncated toward zero by the cast, moves startX and startY.
	 */
	private float velocityX;
	private float velocityY;
	private float accelerationX;
	private float accelerationY;
	private Image backgroundImage;
	private Image firstImage;
	private Image secondImage;
	private TiledImage layerA;
	private TiledImage layerB;
	private UiNode frontSprite;
	private UiNode backSprite;
	private UiNode sprite;
	/**
	 * Offset of the incoming content from the outgoing content: one full width or height against
	 * the direction of motion, so the two stay edge to edge while sliding.
	 */
	private short dx;
	private short dy;
	private Rect area;
	private Rect spriteBounds;
	private Rect clipBox;
	private Rect clipRect;
	/**
	 * Flip state: gravity is added to velocity each frame and velocity is added to size, the side
	 * of the square clip centred on centerX and centerY.
	 */
	private float gravity;
	private float velocity;
	private short size;
	private short centerX;
	private short centerY;
	/**
	 * 0 grows the square from nothing, and 1 shrinks it from the area's larger side. Any other
	 * value leaves the sprites or images unassigned.
	 */
	private byte direction;
	/**
	 * True when both sprites were laid out at creation, so the run methods skip the per-frame
	 * onLayout and onRemove around each paint.
	 */
	private boolean preloaded;
	/**
	 * ARGB copy of secondImage for the fade, built on the first runFade call.
	 */
	private int[] pixels;
	private short fadeProgress;

	public static ClickableItem createFlip(UiNode frontSprite, UiNode backSprite, Rect area, byte direction, float gravity, ItemListener listener, Object owner) {
		TransitionEffect transitionEffect;
		(transitionEffect = new TransitionEffect((byte) 1, listener, owner, 200)).area = area;
		transitionEffect.direction = direction;
		transitionEffect.centerX = (short) (transitionEffect.area.position.x + transitionEffect.area.size.x / 2);
		transitionEffect.centerY = (short) (transitionEffect.area.position.y + transitionEffect.area.size.y / 2);
		// Direction 0 reveals backSprite inside a growing square. Direction 1 swaps the sprites,
		// negates gravity and starts size at the larger side (a 240 by 320 area starts at 320), so
		// the square shrinks instead.
		if (transitionEffect.direction == 0) {
			transitionEffect.frontSprite = frontSprite;
			transitionEffect.backSprite = backSprite;
			transitionEffect.gravity = gravity;
			transitionEffect.size = 0;
		} else if (transitionEffect.direction == 1) {
			transitionEffect.frontSprite = backSprite;
			transitionEffect.backSprite = frontSprite;
			transitionEffect.gravity = -gravity;
			transitionEffect.size = (short) (area.size.x > area.size.y ? area.size.x : area.size.y);
		}
		// On OutOfMemoryError both sprites are removed and preloaded stays false, so runFlip lays
		// out and removes each sprite around every paint instead.
		try {
			transitionEffect.frontSprite.onLayout();
			transitionEffect.backSprite.onLayout();
			transitionEffect.preloaded = true;
		} catch (OutOfMemoryError outOfMemoryError) {
			transitionEffect.frontSprite.onRemove();
			transitionEffect.backSprite.onRemove();
			transitionEffect.preloaded = false;
		}
		return transitionEffect;
	}

	public static ClickableItem createSlide(UiNode frontSprite, UiNode backSprite, Rect area, int direction, float acceleration, Image backgroundImage, ItemListener listener, Object owner) {
		TransitionEffect transitionEffect;
		(transitionEffect = new TransitionEffect((byte) 2, listener, owner, 100)).area = area;
		transitionEffect.backgroundImage = backgroundImage;
		transitionEffect.startX = (short) area.position.x;
		transitionEffect.startY = (short) area.position.y;
		transitionEffect.frontSprite = frontSprite;
		transitionEffect.backSprite = backSprite;
		transitionEffect.clipBox = new Rect();
		// Direction 1 pushes content down and places backSprite one height above it. Direction 2
		// goes up, 3 right and 4 left. Other values leave both accelerations and offsets at zero.
		switch (direction) {
			case 1: {
				transitionEffect.accelerationY = acceleration;
				transitionEffect.dy = (short) -transitionEffect.backSprite.bounds.size.y;
				break;
			}
			case 2: {
				transitionEffect.accelerationY = -acceleration;
				transitionEffect.dy = (short) transitionEffect.backSprite.bounds.size.y;
				break;
			}
			case 3: {
				transitionEffect.accelerationX = acceleration;
				transitionEffect.dx = (short) -transitionEffect.backSprite.bounds.size.x;
				break;
			}
			case 4: {
				transitionEffect.accelerationX = -acceleration;
				transitionEffect.dx = (short) transitionEffect.backSprite.bounds.size.x;
				break;
			}
			default:
				break;
		}
		try {
			frontSprite.onLayout();
			backSprite.onLayout();
			transitionEffect.preloaded = true;
		} catch (OutOfMemoryError outOfMemoryError) {
			frontSprite.onRemove();
			backSprite.onRemove();
			transitionEffect.preloaded = false;
		}
		return transitionEffect;
	}

	/**
	 * The fade covers exactly the image's size at point. Only secondImage is set, and runFade
	 * reads it.
	 */
	public static ClickableItem createStill(Image image, Point point, ItemListener listener, Object owner) {
		TransitionEffect transitionEffect;
		(transitionEffect = new TransitionEffect((byte) 3, listener, owner, 30)).area = new Rect(point.x, point.y, image.getWidth(), image.getHeight());
		transitionEffect.secondImage = image;
		return transitionEffect;
	}

	/**
	 * Same geometry as createFlip but with already decoded images, so there is no layout step and
	 * no memory fallback.
	 */
	public static ClickableItem createImageFlip(Image firstImage, Image secondImage, Rect bounds, byte direction, float gravity, ItemListener listener, Object owner) {
		TransitionEffect transitionEffect;
		(transitionEffect = new TransitionEffect((byte) 4, listener, owner, 10)).area = bounds;
		transitionEffect.direction = direction;
		transitionEffect.centerX = (short) (transitionEffect.area.position.x + transitionEffect.area.size.x / 2);
		transitionEffect.centerY = (short) (transitionEffect.area.position.y + transitionEffect.area.size.y / 2);
		if (transitionEffect.direction == 0) {
			transitionEffect.firstImage = firstImage;
			transitionEffect.secondImage = secondImage;
			transitionEffect.gravity = gravity;
			transitionEffect.size = 0;
		} else if (transitionEffect.direction == 1) {
			transitionEffect.firstImage = secondImage;
			transitionEffect.secondImage = firstImage;
			transitionEffect.gravity = -gravity;
			transitionEffect.size = (short) (bounds.size.x > bounds.size.y ? bounds.size.x : bounds.size.y);
		}
		return transitionEffect;
	}

	/**
	 * Directions match createSlide. The offset comes from secondImage's height or width, so
	 * secondImage must not be null.
	 */
	public static ClickableItem createImageSlide(Image firstImage, Image secondImage, Rect bounds, int direction, float acceleration, Image backgroundImage, ItemListener listener, Object owner) {
		TransitionEffect transitionEffect;
		(transitionEffect = new TransitionEffect((byte) 5, listener, owner, 10)).area = bounds;
		transitionEffect.backgroundImage = backgroundImage;
		transitionEffect.startX = (short) bounds.position.x;
		transitionEffect.startY = (short) bounds.position.y;
		transitionEffect.firstImage = firstImage;
		transitionEffect.secondImage = secondImage;
		transitionEffect.clipBox = new Rect();
		switch (direction) {
			case 1: {
				transitionEffect.accelerationY = acceleration;
				transitionEffect.dy = (short) -transitionEffect.secondImage.getHeight();
				break;
			}
			case 2: {
				transitionEffect.accelerationY = -acceleration;
				transitionEffect.dy = (short) transitionEffect.secondImage.getHeight();
				break;
			}
			case 3: {
				transitionEffect.accelerationX = acceleration;
				transitionEffect.dx = (short) -transitionEffect.secondImage.getWidth();
				break;
			}
			case 4: {
				transitionEffect.accelerationX = -acceleration;
				transitionEffect.dx = (short) transitionEffect.secondImage.getWidth();
				break;
			}
			default:
				break;
		}
		return transitionEffect;
	}

	public static ClickableItem createLayerSlide(UiNode sprite, Image surrogate, TiledImage source, TiledImage currentArea, int direction, float acceleration, ItemListener listener, Object owner) {
		TransitionEffect transitionEffect;
		(transitionEffect = new TransitionEffect((byte) 6, listener, owner, 10)).sprite = sprite;
		transitionEffect.backgroundImage = surrogate;
		transitionEffect.layerA = source;
		transitionEffect.layerB = currentArea;
		// buildBounds is shifted by the sprite's getX and getY, so clipping, intersection and
		// flushing in runLayerSlide all use the same coordinates as startX and startY.
		transitionEffect.spriteBounds = sprite.buildBounds();
		transitionEffect.clipRect = new Rect();
		transitionEffect.offsetX = (short) sprite.getX();
		transitionEffect.offsetY = (short) sprite.getY();
		transitionEffect.spriteBounds.position.x += transitionEffect.offsetX;
		transitionEffect.spriteBounds.position.y += transitionEffect.offsetY;
		transitionEffect.startX = (short) transitionEffect.spriteBounds.position.x;
		transitionEffect.startY = (short) transitionEffect.spriteBounds.position.y;
		switch (direction) {
			case 1: {
				transitionEffect.accelerationY = acceleration;
				transitionEffect.dy = (short) -transitionEffect.spriteBounds.size.y;
				break;
			}
			case 2: {
				transitionEffect.accelerationY = -acceleration;
				transitionEffect.dy = (short) transitionEffect.spriteBounds.size.y;
				break;
			}
			case 3: {
				transitionEffect.accelerationX = acceleration;
				transitionEffect.dx = (short) -transitionEffect.spriteBounds.size.x;
				break;
			}
			case 4: {
				transitionEffect.accelerationX = -acceleration;
				transitionEffect.dx = (short) transitionEffect.spriteBounds.size.x;
				break;
			}
			default:
				break;
		}
		return transitionEffect;
	}

	private TransitionEffect(byte kind, ItemListener listener, Object owner, int timeout) {
		super(listener, owner, timeout);
		this.kind = kind;
	}

	/**
	 * Only the fade uses ticks, as its progress step. The other effects advance one physics step
	 * per call.
	 */
	public final boolean handleTick(int ticks) {
		boolean running = false;
		switch (kind) {
			case 1: {
				running = runFlip();
				break;
			}
			case 2: {
				running = runSlide();
				break;
			}
			case 3: {
				running = runFade(ticks);
				break;
			}
			case 4: {
				running = runImageFlip();
				break;
			}
			case 5: {
				running = runImageSlide();
				break;
			}
			case 6: {
				running = runLayerSlide();
				break;
			}
			default:
				break;
		}
		return running;
	}

	private boolean runFlip() {
		int drawn = 1;
		// The front sprite is painted first over the whole area. The clip is then narrowed to the
		// square, and the back sprite is painted inside it.
		Graphics g = view.beginClipRect(area);
		if (frontSprite != null) {
			try {
				if (!preloaded) {
					frontSprite.onLayout();
				}
				frontSprite.paint(g, centerX - frontSprite.bounds.size.x / 2, this.centerY - frontSprite.bounds.size.y / 2, frontSprite.bounds.size.x, frontSprite.bounds.size.y, true);

			} catch (OutOfMemoryError outOfMemoryError) {
				// A failed front paint also skips the back paint this frame, though the square
				// still advances.
				drawn = 0;
			}
			if (!preloaded) {
				frontSprite.onRemove();
			}
		}
		// Worked example with gravity 1.5 from size 0: velocity 1.5 and size 1, then 3.0 and 4,
		// then 4.5 and 8 (4 + 4.5 truncated).
		velocity += gravity;
		this.size = (short) (this.size + velocity);
		int clipX = centerX - this.size / 2;
		int clipY = this.centerY - this.size / 2;
		int clipWidth = this.size;
		int clipHeight = this.size;
		// The clamps keep the square inside the area and its corner no further than the centre. A
		// negative size clamps the width and height to 0.
		if (clipX < area.position.x) {
			clipX = area.position.x;
		}
		if (clipX > centerX) {
			clipX = centerX;
		}
		if (clipY < area.position.y) {
			clipY = area.position.y;
		}
		if (clipY > this.centerY) {
			clipY = this.centerY;
		}
		if (clipWidth > area.size.x) {
			clipWidth = area.size.x;
		}
		if (clipWidth < 0) {
			clipWidth = 0;
		}
		if (clipHeight > area.size.y) {
			clipHeight = area.size.y;
		}
		if (clipHeight < 0) {
			clipHeight = 0;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		if (drawn != 0) {
			try {
				if (!preloaded) {
					backSprite.onLayout();
				}
				backSprite.paint(g, centerX - backSprite.bounds.size.x / 2, this.centerY - backSprite.bounds.size.y / 2, backSprite.bounds.size.x, backSprite.bounds.size.y, true);
			} catch (OutOfMemoryError outOfMemoryError) {
			}
			if (!preloaded) {
				backSprite.onRemove();
			}
		}
		boolean running;
		// The effect runs until the clip equals the whole area (growing) or its width reaches 0
		// (shrinking). While running, a one-pixel outline is drawn around the square.
		if (running = (clipX != area.position.x || clipY != area.position.y || clipWidth != area.size.x || clipHeight != area.size.y) && clipWidth > 0) {
			int color = g.getColor();
			g.setColor(-16777216);
			g.drawRect(clipX, clipY, clipWidth - 1, clipHeight - 1);
			g.setColor(color);
		} else if (preloaded) {
			frontSprite.onRemove();
			backSprite.onRemove();
		}
		view.endDraw();
		view.flushGraphics(area.position.x, area.position.y, area.size.x, area.size.y);
		return running;
	}

	private boolean runSlide() {
		boolean running = false;
		int drawn = 1;
		Graphics g = view.beginClipRect(area);
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, area.position.x, area.position.y, 0);
		}
		velocityX += accelerationX;
		startX += (int) velocityX;
		velocityY += accelerationY;
		startY += (int) velocityY;
		clipBox.setBounds(startX, startY, area.size.x, area.size.y);
		// Frames continue while the moved box still overlaps the area. Once the outgoing content
		// has fully left it, the else branch draws the final frame.
		if (Rect.intersect(area, clipBox, null)) {
			try {
				if (!preloaded) {
					frontSprite.onLayout();
				}
				frontSprite.paint(g, startX, startY, frontSprite.bounds.size.x, frontSprite.bounds.size.y, true);
			} catch (OutOfMemoryError outOfMemoryError) {
				drawn = 0;
			}
			if (!preloaded) {
				frontSprite.onRemove();
			}
			if (drawn != 0) {
				try {
					if (!preloaded) {
						backSprite.onLayout();
					}
					backSprite.paint(g, startX + dx, startY + dy, backSprite.bounds.size.x, backSprite.bounds.size.y, true);
				} catch (OutOfMemoryError outOfMemoryError) {
					drawn = 0;
				}
				if (!preloaded) {
					backSprite.onRemove();
				}
			}
			running = true;
		} else {
			if (preloaded) {
				frontSprite.onRemove();
			}
			try {
				if (!preloaded) {
					backSprite.onLayout();
				}
				backSprite.paint(g, area.position.x, area.position.y, backSprite.bounds.size.x, backSprite.bounds.size.y, true);
			} catch (OutOfMemoryError outOfMemoryError) {
			}
			backSprite.onRemove();
		}
		view.endDraw();
		// When a paint failed for lack of memory, the frame is not flushed, so a partial frame
		// never reaches the screen.
		if (drawn != 0) {
			view.flushGraphics(area.position.x, area.position.y, area.size.x, area.size.y);
		}
		return running;
	}

	/**
	 * step is added to fadeProgress each call. With step = 1, frames continue while fadeProgress *
	 * 30 < 255, so the ninth call (270) is the last.
	 */
	private boolean runFade(int step) {
		Graphics g = view.beginClipRect(area);
		// The pixel buffer is built once. Nulling secondImage afterwards frees the source image
		// while the buffer is in use.
		if (pixels == null) {
			try {
				pixels = new int[area.size.x * area.size.y];
				secondImage.getRGB(pixels, 0, area.size.x, 0, 0, area.size.x, area.size.y);
				secondImage = null;
				Painter.fadePixels(pixels, 30);
			} catch (OutOfMemoryError outOfMemoryError) {
			}
		}
		this.fadeProgress += step;
		// Without a buffer (allocation failed), running is false and secondImage is drawn once
		// with a top-left anchor.
		int running = (pixels != null && this.fadeProgress * 30 < 255) ? 1 : 0;

		if (pixels != null) {
			// The final argument is false on the last frame, so drawBuffer can treat that frame
			// differently.
			AlphaRenderer.drawBuffer(g, pixels, 0, area.size.x, area.position.x, area.position.y, area.size.x, area.size.y, running != 0);
		} else {
			g.drawImage(secondImage, area.position.x, area.position.y, 20);
		}
		view.endDraw();
		view.flushGraphics(area.position.x, area.position.y, area.size.x, area.size.y);
		return running != 0;
	}

	private boolean runImageFlip() {
		Graphics g = view.beginClipRect(area);
		if (firstImage != null) {
			// Anchor 3 (HCENTER | VCENTER) centres both images on the area's centre. Images larger
			// than the area are cut off by its clip.
			g.drawImage(firstImage, centerX, this.centerY, 3);
		}
		velocity += gravity;
		this.size = (short) (this.size + velocity);
		int clipX = centerX - this.size / 2;
		int clipY = this.centerY - this.size / 2;
		int clipWidth = this.size;
		int clipHeight = this.size;
		if (clipX < area.position.x) {
			clipX = area.position.x;
		}
		if (clipX > centerX) {
			clipX = centerX;
		}
		if (clipY < area.position.y) {
			clipY = area.position.y;
		}
		if (clipY > this.centerY) {
			clipY = this.centerY;
		}
		if (clipWidth > area.size.x) {
			clipWidth = area.size.x;
		}
		if (clipWidth < 0) {
			clipWidth = 0;
		}
		if (clipHeight > area.size.y) {
			clipHeight = area.size.y;
		}
		if (clipHeight < 0) {
			clipHeight = 0;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		if (secondImage != null) {
			g.drawImage(secondImage, centerX, this.centerY, 3);
		}
		boolean running;
		// Same end rule as runFlip. Nothing needs removing here, because images need no layout.
		if (running = (clipX != area.position.x || clipY != area.position.y || clipWidth != area.size.x || clipHeight != area.size.y) && clipWidth > 0) {
			int color = g.getColor();
			g.setColor(-16777216);
			g.drawRect(clipX, clipY, clipWidth - 1, clipHeight - 1);
			g.setColor(color);
		}
		view.endDraw();
		view.flushGraphics(area.position.x, area.position.y, area.size.x, area.size.y);
		return running;
	}

	/**
	 * firstImage is optional, but secondImage is always drawn and must be present.
	 */
	private boolean runImageSlide() {
		boolean running = false;
		Graphics g = view.beginClipRect(area);
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, area.position.x, area.position.y, 0);
		}
		velocityX += accelerationX;
		startX += (int) velocityX;
		velocityY += accelerationY;
		startY += (int) velocityY;
		clipBox.setBounds(startX, startY, area.size.x, area.size.y);
		if (Rect.intersect(area, clipBox, null)) {
			if (firstImage != null) {
				g.drawImage(firstImage, startX, startY, 0);
			}
			g.drawImage(secondImage, startX + dx, startY + dy, 0);
			running = true;
		} else {
			// Final frame: the incoming image alone, snapped to the area origin.
			g.drawImage(secondImage, area.position.x, area.position.y, 0);
		}
		view.endDraw();
		view.flushGraphics(area.position.x, area.position.y, area.size.x, area.size.y);
		return running;
	}

	/**
	 * Underneath the sliding layers it draws the surrogate image if given, else the sprite itself
	 * when it has a backdrop, else a placeholder box.
	 */
	private boolean runLayerSlide() {
		boolean running = false;
		Graphics g = view.beginClipRect(spriteBounds);
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, spriteBounds.position.x, spriteBounds.position.y, 20);
		} else if (sprite.hasBackdrop()) {
			sprite.paintAll(g, offsetX, offsetY);
		} else {
			Painter.drawPlaceholder(g, offsetX, offsetY, sprite.bounds.size.x, sprite.bounds.size.y, sprite.flags, -7829368, -16776961);
		}
		velocityX += accelerationX;
		startX += (int) velocityX;
		velocityY += accelerationY;
		startY += (int) velocityY;
		clipRect.setBounds(startX, startY, spriteBounds.size.x, spriteBounds.size.y);
		// layerB follows layerA at the dx, dy offset. The last frame paints layerB alone at the
		// sprite's position.
		if (Rect.intersect(spriteBounds, clipRect, null)) {
			layerA.paint(g, startX, startY);
			layerB.paint(g, startX + dx, startY + dy);
			running = true;
		} else {
			layerB.paint(g, spriteBounds.position.x, spriteBounds.position.y);
		}
		view.endDraw();
		view.flushGraphics(spriteBounds.position.x, spriteBounds.position.y, spriteBounds.size.x, spriteBounds.size.y);
		return running;
	}

	/**
	 * Clears the effect's images, pixel buffer and sprite references before the superclass init.
	 */
	public final void init() {
		this.frontSprite = null;
		this.backSprite = null;
		this.firstImage = null;
		this.secondImage = null;
		this.area = null;
		this.backgroundImage = null;
		this.pixels = null;
		super.init();
	}
}

package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows background.image as a pressed or unpressed pair. When panEnabled is set, it scrolls the image
 * inside its bounds using offset and stepSize.
 */
public final class ScrollableImage extends ToggleButton {

	public ImageSpec primaryImage;
	public ImageSpec secondaryImage;
	public boolean useSecondary;
	public boolean toggleable;
	public byte drawMode;
	public boolean fitToImage;
	private boolean toggled;
	private boolean pressed;
	private Point imageSize;
	private Point offset;
	private ImageSpec cached;
	private int stepSize;

	public ScrollableImage(UiNode uiNode) {
		super(uiNode);
		this.primaryImage = new ImageSpec();
		this.secondaryImage = new ImageSpec();
		this.cached = new ImageSpec();
	}

	public final short getType() {
		return 2;
	}

	public final boolean readChild(DataStreamReader reader) throws IOException {
		super.readChild(reader);
		EventDispatcher.reset();
		EventDispatcher.dispatch(this, reader);
		return true;
	}

	/**
	 * Index 0 means no image and is never added. Each index is stored as its own key.
	 */
	public final void putProperties(Hashtable hashtable) {
		super.putProperties(hashtable);
		if (this.primaryImage.index != 0) {
			Integer k;
			hashtable.put(k = new Integer(this.primaryImage.index), k);
		}
		if (this.secondaryImage.index != 0) {
			Integer k;
			hashtable.put(k = new Integer(this.secondaryImage.index), k);
		}
	}

	public final void onLayout() {
		super.onLayout();
		// Lazy images with an index are fetched again on every layout while kept loaded.
		// onRemove drops them.
		if (this.keepImageLoaded) {
			if (this.primaryImage.lazy && this.primaryImage.index != 0) {
				this.primaryImage.image = null;
				this.primaryImage.image = ScreenManager.getInstance().getImage(this.primaryImage.index);
			}
			if (this.secondaryImage.lazy && this.secondaryImage.index != 0) {
				this.secondaryImage.image = null;
				this.secondaryImage.image = ScreenManager.getInstance().getImage(this.secondaryImage.index);
			}
		}
		if (this.toggleable) {
			this.setPressed(this.toggled);
		} else {
			this.setPressed(this.pressed);
		}
		// cached holds a copy of background, so resizing and scroll reset happen only when the shown
		// image changed since the last layout.
		if (!this.cached.sameAs(this.background)) {
			this.cached = this.background.copy();
			Image image = null;
			if (this.fitToImage || this.panEnabled) {
				image = this.resolveImage();
			}
			if (this.fitToImage) {
				this.bounds.size.x = ((image != null) ? image.getWidth() : 0);
				this.bounds.size.y = ((image != null) ? image.getHeight() : 0);
			}
			if (this.panEnabled) {
				this.initBounds(image);
			}
		}
	}

	public final void onRemove() {
		super.onRemove();
		if (this.secondaryImage.lazy) {
			this.secondaryImage.image = null;
		}
		if (this.primaryImage.lazy) {
			this.primaryImage.image = null;
		}
	}

	/**
	 * Non-toggleable images follow pressed on every focus change. The result also reports whether
	 * the shown image changed.
	 */
	public final boolean onFocusChange() {
		boolean changed = super.onFocusChange();
		if (!this.toggleable) {
			changed |= this.setPressed(this.pressed);
		}
		return changed;
	}

	public final void onVisibility(boolean pressed) {
		super.onVisibility(pressed);
		this.setPressed(this.pressed = pressed);
	}

	/**
	 * type == 0 with key == 5 flips the toggle and is consumed. Everything else goes to the
	 * superclass.
	 */
	public final boolean handleKey(byte type, byte key) {
		boolean handled = false;
		if (type == 0 && key == 5 && this.toggleable) {
			this.toggled = !this.toggled;
			if (this.setPressed(this.toggled)) {
				this.show(true);
			}
			handled = true;
		}
		if (!handled) {
			handled = super.handleKey(type, key);
		}
		return handled;
	}

	/**
	 * One entry: "1" when the secondary image is showing, else "0". readState expects this layout.
	 */
	public final void writeState(DataWriter writer) throws IOException {
		writer.writeShort(1);
		writer.writeString((this.background.index != 0 && this.background.index == this.secondaryImage.index) ? "1" : "0");
	}

	public final void readState(DataStreamReader reader) throws IOException {
		if (reader.readShort() > 0 && this.setPressed(this.toggled = reader.readString().equals("1"))) {
			this.show(true);
		}
	}

	/**
	 * Focusable only when the superclass allows it and neither image has an index or a loaded
	 * image.
	 */
	public final boolean isFocusable() {
		boolean focusable;
		if (focusable = super.isFocusable()) {
			focusable = (this.primaryImage.index == 0 && this.primaryImage.image == null && this.secondaryImage.index == 0 && this.secondaryImage.image == null);
		}
		return focusable;
	}

	/**
	 * The secondary image is used only when useSecondary and flag are both set and it exists;
	 * otherwise primary. background.index (with its load-on-demand flag) is recomputed only while
	 * not kept loaded. Returns whether image or index changed.
	 */
	private boolean setPressed(boolean flag) {
		Image image = this.background.image;
		int index = this.background.index;
		if (this.useSecondary && flag && this.secondaryImage.image != null) {
			this.background.image = this.secondaryImage.image;
		} else {
			this.background.image = this.primaryImage.image;
		}
		if (!this.keepImageLoaded) {
			this.background.index = 0;
			if (this.useSecondary && flag && this.secondaryImage.index != 0) {
				this.background.index = this.secondaryImage.index;
				this.background.lazy = this.secondaryImage.lazy;
			} else if (this.primaryImage.index != 0) {
				this.background.index = this.primaryImage.index;
				this.background.lazy = this.primaryImage.lazy;
			}
		}
		this.imageStyle = this.drawMode;
		return image != this.background.image || index != this.background.index;
	}

	private Image resolveImage() {
		Image image;
		if ((image = this.background.image) == null && this.background.lazy && this.background.index != 0) {
			image = ScreenManager.getInstance().getImage(this.background.index);
		}
		return image;
	}

	/**
	 * Codes 1 to 4 ask whether scrolling left, right, up or down is possible. 5 asks whether the
	 * image is larger than the bounds on either axis. All return false unless panEnabled.
	 */
	public final boolean canAct(byte action) {
		boolean possible = this.panEnabled;
		if (this.panEnabled) {
			switch (action) {
				case 1: {
					possible = (this.offset.x > 0);
					break;
				}
				case 2: {
					possible = (this.offset.x + this.bounds.size.x < this.imageSize.x);
					break;
				}
				case 3: {
					possible = (this.offset.y > 0);
					break;
				}
				case 4: {
					possible = (this.offset.y + this.bounds.size.y < this.imageSize.y);
					break;
				}
				case 5: {
					possible = (this.imageSize.x > this.bounds.size.x || this.imageSize.y > this.bounds.size.y);
					break;
				}
				default:
					break;
			}
		}
		return possible;
	}

	/**
	 * Scrolls only when step == 2, by stepSize in the direction of action.
	 */
	public final void performAction(byte action, byte step) {
		if (step == 2) {
			switch (action) {
				case 1: {
					this.clampPosition(-this.stepSize, 0);
					break;
				}
				case 2: {
					this.clampPosition(this.stepSize, 0);
					break;
				}
				case 3: {
					this.clampPosition(0, -this.stepSize);
					break;
				}
				case 4: {
					this.clampPosition(0, this.stepSize);
					break;
				}
			}
		}
	}

	/**
	 * Shifts the offset by (dx, dy) rather than setting it.
	 */
	public final void moveTo(int dx, int dy) {
		this.clampPosition(dx, dy);
	}

	public final void paintImage(Graphics graphics, int originX, int originY) {
		if (this.canAct((byte) 5)) {
			boolean unload = false;
			// A missing image is loaded just for this paint and released afterwards.
			if (this.background.image == null) {
				this.loadImage();
				unload = true;
			}
			Image image;
			if ((image = this.background.image) != null) {
				Painter.drawRegion(graphics, originX, originY, super.bounds.size.x, super.bounds.size.y, this.flags, image, this.offset.x, this.offset.y, super.bounds.size.x, super.bounds.size.y, false, Graphics.TOP | Graphics.LEFT);
			}
			if (unload) {
				this.releaseImage();
			}
		} else {
			super.paintImage(graphics, originX, originY);
		}
	}

	/**
	 * The lower clamp runs before the upper clamp. If the image is smaller than the bounds, the
	 * upper one wins and the offset becomes negative.
	 */
	private void clampPosition(int dx, int dy) {
		this.offset.x += dx;
		this.offset.y += dy;
		if (this.offset.x < 0) {
			this.offset.x = 0;
		}
		if (this.offset.x + super.bounds.size.x > this.imageSize.x) {
			this.offset.x = this.imageSize.x - super.bounds.size.x;
		}
		if (this.offset.y < 0) {
			this.offset.y = 0;
		}
		if (this.offset.y + super.bounds.size.y > this.imageSize.y) {
			this.offset.y = this.imageSize.y - super.bounds.size.y;
		}
	}

	public final void setAnchor(Point point) {
		point.x = this.imageSize.x;
		point.y = this.imageSize.y;
	}

	public final void setFrame(Rect rect) {
		rect.setBounds(this.offset.x, this.offset.y, super.bounds.size.x, super.bounds.size.y);
	}

	/**
	 * true acquires the current index and loads its image if absent. false releases it, and drops
	 * the image unless kept loaded.
	 */
	public final void setBlink(boolean on) {
		if (on) {
			if (this.background.index != 0) {
				ScreenManager.getInstance().acquire(new Integer(this.background.index));
				if (this.background.image == null) {
					this.loadImage();
					return;
				}
			}
		} else {
			ScreenManager.getInstance().release(new Integer(this.background.index));
			if (!this.keepImageLoaded) {
				this.releaseImage();
			}
		}
	}

	/**
	 * Centers the image in the view and steps by an eighth of the smaller side. For example,
	 * bounds 120x80 and image 400x300 give offset (140, 110) and stepSize min(15, 10) = 10. A null
	 * image leaves size and offset at zero and stepSize unchanged.
	 */
	private void initBounds(Image image) {
		this.imageSize = new Point();
		this.offset = new Point();
		if (image != null) {
			this.imageSize.x = image.getWidth();
			this.imageSize.y = image.getHeight();
			this.offset.x = this.imageSize.x / 2 - super.bounds.size.x / 2;
			this.offset.y = this.imageSize.y / 2 - super.bounds.size.y / 2;
			this.stepSize = Math.min(super.bounds.size.x / 8, super.bounds.size.y / 8);
		}
	}
}

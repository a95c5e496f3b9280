package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A two-row menu item with title and body. */
public final class DualFieldItem extends Dialog {

	// PUBLIC

	/** A caption for the menu item (first row) */
	public CaptionItem titleField;

	/** A caption for the menu item (second row) */
	public CaptionItem bodyField;

	public Image iconImage;
	
	/**
	 * These colours and the alignment are read only in the constructor, so changing them affects
	 * only items built afterwards.
	 */
	public static int textColor;
	public static int backgroundColor;
	public static int defaultBackdropColor;
	public static int defaultBackdropEndColor;
	public static byte defaultAlignment;

	// PRIVATE 

	private int iconX;
	private int iconY;

	static {
		textColor = 0xFF000000;
		backgroundColor = 0x00000000;
		defaultBackdropColor = 0xFF6B98D3;
		defaultBackdropEndColor = 0xFFFFFFFF;
		defaultAlignment = 2;
	}

	/** Constructor
	 *  @param title the title field text.
	 *  @param body the body field text.
	 *  @param iconType the icon type, also used to look up the icon image.
	 *  @param listener the listener passed to the base dialog.
	 */
	public DualFieldItem(String title, String body, byte iconType,
			DialogListener listener) {

		super(iconType, listener);

		titleField = new CaptionItem(this);
		titleField.caption = title;
		bodyField = new CaptionItem(this);
		bodyField.caption = body;

		// The backdrop colours are copied as plain ints, so later changes to the static fields
		// leave this item unchanged.
		super.backdropColor = defaultBackdropColor;
		super.backdropEndColor = defaultBackdropEndColor;

		// body styles
		bodyField.cursor.target.textColor = textColor;
		bodyField.cursor.target.backgroundColor = backgroundColor;
		bodyField.cursor.col = defaultAlignment;
		bodyField.contentAlignY = 0;

		// title styles
		titleField.cursor.target.textColor = textColor;
		titleField.cursor.target.backgroundColor = backgroundColor;
		titleField.cursor.col = 1;
		titleField.contentAlignY = 2;

		addChild(titleField);
		addChild(bodyField);
		// Alert and choice softkeys fire from the start.
		softkeys.leftSoftkey.pressed = softkeys.rightSoftkey.pressed = true;
	}

	public final void onLayout() {
		super.onLayout();

		iconImage = getIcon(iconType);

		// The title row leaves room for the icon plus 4 pixels; a 120-pixel item with a 16-pixel
		// icon gives a 100-pixel title. Without an icon (type 0, or no icon strip) it takes no room.
		int iconWidth = iconImage != null ? iconImage.getWidth() : 0;

		// Title settings
		titleField.bounds.size.x = bounds.size.x
		- (iconWidth + 4);
		titleField.maxLines = 1;
		titleField.autoSize = true;
		// The title must be laid out here, because its height is read just below to size the top
		// row.
		titleField.onLayout();

		int iconHeight = iconImage != null ? iconImage.getHeight() : 0;

		// The top row is as tall as the taller of title and icon, and both are centred in it, 3
		// pixels down. A 14-pixel title and a 20-pixel icon give title y 6 and icon y 3.
		int topItemHeight = Math.max(titleField.bounds.size.y,
				iconHeight);


		// title y, & icon y as well
		titleField.bounds.position.y = (topItemHeight / 2) - (titleField.bounds.size.y / 2) + 3;
		iconY = (topItemHeight / 2) - (iconHeight / 2) + 3;

		// Alignment 0 puts the icon 2 pixels from the left with the title after it; any other
		// value puts the icon 2 pixels from the right edge and the title at x 0.
		if (titleField.cursor.col == 0) {
			iconX = 2;
			titleField.bounds.position.x
			= iconWidth + 2;
		} else {
			iconX = bounds.size.x - iconWidth - 2;
			titleField.bounds.position.x = 0;
		}

		// Body settings
		bodyField.bounds.position.y = topItemHeight + 3 + 1;
		bodyField.bounds.position.x = 4;
		bodyField.bounds.size.x = bounds.size.x - 8;
		bodyField.bounds.size.y =
			bounds.size.y - bodyField.bounds.position.y;

		// The body starts 4 pixels below the top row, is inset 4 pixels on each side and takes the
		// rest of the height; a 20-pixel top row puts it at y 24. Wrapping and scrolling must be
		// set before its layout runs.
		bodyField.wrapText = true;
		bodyField.verticalScroll = true;
		bodyField.onLayout();
		
		mode = bodyField.cursor.col == 1 ? (byte) 1 : (byte) 0;
		// The body is always marked focused; when it is not shown it gets a select press straight
		// away.
		bodyField.focused = true;
		if (!bodyField.isShown()) {
			bodyField.pressSelect();
		}
	}

	public final void onRemove() {
		super.onRemove();
		// Painting skips the icon while this is null, and the next layout looks it up again.
		iconImage = null;
	}

	public final UiNode getFocused() {
		return bodyField;
	}

	/**
	 * The body sees each key first, so the base dialog gets only keys the body did not consume.
	 */
	public final boolean handleKey(byte type, byte key) {
		boolean consumed = false;
		consumed = bodyField.handleKey(type, key);
		if (!consumed) {
			consumed = super.handleKey(type, key);
		}
		return consumed;
	}

	public final void paintForeground(Graphics g, int w, int h) {
		super.paintForeground(g, w, h);
		if (iconImage != null) {
			g.drawImage(iconImage, iconX, iconY, Graphics.LEFT|Graphics.TOP);
		}
	}
}

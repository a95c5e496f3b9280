package unnamed;

/** Caption shown along the bottom edge of its page, aligned by {@link #alignment}. */
public final class HintPopup extends CaptionItem {
	public static int borderColor = -11053225;
	public static int textColor = -2302756;
	public static int defaultBackdropColor = 0;
	public static int defaultBackdropEndColor = 0;
	public String text;
	public byte labelId;
	public byte alignment;
	private UiNode owner;

	public HintPopup(Navigator navigator, UiNode item) {
		super(navigator);
		this.owner = item;
		this.focusable = false;
		this.borderWidth = 1;
		this.autoWidth = true;
		this.autoSize = true;
		this.backdropColor = defaultBackdropColor;
		this.backdropEndColor = defaultBackdropEndColor;
		// The caption style's border is the outline of its glyphs, so the text reads on any page.
		this.cursor.target.outlineColor = borderColor;
		this.cursor.target.textColor = textColor;
		}

	public final void attach(Navigator navigator) {
		// Lays out again so the position follows the new parent.
		this.parent = navigator;
		this.onLayout();
		}

	public final void onLayout() {
		this.cursor.target.fontId = FontManager.getInstance().boldFont.fontId;
		this.cursor.target.fontStyle = FontManager.getInstance().boldFont.fontStyle;
		// Alignment 2 gives text alignment 0; every other value gives 1.
		this.cursor.col = this.alignment == 2 ? (byte)0 : (byte)1;
		// An explicit text wins over the label for labelId.
		this.caption = this.text != null ? this.text : Dialog.getButtonLabel(this.labelId);
		super.onLayout();
		// Uses bounds.size, so it runs after super.onLayout.
		this.positionHint();
		}

	public final boolean isReadyToShow() {
		boolean ready = false;
		if (this.owner != null) {
			// The owner decides first. If it declines, the global command state decides.
			ready = this.owner.handleCommand(this);
			}
		if (!ready) {
			ready = ScreenManager.getInstance().isCommandEnabled(this.labelId);
			}
		return ready;
		}

	/** Places the hint at the bottom of its parent: left, centered (2) or right (3). */
	private void positionHint() {
		if (this.parent != null) {
			// Example: parent 240 wide, hint 100 wide. Centered x is 120 - 50 = 70, right x is
			// 140. Other alignment values keep x 0.
			this.bounds.position.y = this.parent.bounds.size.y - this.bounds.size.y;
			this.bounds.position.x = 0;
			if (this.alignment == 2) {
				this.bounds.position.x = this.parent.bounds.size.x/2 - this.bounds.size.x/2;
			}
			else if (this.alignment == 3) {
				this.bounds.position.x = this.parent.bounds.size.x - this.bounds.size.x;
			}
		}
	}
}

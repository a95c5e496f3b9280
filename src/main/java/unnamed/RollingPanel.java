package unnamed;

public class RollingPanel extends Dialog {
	public SpinnerWidget scroller;

	/**
	 * Progress values at or below this bound are ignored.
	 */
	private int minValue;
	public CaptionItem titleBar = new CaptionItem(this);
	public AnimatedTextBar valueBar = new AnimatedTextBar(this);

	public RollingPanel(RollListener rollListener) {
		super((byte) 0, rollListener);
		scroller = new SpinnerWidget(20);
		// Reads the title alignment before it is overwritten with 2 below, so this order matters.
		int align = this.titleBar.cursor.col == 1 ? (int) 1 : 0;
		valueBar.inverted = (byte) align;
		this.titleBar.cursor.target.outlineColor = 0;
		this.titleBar.cursor.col = 2;
		this.titleBar.cursor.target.shadowColor = -16777216;
		this.titleBar.viewY = 0;
		this.valueBar.fillColor = bodyColor;
		// The unfilled track is the panel colour, so its text (in fillColor) and the text over the
		// filled part (in the track colour) both stand out.
		this.valueBar.backdropColor = highlightColor;
	}

	public final void setPlaying(boolean z) {
		if (z) {
			this.layout.pressSoftkeys();
		} else {
			this.layout.releaseSoftkeys();
		}
	}

	public void setTitle(String string) {
		if (titleBar.caption == null || !titleBar.caption.equals(string)) {
			titleBar.caption = string;
			titleBar.onLayout();
			titleBar.show(true);
		}
	}

	/**
	 * Ignores a repeated value. Reaching exactly 100 adds a 250 delay after the repaint.
	 */
	public void setProgress(int value) {

		if (this.valueBar.maxValue == value || value <= minValue) {
			return;
		}
		this.valueBar.stopTimer();
		this.valueBar.maxValue = value;
		this.valueBar.repaint(true);
		if (this.valueBar.maxValue == 100) {
			AlphaRenderer.sleep(250);
		}
	}

	/**
	 * Raising the floor above the bar's current value lifts the bar to the floor and restarts its
	 * timer.
	 */
	public void setMinValue(int minValue) {
		this.minValue = minValue;
		if (this.valueBar.maxValue < this.minValue) {
			this.valueBar.maxValue = this.minValue;
			this.valueBar.startTimer();
		}
	}

	public final void attach() {
		super.attach();
		this.layoutScroller();
	}

	public final void dismiss() {
		if (this.scroller != null) {
			this.scroller.stop();
		}
		// A bar still counting up would go on painting where the panel was.
		this.valueBar.stopTimer();
		super.dismiss();
	}

	private void layoutScroller() {
		if (this.scroller != null) {
			int scrollerMargin = 3;
			if (this.layoutDirection != 0) {
				// In right-to-left layout the offset is 3 + width - (3 + scroller size). Width 100
				// and size 20 give 80, which puts the scroller flush with the right edge.
				scrollerMargin += this.bounds.size.x - (scrollerMargin + this.scroller.size);
			}
			this.scroller.start(scrollerMargin + this.bounds.position.x, 2 + this.bounds.position.y);
		}
	}

	public static int highlightColor = -9725741;
	public static int noneIndex = -1;
	public static int bodyColor = -3342388;
	public static int barColor = -3342388;
}

package unnamed;

public class RollingPanel extends Dialog {
	public SpinnerWidget spinner;

	/**
	 * Progress values at or below this bound are ignored.
	 */
	private int minValue;
	public CaptionItem titleBar = new CaptionItem(this);
	public AnimatedTextBar valueBar = new AnimatedTextBar(this);

	public RollingPanel(DialogListener listener) {
		super((byte) 0, listener);
		spinner = new SpinnerWidget(20);
		// Reads the title alignment before it is overwritten with 2 below, so this order matters.
		int align = this.titleBar.cursor.col == 1 ? 1 : 0;
		valueBar.inverted = (byte) align;
		this.titleBar.cursor.target.outlineColor = 0;
		this.titleBar.cursor.col = 2;
		this.titleBar.cursor.target.textColor = -16777216;
		this.titleBar.viewY = 0;
		this.valueBar.fillColor = bodyColor;
		// The unfilled track is the panel colour, so its text (in fillColor) and the text over the
		// filled part (in the track colour) both stand out.
		this.valueBar.backdropColor = highlightColor;
	}

	public final void setCancelable(boolean cancelable) {
		if (cancelable) {
			this.softkeys.pressSoftkeys();
		} else {
			this.softkeys.releaseSoftkeys();
		}
	}

	public void setTitle(String title) {
		if (titleBar.caption == null || !titleBar.caption.equals(title)) {
			titleBar.caption = title;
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
		this.layoutSpinner();
	}

	public final void dismiss() {
		if (this.spinner != null) {
			this.spinner.stop();
		}
		// A bar still counting up would go on painting where the panel was.
		this.valueBar.stopTimer();
		super.dismiss();
	}

	private void layoutSpinner() {
		if (this.spinner != null) {
			int spinnerMargin = 3;
			if (this.layoutDirection != 0) {
				// In right-to-left layout the offset is 3 + width - (3 + spinner size). Width 100
				// and size 20 give 80, which puts the spinner flush with the right edge.
				spinnerMargin += this.bounds.size.x - (spinnerMargin + this.spinner.size);
			}
			this.spinner.start(spinnerMargin + this.bounds.position.x, 2 + this.bounds.position.y);
		}
	}

	public static int highlightColor = -9725741;
	public static int gradientColor = -1;
	public static int bodyColor = -3342388;
	public static int barColor = -3342388;
}

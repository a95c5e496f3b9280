package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A horizontal scroller. */
public final class Ticker extends LinkNode implements TickHandler {

	// PUBLIC

	/** 
	 * Auto running mode, the ticker is continuously scrolled
	 */
	private final static byte MODE_AUTO = 0;

	/** 
	 * Scroll only while this item is focused
	 */
	private final static byte MODE_ONLY_THIS = 1;

	/** Scroll step for the next frame. */
	private int step;

	/** Scroll direction: 1 moves left, 2 moves right. */
	public byte direction;

	/**
	 * When set, layout picks direction 1, or 2 for text direction 1. Otherwise direction keeps its
	 * value, and any value but 1 or 2 gives a step of 0.
	 */
	public boolean scrollable;

	/** Running mode. */
	public byte mode = MODE_AUTO;

	/** Speed: 0, 1 or 2 for a frame period of 50, 25 or 10 ms. */
	public byte speed = 1;

	// PRIVATE

	private static final int START_DELAY_VALUE = 1500;
	/**
	 * The length in ms of each of the two pauses in the focused-only cycle.
	 */
	private static final int BACK_DELAY_VALUE = 1500;

	/**
	 * Zero means no pause is being timed; the first pause check starts the clock.
	 */
	private long phaseStartTime;

	/** Timer task control. */
	private ItemBase task;

	/** The position to start the scrolling from. */
	private int startOffset;

	/** x position to draw at. */
	private int offsetX;

	/** Text width when single line. */
	private int textWidth;

	private Rect area;

	/** Repaint scroller. */
	private RenderListener scheduler = ScreenManager.getInstance().timer;

	private TiledImage tiledText;

	/**
	 * 0 scrolls, 1 pauses before jumping back to the start offset, 2 pauses before scrolling
	 * again. It is used only in focused-only mode.
	 */
	private int phase;

	private boolean needsScroll;

	private Timer timer;

	private Image backgroundImage;
	private UiNode[] backgroundItems;

	/** Default constructor.
	 * @param parent the object that this item belongs to.
	 */
	public Ticker(UiNode parent) {
		super(parent);
	}


	public final short getType() {
		return 8;
	}

	public final boolean acceptsKey() {
		return false;
	}

	public final void onLayout() {
		// Cached images and the paint area are dropped first because the size may change.
		resetState();
		autoSize = true;
		cursor.col = 0;
		super.onLayout();
		// String lengths evaluation
		textWidth = 0;
		// alignment and position
		WrapResult evalSize = new WrapResult();
		if (textChars != null) {
			renderer.wrapText(textChars, cursor.target, 0, textChars.length, -1, wrapText, false, evalSize);
		}
		textWidth = evalSize.width + padding * 2;

		if (scrollable) {
			direction = 1;
			if (cursor.row == 1) {
				direction = 2;
			}
		}

		// Each frame moves the text one pixel: right for direction 2, left for direction 1.
		step = (direction == 2) ? 1 :
			(direction == 1) ? -1 : 0;

		int width = buildBounds().size.x;
		needsScroll = textWidth > width;
		// Direction 1 starts at the left edge; otherwise the text ends at the right edge. Width
		// 100 and text 140 give -40.
		startOffset = (direction == 1) ? 0 : (width - textWidth);
		// initial position of offsetX
		offsetX = startOffset;

		phase = 0;
		phaseStartTime = 0;
	}

	public final void onRemove() {
		super.onRemove();
		stopScrolling();
	}

	public final void tick() {
		super.tick();
		if ((mode == MODE_AUTO)
				|| ((mode == MODE_ONLY_THIS) && focused)) {
			tryStartScroll();
		}
	}

	public final void onRelease() {
		stopScrolling();
	}

	/**
	 * In auto mode the text scrolls only while unfocused. In focused-only mode, focus starts a
	 * delayed scroll, and losing it stops scrolling and snaps the text back.
	 */
	public final boolean onFocusChange() {
		boolean redraw = super.onFocusChange();

		if (mode == MODE_AUTO) {
			if (focused) {
				stopScrolling();
			} else {
				tryStartScroll();
			}
		} else if (mode == MODE_ONLY_THIS) {
			if (needsScroll) {
				if (focused) {
					startDelay();
				} else {
					stopScrolling();
					offsetX = startOffset;
					redraw = true;
				}
			}
		}
		return redraw;
	}

	public final void setFocused(boolean focus) {
		super.onVisibility(focus);
		// The base call leaves focused as it is, so onFocusChange runs only when focus changes it.
		if (focused != focus) {
			focused = focus;
			onFocusChange();
		}
	}

	//******************************************************************************
	
	public final void paintForeground(Graphics g, int width, int height) {
		if (tiledText != null) {
			tiledText.paint(g, offsetX, 0);
		} else if (textChars != null) {
			renderer.drawText(g,
					textChars, 0, textChars.length,
					offsetX, 0, textWidth, cursor.target, cursor.row);
		}
	}

	/**
	 * Returns true while the pause lasts. Once more than 1500 ms have passed it clears the clock,
	 * so the next pause starts fresh.
	 */
	private boolean isPauseActive() {
		boolean pause = true;
		if (phaseStartTime == 0) {
			phaseStartTime = System.currentTimeMillis();
		} else {
			if (System.currentTimeMillis() - phaseStartTime > BACK_DELAY_VALUE) {
				phaseStartTime = 0;
				pause = false;
			}
		}
		return pause;
	}

	private synchronized void tryStartScroll() {
		// Start the scrolling timer unless already running. canReach is false on a shown page that
		// no input-capturing item covers, and for a ticker inside the top item: then it scrolls.
		if (task == null) {
			Navigator navigator = findPage();
			if (navigator == null || !navigator.canReach(this)) {
				resetState();
				// Nothing is scheduled when there is no text image, so a later call tries again.
				boolean textCreated = createTextImage();
				if (textCreated) {
					computeArea();
					createBackground();
					phaseStartTime = 0;
					phase = 0;
					// A non-null task marks scrolling as running and prevents a second schedule.
					task = scheduler.schedule(this, getPeriod());
				}
			}
		}
	}

	private synchronized void stopScrolling() {
		cancelTimer();

		if (task != null) {
			scheduler.cancel(task);
			task = null;
		}
		resetState();
	}

	/**
	 * Speed values other than 0, 1 or 2 give a period of 0.
	 */
	private long getPeriod() {
		long period = 0;
		if (speed == 0) {
			period = 50;
		} else if (speed == 1) {
			period = 25;
		} else if (speed == 2) {
			period = 10;
		}
		return period;
	}

	/** Advances the scroll position by one frame and redraws. */
	public final boolean handleTick(int ticks) {

		// Under a layer (menu, dialog) or an item on the page's stack (hint, open list) the text
		// stays where it was last drawn, so a repaint of part of the row matches the rest.
		Navigator page = findPage();
		if (ScreenManager.getInstance().topLayer() != null || (page != null && page.topItem() != null)) {
			return true;
		}
		if (mode == MODE_AUTO) {
			if (!focused) {
				// In auto mode the text wraps once it has fully left one side. Width 100, text
				// 140, direction 1: below -140 it jumps to 100.
				if (direction == 2 && offsetX > bounds.size.x) {
					offsetX = -textWidth;
				} else if (direction == 1 && offsetX + textWidth < 0) {
					offsetX = bounds.size.x;
				} else {
					offsetX += step;
				}
				drawFrame();
			}
		} else if (mode == MODE_ONLY_THIS && focused) {
			if (phase == 0) {
				// Phase 0 ends once the far end of the text has come inside the visible width.
				if (((direction == 2) && (offsetX > 0))
						|| ((direction == 1) && (offsetX + textWidth < buildBounds().size.x))) {
					// go to the next phase
					phase = 1;
				} else {
					offsetX += step;
				}

			} else if (phase == 1) {
				// wait before jumping back
				if (!isPauseActive()) {
					offsetX = startOffset;
					phase = 2;
				}

			} else if (phase == 2) {
				// wait again, then scroll again
				if (!isPauseActive()) {
					phase = 0;
				}
			}
			drawFrame();
		}

		return true;
	}
	
	private void drawFrame() {
		if (area != null) {
			// Paints straight into the canvas for this ticker's area and flushes only that area.
			Graphics g = null;
			boolean bg = false;
			try {
				g = ScreenManager.getInstance().canvas.beginClipRect(area);
				if (backgroundImage != null) {
					g.drawImage(this.backgroundImage, area.position.x, area.position.y, Graphics.LEFT|Graphics.TOP);
				} else if (backgroundItems != null) {
					for (int i = 0; i < backgroundItems.length; i++) {
						backgroundItems[i].paint(g, backgroundItems[i].getX(), backgroundItems[i].getY(),
								backgroundItems[i].bounds.size.x, backgroundItems[i].bounds.size.y, false);
					}
					bg = false;
				} else {
					// Only when neither snapshot exists does the ticker paint its own background
					// under the text.
					bg = true;
				}
			} catch(NullPointerException e) {
			} catch(final Throwable t) {
				t.printStackTrace();
			} finally {
				// Painting the text, ending the paint and flushing run in finally, so they also
				// run when background painting throws.
				int absX = getX();
				int absY = getY();
				if (tiledText != null) {
					if (bg) {
						this.paint(g, absX, absY, bounds.size.x, bounds.size.y, false);
					}
					tiledText.paint(g, area.position.x + offsetX, area.position.y);
				} else {
					this.paint(g, absX, absY, bounds.size.x, bounds.size.y, true);
				}

				ScreenManager.getInstance().canvas.endDraw();
				ScreenManager.getInstance().canvas.flushGraphics(area.position.x, area.position.y, area.size.x, area.size.y);
			}
		}
	}

	private void createBackground() {
		backgroundImage = null;
		backgroundItems = null;
		// If the image snapshot runs out of memory, a list of nodes is used instead. If that fails
		// too, both stay null and the ticker paints its own background.
		if (!this.hasBackdrop()) {
			try {
				backgroundImage = this.captureImage(true, true, true);
			} catch (OutOfMemoryError oome) {
				System.out.println("Ticker: No memory space to create BG Ticker image");
				try {
					backgroundItems = getAncestors(true);
				} catch (OutOfMemoryError oome2) {
				}
			}
		}
	}

	private boolean createTextImage() {
		boolean created = false;
		tiledText = null;
		try {
			Image textImg = null;
			int textHeight = renderer.getLineHeight(cursor.target);

			// Skips text with a zero width or height, and an empty area.
			if ((textHeight * textWidth > 0) && !buildBounds().isEmpty()) {
				created = true;
				textImg = Image.createImage(textWidth, textHeight);
				// fill with a key colour that differs from the text colour
				Graphics dispGraphics = textImg.getGraphics();
				// The key colour is green, or blue when the text itself is green, so text pixels
				// never match the key.
				dispGraphics.setColor(cursor.target.textColor != 0xFF00FF00 ?
						0xFF00FF00 : 0xFF0000FF);
				dispGraphics.fillRect(0, 0, textImg.getWidth(), textImg.getHeight());

				if (textChars != null) {
					renderer.drawText(dispGraphics, textChars, 0, textChars.length, 0, 0, textWidth,
							cursor.target, cursor.row);
				}

				// the top-left pixel holds the key colour
				int[] pixbuf = new int[1];
				// Reading the pixel back makes the key equal exactly what the image stored.
				textImg.getRGB(pixbuf, 0, 1, 0, 0, 1, 1);
				// Key pixels become 0, which is fully transparent. When 255 - fadeLevel is between 0
				// and 254, every other pixel gets it as alpha.
				tiledText = TiledImage.createTilesFromColor(pixbuf[0], textImg, 0, 255 - fadeLevel);
			}
		} catch(OutOfMemoryError oome) {
			System.out.println("Ticker: No memory space to create Text Ticker image");
		}
		return created;
	}

	private void computeArea() {
		area = buildBounds();
		area.position.x += getX();
		area.position.y += getY();
	}

	private void resetState() {
		tiledText = null;
		backgroundImage = null;
		backgroundItems = null;
		area = null;
	}

	/**
	 * Starts a timer with a START_DELAY_VALUE ms delay
	 */
	private synchronized void startDelay() {
		// cancels any running timer
		cancelTimer();
		// This runs on the Timer's own thread and ends that timer (and its thread) when done.
		TimerTask delay = new TimerTask() {
			public void run() {
				if (focused) {
					tryStartScroll();
				}
				cancelTimer();
			}
		};
		timer = new Timer();
		// Each delay gets a new Timer; cancelling any earlier timer first keeps at most one
		// pending.
		timer.schedule(delay, START_DELAY_VALUE);
	}

	/**
	 * cancels the timer
	 */
	private synchronized void cancelTimer() {
		// cancel any running timer
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}

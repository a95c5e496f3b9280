/*
 * Full-screen game canvas that turns MIDP key, pointer and visibility callbacks into MoveRecords
 * on eventQueue. flushEvents drains that queue, and dispatchEvent routes each record to the
 * ScreenManager by its source. Drawing goes through beginDraw or beginClip and then endDraw, which
 * hold renderLock and translate and clip the shared offscreen Graphics to the viewport.
 * flushGraphics pushes only the viewport and does nothing while drawing is suspended. The first
 * paint registers keys and tells the manager the view is ready; when the width stops matching the
 * page area, an overlay canvas painted from a buffer is shown instead.
 */
package unnamed;

import com.velteto.client.Client;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas
{
	private Graphics graphics;
	/**
	 * Not set in this class. While it is null, dispatchEvent drops records and no visibility
	 * records are queued.
	 */
	public ScreenManager screenManager;
	/**
	 * Maps a platform key code (Integer) to an action code (Integer) and is filled through mapKey.
	 */
	public Hashtable keyMap;
	private Hashtable keyNames;
	private MonitorLock renderLock;
	private AppController app;
	/**
	 * One-entry cache of the last lookup in mapKeyCode; an action of 0 counts as nothing cached.
	 */
	private byte cachedKeyAction;
	private int cachedKey;
	/**
	 * Cleared by suspendDraw. Both flushGraphics overloads do nothing while it is false, so
	 * several changes go out in one later flush.
	 */
	private boolean drawEnabled;
	/**
	 * Part of the canvas used for drawing, in canvas pixels. Drawing and pointer coordinates are
	 * relative to its top-left corner.
	 */
	public Rect viewport;
	private Rect clipRect;
	private boolean initialized;
	private MoveQueue eventQueue;
	/**
	 * Non-null while the width differs from the page area and this canvas is replaced on screen.
	 */
	private Canvas overlay;
	private Navigator overlayBuffer;
	/** Set by a flush until the next paint; some platforms paint from a flush, later or at once. */
	private boolean flushing;

	public GameView(AppController app)
	{
		// Passing false keeps keyPressed and the other key callbacks receiving game keys.
		super(false);
		this.setFullScreenMode(true);
		this.app = app;
		this.keyMap = new Hashtable(22);
		this.keyNames = new Hashtable(22);
		this.renderLock = new MonitorLock();
		this.drawEnabled = true;
		this.clipRect = new Rect();
		this.eventQueue = new MoveQueue(this);
		// The offscreen graphics and viewport exist from here on, so drawing may start before the
		// first paint.
		this.graphics = super.getGraphics();
		this.viewport = new Rect(0, 0, this.getWidth(), this.getHeight());
	}

	public final void suspendDraw()
	{
		this.drawEnabled = false;
	}

	public final void resumeDraw(boolean forceRepaint)
	{
		this.drawEnabled = true;
		if (forceRepaint)
		{
			this.flushGraphics();
		}
	}

	public final void showNotify()
	{
		super.showNotify();
		// While the overlay is in use, becoming visible puts the overlay back on screen instead of
		// queuing a shown record.
		if (this.overlay != null)
		{
			ScreenManager.getInstance().setCurrent(this.overlay);
		}

		else if (this.screenManager != null && this.initialized)
		{
			// Visibility records use source 3, with type 1 for shown and type 2 for hidden, and
			// are queued only after initialize.
			this.eventQueue.push(new MoveRecord((byte) 3, (byte) 1, false, 0, 0));
		}
	}

	public final void hideNotify()
	{
		super.hideNotify();
		if (this.screenManager != null && this.initialized)
		{
			this.eventQueue.push(new MoveRecord((byte) 3, (byte) 2, false, 0, 0));
		}
	}

	public final void sizeChanged(int w, int h)
	{
		boolean repaint = false;
		super.sizeChanged(w, h);

		Displayable disp = Client.getCurrentDisplay();
		// The screen is switched only while this app shows the canvas, the overlay or nothing, so
		// any other screen of the app stays current.
		repaint = (disp == null || disp == ScreenManager.getInstance().canvas || disp == this.overlay);

		Point size = null;
		if (ScreenManager.getInstance().pageArea != null)
		{
			size = ScreenManager.getInstance().pageArea.size;
		}

		if (size == null)
		{
			return;
		}

		// Width no longer matches the layout: show an overlay canvas painted from a buffer
		if (size.x != w)
		{
			if (this.overlay == null)
			{
				if (this.overlayBuffer == null)
				{
					// The buffer is made once and kept while the overlay exists. For example, a
					// page area 240 wide and a new width of 320 give an overlay painted from a
					// buffer made for 320 by h.
					this.overlayBuffer = ScreenManager.createOverlayBuffer(w, h);
				}
				// Final copies for the anonymous canvas, which always paints the buffer at the
				// size in effect when the overlay was made.
				final int width = w;
				final int height = h;
				this.overlay = new Canvas()
				{
					public final void paint(Graphics g)
					{
						if (GameView.getOverlayBuffer(GameView.this) != null)
						{
							GameView.getOverlayBuffer(GameView.this).paint(g, 0, 0, width, height,
								true);
						}
					}

					public final void sizeChanged(int w, int h)
					{
						super.sizeChanged(w, h);
						// Later size changes are forwarded to the game canvas, which lets a
						// restored width switch back.
						ScreenManager.getInstance().canvas.sizeChanged(w, h);
					}
				};
				this.overlay.setFullScreenMode(true);
				if (repaint)
				{
					ScreenManager.getInstance().setCurrent(this.overlay);
				}
			}
		}
		else if (this.overlay != null)
		{
			// The width matches again: return to this canvas, flush its buffer, and release the
			// overlay.
			if (repaint)
			{
				ScreenManager.getInstance().setCurrent(this);
				this.flushGraphics();
			}
			if (this.overlayBuffer != null)
			{
				// Drops the buffer's background image so its memory can be reclaimed.
				this.overlayBuffer.background = null;
				this.overlayBuffer = null;
			}
			this.overlay = null;
		}
	}

	public final void flushGraphics()
	{
		if (this.drawEnabled)
		{
			this.flushing = true;
			// Only the viewport part of the offscreen buffer reaches the screen.
			super.flushGraphics(this.viewport.position.x, this.viewport.position.y,
				this.viewport.size.x, this.viewport.size.y);
		}
	}

	public final void flushGraphics(int x, int y, int width, int height)
	{
		if (this.drawEnabled)
		{
			this.flushing = true;
			// x and y are relative to the viewport; width and height are passed on unchanged.
			super.flushGraphics(this.viewport.position.x + x, this.viewport.position.y + y, width,
				height);
		}
	}

	public final boolean isViewport(Rect rect)
	{
		return this.viewport.isSameAs(rect);
	}

	public final int getViewWidth()
	{
		return this.viewport.size.x;
	}

	public final int getViewHeight()
	{
		return this.viewport.size.y;
	}

	public final String getKeyName(byte keyCode)
	{
		return (String) this.keyNames.get(new Byte(keyCode));
	}

	public static boolean isDirectionKey(byte keyCode)
	{
		boolean result;
		switch (keyCode)
		{
			case 1:
			case 2:
			case 3:
			case 4:
				result = true;
				break;
			default:
				result = false;
		}
		return result;
	}

	public static byte getOpposite(byte key)
	{
		// Swaps Up with Down and Left with Right (codes 1 to 4); any other code gives 0.
		int result = 0;
		switch (key)
		{
			case 1:
				result = 2;
				break;
			case 2:
				result = 1;
				break;
			case 3:
				result = 4;
				break;
			case 4:
				result = 3;
		}
		return (byte) result;
	}

	private void fillRect(int x, int y, int width, int height, int color)
	{
		Graphics gfx = this.beginDraw();
		int prev = gfx.getColor();
		gfx.setColor(color);
		gfx.fillRect(x, y, width, height);
		gfx.setColor(prev);
		this.endDraw();
	}

	public final void redrawFull()
	{
		// Widens the viewport to the whole canvas so the clear and the flush also cover pixels
		// outside it, then restores the saved bounds.
		Rect prev = new Rect(this.viewport);
		this.viewport.setBounds(0, 0, this.getWidth(), this.getHeight());
		this.clearView();
		this.flushGraphics();
		this.viewport.copyFrom(prev);
	}

	public final void clearView()
	{
		// -1 is 0xFFFFFFFF, and setColor uses only the low 24 bits, so this fills with white.
		this.fillRect(0, 0, this.getViewWidth(), this.getViewHeight(), -1);
	}

	private Graphics beginDraw()
	{
		try
		{
			// Waits for renderLock, then moves (0, 0) to the viewport corner and clips to the
			// viewport size. If the wait is interrupted, null is returned and the Graphics is left
			// untouched.
			this.renderLock.lock();
			this.graphics.translate(this.viewport.position.x, this.viewport.position.y);
			this.graphics.setClip(0, 0, this.viewport.size.x, this.viewport.size.y);
			return this.graphics;
		}
		catch (InterruptedException e)
		{
			return null;
		}
	}

	public final Graphics beginClip(int x, int y, int width, int height)
	{
		Graphics gfx = this.beginDraw();
		if (gfx != null)
		{
			// The clip is the requested rectangle intersected with the viewport size, both in
			// viewport coordinates.
			this.clipRect.setBounds(0, 0, 0, 0);
			Rect.intersectInto(x, y, width, height, 0, 0, this.viewport.size.x,
				this.viewport.size.y, this.clipRect);
			gfx.setClip(this.clipRect.position.x, this.clipRect.position.y, this.clipRect.size.x,
				this.clipRect.size.y);
		}

		return gfx;
	}

	public final Graphics beginClipRect(Rect rect)
	{
		return this.beginClip(rect.position.x, rect.position.y, rect.size.x, rect.size.y);
	}

	public final void endDraw()
	{
		// Removes whatever translation is set, not only the viewport offset, and opens the clip to
		// the whole canvas before unlocking. Each beginDraw or beginClip that returned a Graphics
		// must be followed by this call.
		this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
		this.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		this.renderLock.unlock();
	}

	public final void paint(Graphics gfx)
	{
		super.paint(gfx);
		// The real size is first known here, so initialize runs once on the first paint. Later
		// paints ask the manager to redraw.
		if (!this.initialized)
		{
			this.clearView();
			this.initialize();
		}
		else if (this.flushing)
		{
			// A paint caused by our own flush already shows the buffer; only other paints redraw.
			this.flushing = false;
		}
		else
		{
			ScreenManager.getInstance().redraw();
		}
	}

	public final void flushEvents()
	{
		// Wait loops such as the blocking dialogs call this. It drains the queued input records
		// and then runs pending timer tasks, on the calling thread.
		this.eventQueue.flush();
		ScreenManager.getInstance().timer.runPending();
	}

	public final void dispatchEvent(final MoveRecord event)
	{
		if (this.screenManager != null)
		{
			// Source 1 is a pointer, 2 a key, and 3 a visibility change.
			switch (event.source)
			{
				case 1:
					this.screenManager.onPointerEvent(event.type, event.x, event.y);
					break;
				case 2:
					// Key records carry the mapped key code in the field read here as x.
					this.screenManager.onKeyEvent(event.type, (byte) (event.x));
					break;
				case 3:
					// Visibility handling runs on a new thread, so dispatchEvent returns without
					// waiting for onResume. A hidden record (type 2) does nothing here.
					Thread handler = new Thread(new Runnable()
					{
						public final void run()
						{
							// Shown again (type 1): the app resumes and repaints.
							if (event.type == 1)
							{
								app.onResume();
							}
						}
					});
					handler.start();
					break;
			}
		}
	}

	public final void keyPressed(int key)
	{
		byte mapped = this.mapKeyCode(key);
		// With the right softkey disabled, Soft Right (7) is reported as Back (20), which
		// Dialog.test keeps away from handleKey.
		if (!ScreenManager.getInstance().isRightSoftkeyEnabled())
		{
			if (mapped == 7)
			{
				mapped = 20;
			}
		}
		// A press is type 0, a repeat is type 1 with the repeat flag set, and a release is type 2.
		this.eventQueue.push(new MoveRecord((byte) 2, (byte) 0, false, mapped, 0));
	}

	public final void keyRepeated(int key)
	{
		this.eventQueue.push(new MoveRecord((byte) 2, (byte) 1, true, this.mapSoftRight(key), 0));
	}

	public final void keyReleased(int key)
	{
		this.eventQueue.push(new MoveRecord((byte) 2, (byte) 2, false, this.mapSoftRight(key), 0));
	}

	/** Repeat and release get the same Soft Right to Back mapping as the press. */
	private byte mapSoftRight(int key)
	{
		byte mapped = this.mapKeyCode(key);
		if (mapped == 7 && !ScreenManager.getInstance().isRightSoftkeyEnabled())
		{
			mapped = 20;
		}
		return mapped;
	}

	public final void pointerPressed(int x, int y)
	{
		// Pointer positions become viewport-relative: with the viewport at (0, 20), a tap at (50,
		// 30) is queued as (50, 10).
		this.eventQueue.push(new MoveRecord((byte) 1, (byte) 0, false, x - this.viewport.position.x,
			y - this.viewport.position.y));
	}

	public final void pointerDragged(int x, int y)
	{
		this.eventQueue.push(new MoveRecord((byte) 1, (byte) 1, true, x - this.viewport.position.x,
			y - this.viewport.position.y));
	}

	public final void pointerReleased(int x, int y)
	{
		this.eventQueue.push(new MoveRecord((byte) 1, (byte) 2, false, x - this.viewport.position.x,
			y - this.viewport.position.y));
	}

	private void initialize()
	{
		// Key codes and names are registered before initialized lets visibility records through.
		// onViewReady comes last, once the viewport covers the canvas size known at the first
		// paint.
		NetworkSetup.reset();
		ClientConfig.registerKeyCodes(this);
		this.initKeyNames();
		this.resetViewport();
		this.initialized = true;
		if (this.screenManager != null)
		{
			this.screenManager.onViewReady();
		}
	}

	private void initKeyNames()
	{
		this.keyNames.put(new Byte((byte) 0), "");
		this.keyNames.put(new Byte((byte) 1), "Up");
		this.keyNames.put(new Byte((byte) 2), "Down");
		this.keyNames.put(new Byte((byte) 3), "Left");
		this.keyNames.put(new Byte((byte) 4), "Right");
		this.keyNames.put(new Byte((byte) 5), "Center");
		this.keyNames.put(new Byte((byte) 6), "Soft Left");
		this.keyNames.put(new Byte((byte) 7), "Soft Right");
		this.keyNames.put(new Byte((byte) 8), "0");
		this.keyNames.put(new Byte((byte) 9), "1");
		this.keyNames.put(new Byte((byte) 10), "2");
		this.keyNames.put(new Byte((byte) 11), "3");
		this.keyNames.put(new Byte((byte) 12), "4");
		this.keyNames.put(new Byte((byte) 13), "5");
		this.keyNames.put(new Byte((byte) 14), "6");
		this.keyNames.put(new Byte((byte) 15), "7");
		this.keyNames.put(new Byte((byte) 16), "8");
		this.keyNames.put(new Byte((byte) 17), "9");
		this.keyNames.put(new Byte((byte) 18), "*");
		this.keyNames.put(new Byte((byte) 19), "#");
		this.keyNames.put(new Byte((byte) 20), "Back");
		this.keyNames.put(new Byte((byte) 21), "Delete");
	}

	private byte mapKeyCode(int key)
	{
		byte result = 0;
		// The cache is used only when it holds a nonzero action, so an unmapped key (result 0) is
		// looked up again each time.
		if (key == this.cachedKey && this.cachedKeyAction != 0)
		{
			result = this.cachedKeyAction;
		}
		else
		{
			Integer mapped = (Integer) this.keyMap.get(new Integer(key));
			if (mapped != null)
			{
				result = mapped.byteValue();
			}
			this.cachedKey = key;
			this.cachedKeyAction = result;
		}
		return result;
	}

	public final void mapKey(int from, byte to)
	{
		this.keyMap.put(new Integer(from), new Integer(to));
	}

	private void resetViewport()
	{
		this.viewport.setBounds(0, 0, this.getWidth(), this.getHeight());
	}

	public static Navigator getOverlayBuffer(GameView view)
	{
		return view.overlayBuffer;
	}
}

package unnamed;

import com.velteto.client.Client;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The central UI manager: owns the GameView and the Timer, shows pages, keeps the layers (dialogs,
 * softkey bars) above the page, routes key and pointer events, and runs the loading and progress
 * panels. The static log and alert helpers work before any instance exists.
 */
public final class ScreenManager implements DialogListener, ItemListener
{
	private static ScreenManager instance;

	/** The pages painted by redraw, bottom first. */
	public static Navigator[] stack = new Navigator[0];

	public GameView canvas;
	public Timer timer;
	/** The splash panel with a status text, shown while starting and loading. */
	public AboutScreen loadingScreen;
	public int scrollPosY;
	/** The area of the current page; null until a page is shown. */
	public Rect pageArea;

	private AppController app;
	private Navigator current;
	/** Layers over the page, bottom first (Dialog, SoftkeyScreen, ...). */
	private Vector layers = new Vector();
	/** componentId (Long) -> registered widget. */
	private Hashtable widgets = new Hashtable();
	/** Image index (Integer) -> decoded Image, and index -> use count (Integer). */
	private Hashtable images = new Hashtable();
	private Hashtable imageUsers = new Hashtable();
	private SwipeDetector swipe = new SwipeDetector();
	private HeaderPanel progress;
	private OptionsMenu menu;
	private boolean inputLocked;
	/** Set from a swipe until the next press. */
	private boolean swiped;
	private Profile profile;
	private ViewMetrics metrics;
	private long lastActivity;
	/** The page load a link asked for, with its transition state; the page coming in by it. */
	private PendingPage pending;
	private Navigator incoming;
	/** A page shown while a transition ran: shown when it ends. */
	private Navigator next;
	private ImageRenderer renderer;

	public ScreenManager(AppController app)
	{
		instance = this;
		this.app = app;
		this.canvas = new GameView(app);
		this.canvas.screenManager = this;
		this.timer = new Timer();
		this.renderer = new ImageRenderer(this.timer);
		// Loads /fonts.res; the screens built from here on draw with it.
		new FontManager();
		this.loadingScreen = new AboutScreen();
	}

	public static ScreenManager getInstance()
	{
		return instance;
	}

	/** Puts the GameView on the display. */
	public final void show()
	{
		this.setCurrent(this.canvas);
	}

	public final void setCurrent(Displayable d)
	{
		Display.getDisplay(Client.getInstance()).setCurrent(d);
	}

	public final void dispose()
	{
		this.timer.stop();
		this.layers.removeAllElements();
		this.widgets.clear();
		this.images.clear();
		this.imageUsers.clear();
	}

	/**
	 * Back from the background (the GameView's showNotify): it is fully repainted. Setting it
	 * current again here would notify it again, in a loop that keeps any other screen away.
	 */
	public final void resume()
	{
		this.redraw();
	}

	/** The view has its size and key map: paint whatever is there already. */
	public final void onViewReady()
	{
		this.redraw();
	}

	/** Paints the pages in stack, then the layers, into the offscreen buffer, and flushes. */
	public final void redraw()
	{
		Graphics g = this.canvas.beginClip(0, 0, this.canvas.getViewWidth(),
			this.canvas.getViewHeight());
		if (g == null)
		{
			return;
		}
		// The draw lock is released even when a node fails to paint, or every later paint waits.
		try
		{
			int prev = g.getColor();
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, this.canvas.getViewWidth(), this.canvas.getViewHeight());
			g.setColor(prev);
			Navigator[] pages = stack;
			for (int i = 0; i < pages.length; i++)
			{
				Navigator page = pages[i];
				page.paint(g, page.bounds.position.x, page.bounds.position.y, page.bounds.size.x,
					page.bounds.size.y, true);
			}
			UiNode[] top = this.getLayers();
			for (int i = 0; i < top.length; i++)
			{
				UiNode layer = top[i];
				layer.paint(g, layer.getX(), layer.getY(), layer.bounds.size.x, layer.bounds.size.y,
					true);
			}
		}
		finally
		{
			this.canvas.endDraw();
		}
		this.canvas.flushGraphics();
	}

	public final void flush()
	{
		this.canvas.flushGraphics();
	}

	// ---- pages ----

	public final void showPage(Navigator page)
	{
		this.loadingScreen.hide(true);
		// The page has arrived: the progress of its request ends (this also unlocks input).
		this.hideLoading();
		this.navigate(page);
	}

	/**
	 * Makes the page the current one: the old page is deactivated and the new one activated. The
	 * page is marked suspended meanwhile, so its setActive(true) activates it here instead of
	 * calling navigate again.
	 */
	public final void navigate(Navigator page)
	{
		// A page whose refresh was answered (and shown) meanwhile is shown in its new version.
		Navigator cached = this.app.target(page.majorId, page.componentId, false);
		if (cached != null)
		{
			page = cached;
		}
		synchronized (this)
		{
			// A transition is under way: this page follows when it ends (see enter). Otherwise the
			// page is claimed here, so a page shown meanwhile by another thread waits for it.
			if (this.incoming != null && this.incoming != page)
			{
				this.next = page;
				return;
			}
			this.incoming = page;
		}
		Navigator old = this.current;
		if (old != null && old != page)
		{
			old.setActive(false);
			old.onHide();
		}
		// Shown first: only shown nodes take the focus that setActive restores.
		page.onShow();
		if (page.frame == null)
		{
			page.frame = new Rect(page.bounds);
			// first shown: laid out now that its resources are in the cache
			page.onLayout();
		}
		// The page a link asked for comes in with the link's transition; it is entered when the
		// transition ends (onActivate).
		PendingPage move = this.pending;
		this.pending = null;
		if (old != null && old != page && move != null && move.data != null
			&& move.majorId == page.majorId && move.componentId == page.componentId
			&& this.renderer.render(old, page, move.data, this) != null)
		{
			return;
		}
		this.enter(page);
	}

	/** The transition into the incoming page ended. */
	public final void onActivate(ClickableItem finished)
	{
		if (this.incoming != null)
		{
			this.enter(this.incoming);
		}
	}

	private void enter(Navigator page)
	{
		this.incoming = null;
		this.app.enterPage(page);
		boolean suspended = page.suspended;
		page.suspended = true;
		page.setActive(true);
		page.suspended = suspended;
		this.redraw();
		Navigator later;
		synchronized (this)
		{
			later = this.next;
			this.next = null;
		}
		if (later != null)
		{
			this.navigate(later);
		}
	}

	public final void activate(Navigator page)
	{
		this.current = page;
		stack = new Navigator[] {page};
		this.pageArea = page.bounds;
		// The left softkey of a page is its Menu (LayerSet opens the options menu for it).
		page.commandLayer.createCommand((byte) 1, (byte) 11, null, null);
	}

	public final void deactivate(Navigator page)
	{
		if (this.current == page)
		{
			this.current = null;
			stack = new Navigator[0];
		}
	}

	/** The page on screen; with activeOnly, null unless that page is active. */
	public final Navigator getCurrentPage(boolean activeOnly)
	{
		Navigator page = this.current;
		if (activeOnly && page != null && !page.active)
		{
			page = null;
		}
		return page;
	}

	/** A page answered for another request than the one shown: it replaces the current one. */
	public final void showResponsePage(short requestId, Navigator page, StatusMessage status)
	{
		this.showPage(page);
	}

	public final void reloadPage(long majorId, long componentId, boolean quiet)
	{
		this.app.refreshPage(majorId, componentId);
	}

	/** Shows the page (from the cache or the server), with the transition of status. */
	public final void loadPage(long majorId, long componentId, StatusMessage status,
		boolean quiet, Object owner)
	{
		this.pending = new PendingPage(this, majorId, componentId,
			status instanceof SnapshotState ? (SnapshotState) status : null);
		this.app.requestPageWithTitle(majorId, componentId, null);
	}

	public final void clearPages()
	{
		if (this.current != null)
		{
			this.current.setActive(false);
		}
		this.current = null;
		stack = new Navigator[0];
		this.widgets.clear();
		this.images.clear();
		this.imageUsers.clear();
		this.redraw();
	}

	/** The server changed the screen state: the page is drawn again. */
	public final void changeScreen(int state)
	{
		this.redraw();
	}

	/** New metrics arrived for the request: they apply to what is shown. */
	public final void refreshForRequest(short requestId)
	{
		if (this.metrics != null)
		{
			this.applyMetrics(this.metrics);
		}
		this.redraw();
	}

	/** A background refresh starts: input waits until its page arrives. */
	public final void beginRefresh()
	{
		this.lockInput();
	}

	/** The request goes on after an error dialog: progress and input come back. */
	public final void resumeRequest(short requestId)
	{
		this.inputLocked = false;
		// Only a request still in flight gets its progress back; a finished one has none.
		if (requestId != 0 && requestId == this.app.connectionManager.getActiveRequestId())
		{
			this.showRequestProgress(0, requestId);
		}
	}

	/** A layer shown while a page could not be laid out at width w (see GameView.sizeChanged). */
	public static Navigator createOverlayBuffer(int w, int h)
	{
		Navigator page = new Navigator();
		page.bounds.size.x = w;
		page.bounds.size.y = h;
		page.backdropColor = 0xFFFFFFFF;
		page.backdropEndColor = 0xFFFFFFFF;
		return page;
	}

	// ---- look ----

	public final void setFonts(CharSpan[] fonts)
	{
		FontManager.getInstance().registerFonts(fonts);
	}

	/** The device profile; its bounds, when set, become the drawing viewport. */
	public final void setProfile(Profile profile)
	{
		this.profile = profile;
		if (profile.bounds != null && !profile.bounds.isEmpty())
		{
			this.canvas.viewport.copyFrom(profile.bounds);
		}
	}

	/** The colours the metrics carry replace the defaults; a colour of 0 (not given) keeps them. */
	public final void applyMetrics(ViewMetrics metrics)
	{
		this.metrics = metrics;
		Theme.titleColor = pick(metrics.titleColor, Theme.titleColor);
		// By role: textColor is the menu's glyph colour, backgroundColor its backdrop and
		// selectionColor the selected row (its default is the default selection colour).
		OptionsMenu.textColor = pick(metrics.menuTextColor, OptionsMenu.textColor);
		OptionsMenu.backgroundColor = pick(metrics.menuBackgroundColor, OptionsMenu.backgroundColor);
		OptionsMenu.selectionColor = pick(metrics.selectionColor, OptionsMenu.selectionColor);
		SoftkeyScreen.defaultTextColor = pick(metrics.titleBackgroundColor, SoftkeyScreen.defaultTextColor);
		SoftkeyScreen.defaultBackdropColor = pick(metrics.titleColor, SoftkeyScreen.defaultBackdropColor);
		SoftkeyScreen.highlightColor = pick(metrics.focusColor, SoftkeyScreen.highlightColor);
	}

	private static int pick(int color, int current)
	{
		return color != 0 ? color : current;
	}

	// ---- layers ----

	public final void addLayer(UiNode layer)
	{
		this.layers.removeElement(layer);
		this.layers.addElement(layer);
		layer.visible = true;
		layer.repaint(true);
	}

	public static void removeLayer(UiNode layer)
	{
		if (instance != null && instance.layers.removeElement(layer))
		{
			layer.visible = false;
			instance.redraw();
		}
	}

	private UiNode[] getLayers()
	{
		synchronized (this.layers)
		{
			UiNode[] result = new UiNode[this.layers.size()];
			this.layers.copyInto(result);
			return result;
		}
	}

	public final UiNode topLayer()
	{
		synchronized (this.layers)
		{
			return this.layers.isEmpty() ? null : (UiNode) this.layers.lastElement();
		}
	}

	/** A tooltip goes on its page's stack. */
	public static void addItem(Tooltip tooltip)
	{
		tooltip.visible = true;
		if (tooltip.parentPage != null)
		{
			tooltip.parentPage.push(tooltip, false);
		}
	}

	public static void removeItem(Tooltip tooltip)
	{
		tooltip.visible = false;
		if (tooltip.parentPage != null)
		{
			tooltip.parentPage.remove(tooltip);
		}
	}

	public final void hideMenu()
	{
		if (this.menu != null)
		{
			this.menu.close();
			this.menu = null;
		}
	}

	/** The options menu over the current page (its Menu softkey): the log and exit entries. */
	public final void showMenu()
	{
		this.hideMenu();
		if (this.current != null)
		{
			this.menu = new OptionsMenu(this.current);
			this.menu.options = new OptionItem[] {option(0, "SEND_LOG"), option(0, "CLEAR_LOG"),
				option(1, null), option(0, "EXIT")};
			this.menu.listener = this;
			this.menu.showIn(this.current);
		}
	}

	/** An entry whose value is its text key; kind 1 is a separator. */
	private static OptionItem option(int kind, String key)
	{
		OptionItem item = new OptionItem();
		item.kind = kind;
		item.value = key;
		item.text = key != null ? Localizer.get(key) : null;
		return item;
	}

	/** An options menu entry was chosen (the menu closed itself): its action runs. */
	public final void onSelected(OptionsMenu source, String value)
	{
		if (source == this.menu)
		{
			this.menu = null;
		}
		if ("SEND_LOG".equals(value))
		{
			this.app.sendLog();
		}
		else if ("CLEAR_LOG".equals(value))
		{
			this.app.clearLog();
		}
		else if ("EXIT".equals(value))
		{
			Client.Exit();
		}
	}

	// ---- widgets and images ----

	public final void register(UiNode widget)
	{
		this.widgets.put(new Long(widget.componentId), widget);
	}

	public final UiNode findWidget(long componentId)
	{
		return (UiNode) this.widgets.get(new Long(componentId));
	}

	/** The image resource with this index (a Slot hash), decoded once and cached while in use. */
	public final Image getImage(int index)
	{
		Integer key = new Integer(index);
		Image image = (Image) this.images.get(key);
		if (image == null)
		{
			Slot slot = this.app.resourceCache.getResource(index);
			if (slot != null && slot.payload != null)
			{
				try
				{
					image = Image.createImage(slot.payload, 0, slot.payload.length);
					if (this.imageUsers.containsKey(key))
					{
						this.images.put(key, image);
					}
				}
				catch (IllegalArgumentException e)
				{
					logError("Image error", "Resource " + index + " is not an image.", 0);
				}
			}
		}
		return image;
	}

	public final void acquire(Integer index)
	{
		Integer count = (Integer) this.imageUsers.get(index);
		this.imageUsers.put(index, new Integer(count == null ? 1 : count.intValue() + 1));
	}

	public final void release(Integer index)
	{
		Integer count = (Integer) this.imageUsers.get(index);
		if (count == null || count.intValue() <= 1)
		{
			this.imageUsers.remove(index);
			this.images.remove(index);
		}
		else
		{
			this.imageUsers.put(index, new Integer(count.intValue() - 1));
		}
	}

	/** After an OutOfMemoryError: frees the cached images and allows three attempts. */
	public final boolean shouldRetry(int attempt)
	{
		this.images.clear();
		System.gc();
		return attempt <= 3;
	}

	/** The arrow and blink images of a pannable image, cut from the 16x16 icon strip. */
	public static ImageSet loadImages()
	{
		ImageSet set = new ImageSet();
		set.normalImage = Tooltip.loadIcon((byte) 1);
		set.pressedImage = Tooltip.loadIcon((byte) 2);
		set.blinkOn = Tooltip.loadIcon((byte) 3);
		set.blinkOff = Tooltip.loadIcon((byte) 4);
		return set;
	}

	// ---- input ----

	public final void onKeyEvent(byte type, byte key)
	{
		this.reportActivity(type);
		if (this.inputLocked)
		{
			return;
		}
		UiNode top = this.topLayer();
		if (top != null)
		{
			top.handleKey(type, key);
		}
		else if (this.current != null)
		{
			this.current.forwardCommand(type, key);
		}
	}

	/** Pointer types: 0 press, 1 drag, 2 release; x and y are relative to the viewport. */
	public final void onPointerEvent(byte type, int x, int y)
	{
		this.reportActivity(type);
		if (this.inputLocked)
		{
			return;
		}
		UiNode[] top = this.getLayers();
		for (int i = top.length - 1; i >= 0; i--)
		{
			UiNode layer = top[i];
			Rect r = layer.getBounds();
			if (r.contains(x, y))
			{
				if (type == 1)
				{
					layer.onDrag(type, x - r.position.x, y - r.position.y);
				}
				else
				{
					layer.onPress(type, x - r.position.x, y - r.position.y);
				}
				return;
			}
		}
		// A modal layer swallows taps outside it.
		if (top.length > 0)
		{
			return;
		}
		if (type == 0)
		{
			this.swiped = false;
		}
		byte key = this.swipe.detectSwipe(type, x, y);
		if (key != 0)
		{
			// The rest of a swipe (drags, release) is no tap on the page.
			this.swiped = true;
			this.onKeyEvent((byte) 0, key);
			this.onKeyEvent((byte) 2, key);
		}
		else if (this.current != null && !this.swiped)
		{
			if (type == 1)
			{
				this.current.onDrag(type, x, y);
			}
			else
			{
				this.current.onPress(type, x, y);
			}
		}
	}

	/**
	 * A press, repeat or drag is user activity: hints close and the idle time starts again. A
	 * release is not, or it would drop the node its own press just focused from the idle
	 * listeners (UiNode.handle(0)) before its hint could show.
	 */
	private void reportActivity(byte type)
	{
		if (type != 2)
		{
			IdleManager.getInstance().setActive(false);
			IdleManager.getInstance().setActive(true);
		}
	}

	/** Soft Right is a softkey only while a layer shows a right softkey or the page a right hint. */
	public final boolean isRightSoftkeyEnabled()
	{
		UiNode[] top = this.getLayers();
		for (int i = top.length - 1; i >= 0; i--)
		{
			if (top[i] instanceof SoftkeyScreen)
			{
				return ((SoftkeyScreen) top[i]).rightSoftkeyId != 0;
			}
		}
		return this.current != null && this.current.commandLayer.hasCommand((byte) 3);
	}

	/** Blocked is the idle state: swipes work; a pan drag unblocks the screen and takes the drags. */
	public final void setBlocked(boolean blocked)
	{
		this.swipe.setEnabled(blocked);
	}

	public final void lockInput()
	{
		this.inputLocked = true;
	}

	public final void resetKeys()
	{
		this.inputLocked = false;
		this.swipe.setEnabled(false);
		this.swipe.setEnabled(true);
	}

	/** The focus or value changed by a tap (code 1): counts as user activity. */
	public final void notifyChange(int code)
	{
		this.onActivity();
		if (this.current != null)
		{
			this.current.changeCount++;
		}
	}

	/** Called by IdleManager on every activity change; must not call it back. */
	public final void onActivity()
	{
		this.lastActivity = System.currentTimeMillis();
	}

	/** A command hint is shown while no layer covers the page and input is not locked. */
	public final boolean isCommandEnabled(byte labelId)
	{
		return labelId != 0 && !this.inputLocked && this.topLayer() == null;
	}

	// ---- loading and progress ----

	/** The progress header (spinner, bar, CANCEL when cancelable) over the page. */
	public final void showLoading(String title, int minValue, boolean cancelable)
	{
		// A local: the sign-in task calls this from its own thread while the UI thread may hide it.
		HeaderPanel panel = this.progress;
		if (panel == null)
		{
			panel = cancelable ? Dialog.createProgressHeader(this) : new HeaderPanel(this);
			this.progress = panel;
			if (!cancelable)
			{
				panel.attach();
			}
		}
		panel.setTitle(title);
		panel.setMinValue(minValue);
		panel.setCancelable(cancelable);
		// Hidden meanwhile (showPage on the UI thread): what was attached or started after that
		// hide is taken down too.
		if (this.progress != panel)
		{
			panel.dismiss();
		}
	}

	public final void hideLoading()
	{
		this.inputLocked = false;
		if (this.progress != null)
		{
			HeaderPanel panel = this.progress;
			this.progress = null;
			panel.dismiss();
		}
	}

	public final void cancelLoading()
	{
		this.hideLoading();
		this.loadingScreen.hide(true);
	}

	public final void setProgress(int value)
	{
		if (this.progress != null)
		{
			this.progress.setProgress(value);
		}
	}

	/** The progress is complete: the header shows 100 and goes (the sign-out's progress ends here). */
	public final void finishProgress()
	{
		this.setProgress(100);
		this.hideLoading();
	}

	/** Progress for a queued request: the header is shown (or kept) at the given percent. */
	public final void showRequestProgress(int percent, short requestId)
	{
		if (this.progress == null)
		{
			this.showLoading(Localizer.get("LOADING"), 0, true);
		}
		this.setProgress(percent);
	}

	/**
	 * CANCEL (5) on the progress header hides it and cancels the request (its answer is dropped,
	 * pending actions are forgotten); any other dialog action is accepted.
	 */
	public final boolean onEvent(Dialog sender, byte action)
	{
		if (sender == this.progress && action == 5)
		{
			// Called while the header is still set, so a request still in flight keeps it
			// instead of getting a new one; the header goes when this returns.
			this.app.updateConnectionState(true);
			this.progress = null;
			this.inputLocked = false;
		}
		return true;
	}

	// ---- platform ----

	/**
	 * Opens the URL on the platform; false when the platform did not take it. An "sms:" URL
	 * (sms:[//][number][?body=text]) is sent by SmsSender, which asks for what it lacks.
	 */
	public final boolean openUrl(String url, ByteListener listener)
		throws ConnectionNotFoundException
	{
		boolean mustExit = false;
		if (url.startsWith("sms:"))
		{
			int q = url.indexOf('?');
			String number = url.substring(url.startsWith("sms://") ? 6 : 4, q < 0 ? url.length() : q);
			String body = (q >= 0 && url.startsWith("body=", q + 1)) ? url.substring(q + 6) : null;
			SmsSender sender = new SmsSender(Display.getDisplay(Client.getInstance()), this.canvas);
			try
			{
				sender.open(number.length() > 0 ? number : null, body, this);
			}
			catch (IllegalArgumentException invalidNumber)
			{
				this.onSmsFailed(sender, invalidNumber);
			}
		}
		else
		{
			mustExit = platformRequest(url);
		}
		if (listener != null)
		{
			listener.accept(mustExit ? (byte) 1 : (byte) 0);
		}
		return true;
	}

	/** MIDlet.platformRequest: true when the MIDlet must exit before the request is served. */
	public static boolean platformRequest(String url) throws ConnectionNotFoundException
	{
		return Client.getInstance().platformRequest(url);
	}

	public final void onSmsSent()
	{
		Dialog.show(Localizer.get("SMS"), Localizer.get("SMS_SENT"), (byte) 1);
	}

	public final void onSmsFailed(SmsSender sender, Throwable error)
	{
		logException("SMS error", "Sending the message failed.", error);
		Dialog.show(Localizer.get("SMS"), Localizer.get("SMS_FAILED"), (byte) 3);
	}

	// ---- log and alerts (static; no instance needed) ----

	public static void showAlert(String title, String message, byte type)
	{
		System.out.println(title + ": " + message);
		if (instance != null && instance.canvas.isShown())
		{
			Dialog.show(title, message, type);
		}
		else
		{
			AlertType at = type == 3 ? AlertType.ERROR : (type == 2 ? AlertType.WARNING : AlertType.INFO);
			Alert alert = new Alert(title, message, null, at);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(Client.getInstance()).setCurrent(alert);
		}
	}

	public static void logException(String title, String message, Throwable t)
	{
		System.out.println(title + ": " + message + (t != null ? " " + t.toString() : ""));
		if (t != null)
		{
			t.printStackTrace();
		}
	}

	/** An error the user must see: shown as an alert of the given type (3 = error). */
	public static void logError(String title, String message, int code)
	{
		showAlert(title, message, (byte) code);
	}

	public static void log(String message)
	{
		System.out.println(message);
	}
}

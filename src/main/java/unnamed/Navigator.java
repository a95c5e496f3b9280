package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Page container that keeps a stack of popup items over its own content and
 * pulses a highlight frame around the focused item.
 */
public class Navigator extends WidgetContainer implements TickHandler {
    public long majorId;
    public long majorBase;
    public long majorLimit;
    public int backColor;
    public int highlightColor;
    public short fontSize;
    public short gridStyle;
    public long defaultFocusId;
    public long lastFocusId;
    public int pendingCount;
    /** incremented when a command was handled */
    public int changeCount;
    public boolean autoLayout = true;
    public boolean autoScroll = true;
    public boolean dirty;
    public boolean suspended;
    public boolean modal;
    public boolean ready;
    public Runnable onEmpty;
    public StatusMessage palette;
    public Rect history;
    public boolean displayTimed;
    public long dataVersion;
    public long layoutVersion;
    /** Set while the page content is complete, when it passed its expiry, when it came from the server. */
    public boolean loaded;
    public boolean expired;
    public boolean received;
    public boolean isRoot;
    /** The page record as the server sent it (EventDispatcher.readPage reads it back); Storage keeps it. */
    public byte[] source;
    /** Area the page is drawn in; set when it is first navigated to. */
    public Rect frame;
    private Timer timer;
    private ItemBase task;
    private GameView view;
    private int pulse;
    private int pulseStep;
    private UiNode focusItem;
    public boolean active;
    private boolean inputCaptured;
    private boolean popupShown;
    public LayerSet commandLayer;
    private Vector stack;

    public final boolean isReadyToShow() {
        return this.ready && !this.suspended;
    }

    public Navigator() {
       super(null, true);
       this.keepImageLoaded = true;
       this.wrapAround = false;
       this.keyNavigation = true;
       // resetBackground runs before commandLayer is created, so its layer reset is skipped here; the
       // null check in resetBackground is what allows this order.
       resetBackground();
       highlightColor = -1;
       backColor = 0xFF000000;
       fontSize = 24;
       gridStyle = 2;
       palette = StatusMessage.createError();
       history = new Rect();
       timer = ScreenManager.getInstance().timer;
       view = ScreenManager.getInstance().canvas;
       pulse = 0;
       pulseStep = 10;
       stack = new Vector();
       commandLayer = new LayerSet(this);
    }

    /** @return true if the two containers are for the same screen/menu. */
    public final boolean isMainContainer(Navigator other) {
       boolean same = false;
       if (this.majorId == other.majorId && this.componentId == other.componentId) {
    	  same = true;
    	  }
       return same;
    }

    /**
     * Inverse of formatKey: "12.34" gives (12, 34). Long.parseLong throws NumberFormatException on
     * a non-numeric part.
     */
    public static LongPair parseKey(String key) {
       String[] strValues = StringUtils.split(key, '.', false);
       long major = Long.parseLong(strValues[0]);
       long minor = Long.parseLong(strValues[1]);
       return new LongPair(major, minor);
    }

    public final LongPair pageKey() {
	return new LongPair(majorId, componentId);
	}

    /**
     * formatKey(12, 34) gives "12.34"; the leading "" makes the whole expression string
     * concatenation.
     */
    public static String formatKey(long major, long minor) {
       return "" + major + "." + minor;
    }

    public final String getLinkKey() {
       return formatKey(majorId, componentId);
    }

    /** The page has been shown; an expired one (restored from storage) still needs a refresh. */
    public final void enter() {
       this.loaded = true;
    }

    /** @return true when the cached page has expired and should be fetched again. */
    public final boolean needsRefresh() {
       return this.expired;
    }

    public String toString() {
       return getLinkKey();
    }

    public final short getType() {
       return 9;
    }

    /**
     * Returns false only while the page is active and no stack item has captured input.
     */
    public final boolean canNavigateBack() {
       if (!this.inputCaptured && this.active) {
          return false;
       }
       return true;
    }

    /** @return false if the target lies inside the top stack item (or the one below a type 10 top item). */
    public final boolean canReach(UiNode target) {
       boolean reachable = canNavigateBack();
       UiNode top;
       if (reachable && (top = topItem()) != null) {
    	   // With a type 10 item on top, the entry below it decides reachability instead.
    	   if (top.getType() == 10 && this.stack.size() > 1) {
    		   StackEntry entry = (StackEntry)this.stack.elementAt(this.stack.size()-2);
    		   top = entry.item;
    	   }
           // Walks up the parent chain, so the target is unreachable if it is the top item or
           // anything inside it.
           for (UiNode node = target; node != null && reachable; node = node.parent) {
    		   if (node == top) {
    			   reachable = false;
    		   	  }
           }
       }
       return reachable;
    }

    /** @return the item on top of the stack, or null if the stack is empty. */
    public final UiNode topItem() {
       UiNode top = null;
       if (!this.stack.isEmpty()) {
          top = ((StackEntry)this.stack.lastElement()).item;
       }
       return top;
    }

    /** @return the topmost stack item at the specified location, or null if there is none. */
    public final UiNode itemAt(int x, int y) {
       UiNode found = null;
       StackEntry entry = null;
       // Searches from the top down so the topmost of overlapping items wins.
       for (int i = this.stack.size() -1; i >= 0 && found == null; i--) {
    	   entry = ((StackEntry)this.stack.elementAt(i));
    	   if (entry.item.bounds.contains(x, y)) {
    	       found = entry.item;
    	   }
       }
       return found;
    }

   /** Delivers a command to the top item when it captures input, otherwise to the layers and then the super widget. */
   public final boolean forwardCommand(byte type, byte key) {
      boolean handled = false;
      UiNode top = this.topItem();
      UiNode curFocus = null;
      if (top != null && top.capturesInput) {
          handled = top.forwardCommand(type, key);
          curFocus = this.topItem();
          // The command may have popped the top item, so the page only gets it if no capturing
          // item remains on top. The layers are skipped on this path.
          if (!handled && (curFocus == null || !curFocus.capturesInput)) {
             handled = super.forwardCommand(type, key);
          }
      } else {
          handled = this.commandLayer.forwardCommand(type, key);
          if (!handled) {
             handled = super.forwardCommand(type, key);
          }
       }
       if (handled) {
          // Counts only handled commands.
          this.changeCount++;
       }
       return handled;
    }

   /** Delivers a key event to the top item when it captures input, otherwise to the super widget. */
   public final boolean handleKey(byte type, byte key) {
       boolean handled = false;
       UiNode top = this.topItem();
       if (top != null && top.capturesInput) {
          handled = top.handleKey(type, key);
       } else {
          handled = super.handleKey(type, key);
       }
       return handled;
    }

    public final void paint(Graphics g, int offsetX,
                            int offsetY, int width, int height, boolean withForeground) {
       super.paint(g, offsetX, offsetY, width, height, withForeground);
       this.commandLayer.paint(g, offsetX, offsetY);
       // Stack items are painted bottom to top, so later pushes cover earlier ones.
       if (withForeground) {
          int index = 0;
          while (index < this.stack.size()) {
    	     StackEntry entry = (StackEntry)this.stack.elementAt(index);
    	     UiNode node = entry.item;
    	     node.paint(g, offsetX + node.bounds.position.x, offsetY + node.bounds.position.y, node.bounds.size.x, node.bounds.size.y, true);
    	     index++;
          }
       }
    }

    public final void setActive(boolean show) {
       // A ready page is handed to the screen manager, or to onEmpty when set, instead of being
       // activated here.
       if (show && this.isReadyToShow()) {
    	   if (this.onEmpty == null) {
    		   ScreenManager.getInstance().navigate(this);
    	      }
    	   else {
    	       this.onEmpty.run();
    	   }
       }
       else if (show) {
           // active must be set before tick(), which does nothing on an inactive page.
           this.active = true;
           ScreenManager.getInstance().activate(this);
           this.restoreFocus(true);
           this.logDisplayTime();
           this.onPause();
           this.tick();
         }
       else {
    	  // The stack is cleared without notifying, since the page is going away. The focused
    	  // child is remembered before the timer is released.
    	  this.active = false;
    	  this.clearStack(false);
    	  this.restoreFocus(false);
    	  this.onRelease();
          this.onResume();
          ScreenManager.getInstance().deactivate(this);
       }
    }

  public final void onPause() {
       // Registers before the super call; the active key is set only afterwards. onResume undoes
       // the same steps in the same order.
       Events.getInstance().register(this);
       super.onPause();
       Events.getInstance().setActiveKey(this.getLinkKey());
    }

  public final void onResume() {
       Events.getInstance().unregister(this);
       super.onResume();
       Events.getInstance().clearActiveKey();
    }

  /** Refocuses the remembered child when shown, or remembers and unfocuses the current one when hidden. */
  public final void restoreFocus(boolean focus) {
     if (focus) {
        // 0 means no id. A remembered child takes precedence over the default one.
        long id = this.lastFocusId != 0 ? this.lastFocusId : this.defaultFocusId;
        UiNode node;
        if (id != 0 && (node = this.findById(id)) != null) {
            this.focusChild(node);
        }
     }
     else {
    	 UiNode focused = this.getFocused();
        if (focused != null) {
        	   // Stored so the next show refocuses this child. It is reset to 0 when nothing was
        	   // focused.
        	   this.lastFocusId = focused.componentId;
        	   this.unfocusChild(focused, false);
        	}
        else {
            this.lastFocusId = 0;
            }
     }
  }

  public final void onLayout() {
       super.onLayout();
       // A page with neither backdrop colour gets backdropColor -1, opaque white.
       if (this.backdropColor == 0 && this.backdropEndColor == 0) {
    	   this.backdropColor = -1;
       }
    }

  public final void onRemove() {
       super.onRemove();
       if (this.stack != null) {
    	   StackEntry entry;
    	   int i = 0;
          // Each stacked item is released before it is removed, then the stack is emptied.
          while (i < this.stack.size()) {
        	  entry = (StackEntry)this.stack.elementAt(i);
        	  entry.item.onRelease();
        	  entry.item.onRemove();
        	  i++;
          }
        this.stack.removeAllElements();
       }
    }

    /** Resizes the container to the view and resets the layers. */
    public void resetBackground() {
    	this.bounds.size.x = ScreenManager.getInstance().canvas.getViewWidth();
    	this.bounds.size.y = ScreenManager.getInstance().canvas.getViewHeight();
        if (this.commandLayer != null) {
        	this.commandLayer.reset();
        }
    }

  /** Puts an item on top of the stack; with overlay set the page is dimmed behind it. */
  public final void push(UiNode node, boolean overlay) {
       if (node != null) {
    	   StackEntry entry = null;
          UiNode top = this.topItem();
          if (top != null) {
        	  // Only the newest item may capture input.
        	  top.capturesInput = false;
          }
          // Re-pushing an item already on the stack moves it to the top instead of adding a second
          // entry.
          removeItem(node);
          node.parent = this;
          node.attached = true;
          node.inStack = true;
          // Type 11 items never capture input.
          node.capturesInput = node.getType() != 11;
          entry = new StackEntry();
          entry.item = node;
          entry.overlay = overlay;
          this.stack.addElement(entry);
          if (node.capturesInput) {
             // Only the first capturing item stops the page's highlight timer and clears the
             // active key. inputCaptured stays set until the stack is empty.
             if (!this.inputCaptured) {
                this.inputCaptured = true;
                onRelease();
                Events.getInstance().clearActiveKey();
             }
          }
          // Only the first overlay item draws the page frame and itself directly and flushes the
          // page area. Later items just request a repaint.
          if (overlay && !this.popupShown) {
        	  this.tintColor = 0x44000000;
              this.tintEnabled = true;
              this.popupShown = true;
              GameView view = ScreenManager.getInstance().canvas;
              Graphics g = view.beginClipRect(this.bounds);
              this.paintDecorations(g, this.bounds.position.x, this.bounds.position.y, this.bounds.size.x, this.bounds.size.y);
              node.paint(g, node.bounds.position.x, node.bounds.position.y, node.bounds.size.x, node.bounds.size.y, true);
              view.endDraw();
              view.flushGraphics(this.bounds.position.x, this.bounds.position.y, this.bounds.size.x, this.bounds.size.y);
          } else {
        	  node.repaint(true);
          }
       }
    }

  /** Removes an item from the stack. */
  public final void remove(UiNode node) {
       // Does nothing for an item that is not on the stack.
       if (removeItem(node) != null) {
    	   boolean updated = false;
          node.parent = null;
          node.attached = false;
          node.inStack = false;
          node.capturesInput = false;
          UiNode top = this.topItem();
          if (top != null) {
        	  // The new top regains input capture unless it is type 11.
        	  top.capturesInput = top.getType() != 11;
          }
          if (this.popupShown) {
            boolean overlay = false;
            for (int i = 0; i < this.stack.size() && ! overlay; i++) {
          	  overlay = ((StackEntry)this.stack.elementAt(i)).overlay;
            }
            // The overlay is cleared only when no remaining entry asked for one. That case needs a
            // full layout update; otherwise only the removed item's area is invalidated.
            if (! overlay) {
         	   this.tintColor = 0;
               this.tintEnabled = false;
               this.popupShown = false;
               repaint(true);
               updated = true;
            }
          }
          if (!updated){
        	  repaintRect(true, node.bounds, true);
          }
          // When the last item is gone, the page's own timer and active key are restored.
          if (this.stack.isEmpty() && this.inputCaptured) {
       	   this.inputCaptured = false;
       	   this.tick();
       	   Events.getInstance().setActiveKey(this.getLinkKey());
          }
       }
    }

  /** Clears all items from the stack. */
  public final void clearStack(boolean shouldNotify) {
       // An empty stack leaves layout untouched. Items are detached here but, unlike in onRemove,
       // not released or removed.
       if (! stack.isEmpty()) {
          for (int i = 0; i < this.stack.size() ; i++) {
        	   StackEntry entry = (StackEntry)this.stack.elementAt(i);
               entry.item.attached = false;
               entry.item.parent = null;
               entry.item.capturesInput = false;
               entry.item.inStack = false;
          }
          this.stack.removeAllElements();
          this.tintColor = 0;
          this.tintEnabled = false;
          this.popupShown = false;
          this.inputCaptured = false;
          this.repaint(true);
          if (shouldNotify) {
              this.tick();
              Events.getInstance().setActiveKey(this.getLinkKey());
           }
       }
    }

  /** Restarts the highlight timer while the page is active and no stack item is shown. */
  public final void tick() {
       // Runs only while active with an empty stack. Any pending task is cancelled first, so at
       // most one is scheduled.
       if (this.active && this.topItem() == null) {
    	  super.tick();
          if (this.task != null) {
               this.timer.cancel(this.task);
               this.task = null;
          }
          this.task = this.timer.schedule(this, 25L);
       }
    }

  public final void onRelease() {
       super.onRelease();
       if (this.task != null) {
           this.timer.cancel(this.task);
           this.task = null;
           // After cancelling, the focused item is redrawn, which replaces the last pulsed frame.
           if (this.focusItem != null) {
              this.focusItem.paintSelf(true);
           }
        }
    }

  /** Sets the item whose focus frame is pulsed and starts the timer if needed. */
  public final void onChildFocus(UiNode caller) {
	  // Synchronized with updateFocusTimer and handleTick, which share task, pulse and
	  // focusItem.
	  synchronized(this) {
       // Restarts the pulse cycle for the new item. The timer is only started for an item attached
       // to a root.
       this.pulse = 0;
       this.focusItem = caller;
       if (this.focusItem != null && this.focusItem.getRoot() != null && this.task == null) {
          this.task = this.timer.schedule(this, 25L);
          }
	  }
    }

	/** Starts the timer again unless forceUpdate is set, the focused item has no root or the timer already runs. */
	public final void updateFocusTimer(boolean forceUpdate) {
	  synchronized(this) {
	       // Assumes focusItem is set.
	       if (forceUpdate || this.focusItem.getRoot() == null || this.task != null) {
	       } else {
	    	   this.task = this.timer.schedule(this, 25L);
	    	}
       }
	}

  /** Draws the pulsing frame around the focused item; stops the timer when nothing is focused. */
  public final boolean handleTick(int elapsed) {
    // Timer callback. Always returns true.
    synchronized(this) {
       UiNode focused = this.focusItem;

       UiNode root = (focused == null) ? null : (focused.getRoot());
       // Under a layer of the screen manager (a dialog, the menu softkeys) nothing is drawn and
       // the timer goes on, so the frame comes back when the layer is gone.
       if (root != null && ScreenManager.getInstance().topLayer() == null) {
    	   int x = root.getX();
    	   int y = root.getY();
          Graphics g = view.beginClip(x, y, root.bounds.size.x, root.bounds.size.y);
          int sc = g.getColor();
          Painter.applyHighlight(g, this.backColor, this.highlightColor, this.pulse);
          Painter.drawBorder(g, x, y, root.bounds.size.x, root.bounds.size.y, root.flags, root.borderWidth);
          g.setColor(sc);
          view.endDraw();
          view.flushGraphics(x, y, root.bounds.size.x, root.bounds.size.y);
          // The pulse bounces within 0..255. For example, 250 plus 10 x 1 gives 260, so it falls
          // back to 250, the step becomes -10, and the next value is 240.
          this.pulse += (this.pulseStep * elapsed);
          if (this.pulse > 255 || this.pulse < 0) {
             this.pulse -= (this.pulseStep * elapsed);
             this.pulseStep *= -1;
          }
       } else if (root == null) {
          // Without a focused root the timer stops. onChildFocus starts it again.
          if (this.task != null) {
             this.timer.cancel(this.task);
             this.task = null;
          }
       }
    }
       return true;
    }

    public final boolean onPress(byte type, int x,
                             int y) {
       boolean handled = false;
       UiNode hit = this.itemAt(x, y);
       if (hit != null) {
          // Coordinates are made local to the hit item.
          hit.onPress(type, x - hit.bounds.position.x, y - hit.bounds.position.y);
          handled = true;
       }
       else {
          UiNode top = this.topItem();
          // A press outside every item is consumed while the top captures input. type 2 also
          // dismisses that item.
          if (top != null && top.capturesInput) {
             if (type == 2) {
            	top.dismiss();
             }
             handled = true;
          }
          if (!handled) {
        	  // Layers get the press before the page itself.
        	  handled = this.commandLayer.onPress(type, x, y);
          }
          if (!handled) {
        	  handled = super.onPress(type, x, y);
          }
      }
       return handled;
    }

    public final boolean onClick(byte type, int x,
                              int y) {
       boolean handled = false;
       UiNode hit = this.itemAt(x, y);
       if (hit != null) {
          hit.onClick(type, x - hit.bounds.position.x, y - hit.bounds.position.y);
          handled = true;
       }
       else {
          UiNode top = this.topItem();
          // Same as onPress, but layers are not consulted.
          if (top != null && top.capturesInput) {
             if (type == 2) {
            	 top.dismiss();
             }
             handled = true;
          }
          if (!handled) {
        	  handled = super.onClick(type, x, y);
          }
       }
       return handled;
    }

    public final boolean onDrag(byte type, int x,
                              int y) {
       boolean handled = false;
       UiNode hit = this.itemAt(x, y);
       if (hit != null) {
          hit.onDrag(type, x - hit.bounds.position.x, y - hit.bounds.position.y);
          handled = true;
       }
       else {
          UiNode top = this.topItem();
          // Consumed like onPress, but a drag never dismisses.
          if (top != null && top.capturesInput) {
             handled = true;
          }
          if (!handled) {
        	  handled = super.onDrag(type, x, y);
          }
       }
       return handled;
    }

    /** @return the given items whose ids this container collects, in their original order. */
    public final ActionItem[] filterAvailable(ActionItem[] items) {
       ActionItem[] available = new ActionItem[0];
       Hashtable ids = new Hashtable();
       putProperties(ids);
       if (!ids.isEmpty()) {
          Vector found = new Vector();
          for (int i = 0; i < items.length && !ids.isEmpty(); i++) {
             // Keys are Integer, so collectIds must store Integer keys.
             Integer key = new Integer(items[i].id);
             if (ids.containsKey(key)) {
                found.addElement(items[i]);
                ids.remove(key);
             }
          }
          available = new ActionItem[found.size()];
          found.copyInto(available);
       }
       return available;
    }

    /** @return the removed stack entry, or null if the item was not on the stack. */
    private StackEntry removeItem(UiNode node) {
       StackEntry entry = this.findEntry(node);
       if (entry != null) {
          this.stack.removeElement(entry);
       }
       return entry;
    }

    private StackEntry findEntry(UiNode node) {
       StackEntry found = null;
       int i = 0;
       StackEntry entry;
       while (i < this.stack.size() && found == null) {
    	   entry = (StackEntry)this.stack.elementAt(i);
          // Matches by identity, not equals.
          if (entry.item == node) {
        	  found = entry;
          }
          i++;
       }
       return found;
    }

    private void logDisplayTime() {
       if (this.displayTimed && AppController.pageEndTime != 0) {
    	   long interval = System.currentTimeMillis() - AppController.pageEndTime;
          // 12345 ms is logged as "12.3", since only tenths of a second are kept.
          AppController.timingReport += "  display time: " + interval/1000 + "." + interval%1000/100 + "\r\n";
          // The start time is reset so the time is logged once. displayTimed is cleared even when
          // nothing was logged.
          AppController.pageEndTime = 0;
       }
       this.displayTimed = false;
    }

    private static final class StackEntry {
        public UiNode item;
        public boolean overlay;
    }
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Retained-mode canvas node.
 */
public class UiNode implements IdleListener {

  /** Id of this component; also part of its storage key. */
  public long componentId;
  public long timeout;
  /** Name of this component. */
  public String label;
  public short tag;

  /**
   * Backdrop colours passed to the painter: the colour, and the end colour of a
   * gradient. When both are zero the node paints no backdrop, see {@link #hasBackdrop()}.
   */
  public int backdropColor;
  public int backdropEndColor;

  /**
   * Image drawing mode; 2 draws the image see-through.
   */
  public byte imageStyle;

  /**
   * Background image of this component.
   */
  public ImageSpec background;
  /**
   * Tooltip showing {@link #text}.
   */
  private Tooltip hintTooltip;

  /**
   * Fill color; 0 for none.
   */
  public int fillColor;

  /**
   * Flags passed to the painter.
   */
  public short flags;

  /**
   * Width of the border drawn around this component; the inner bounds
   * shrink by this value on every side.
   */
  public short borderWidth;

  /**
   * Width of the body of the control; -1 uses the layout width.
   */
  public short widthOverride = -1;

  /**
   * Hint text shown in a tooltip.
   */
  public String text;

  public boolean dirty;

  /**
   * Fade level; when positive the node is painted blended over what lies behind
   * it with an alpha of 255 minus this value.
   */
  public short fadeLevel;

  // parent container
  public UiNode parent;

  /**
   * Area of this component, relative to the parent's origin.
   */
  public Rect bounds;

  public boolean visible;

  /**
   * True while this component has the focus.
   */
  public boolean focused;
  /**
   * False hides this component and all of its children.
   */
  public boolean chainVisible;

  /**
   * Alignment passed to the layout computation.
   */
  public byte anchor = 0;

  // temporary clip rectangles for doing intersection operations
  private Rect clipSource = new Rect();
  private Rect clipTarget = new Rect();
  private Rect clipResult = new Rect();

  public byte type;
  public byte[] stateData;

  /**
   * True to paint a tint of {@link #tintColor} over this component.
   */
  public boolean tintEnabled = false;
  public int tintColor;

  /**
   * False paints a translucent overlay over this component.
   */
  public boolean borderVisible;

  public short frameFlags;

  public boolean shown;

  /** Row of this component in its container's focus order. */
  public int row;
  /** False stops ticks to this component and its children. */
  public boolean tickable = true;
  /** True while this component may be triggered, e.g. an armed softkey. */
  public boolean pressed;
  /** False while a container paints its children; its decorations follow them. */
  public boolean selfPaint = true;
  /** 1 lays this component out right to left. */
  public int layoutDirection;
  /** Page stack state: captures input while on top, is pushed, is in the stack. */
  public boolean capturesInput, attached, inStack;
  /** Inset of the content, in pixels. */
  public int padding;
  /** False keeps this component from taking the focus. */
  public boolean focusable = true;

  public byte mode;

  /**
   * Colour of the frame of this component while focused; 0 takes the highlight colour of the
   * enclosing page.
   */
  public int focusColor;

  public FrameData[] frames;

  /**
   * True if this component is painted in the top layer.
   */
  public boolean drawOnTop = true;

  /**
   * Command currently offered for this component.
   */
  public HintPopup command;
  /**
   * True while an activation by the select key is pending.
   */
  public boolean awaitingKey;
  /**
   * Time of the select key press; holds the elapsed time once activated.
   */
  public long startTime;

  public boolean enabled;

  /**
   * True if this component registers with the {@link IdleManager} while focused.
   */
  public boolean pendingUpdate;

  /**
   * True if this component offers commands while focused.
   */
  public boolean commandsEnabled = true;

  /** Enables hint tooltips for all nodes. */
  public static boolean debug = true;

  /**
   * True if the background image stays loaded.
   */
  public boolean keepImageLoaded = Settings.preloadImages;

  /**
   * Creates a new UiNode linked to a parent UiNode.
   */
  public UiNode(UiNode parent) {
    // A null parent makes this node a root; getX, getY and findPage stop walking here.
    this.parent = parent;
    this.bounds = new Rect();
    this.background = new ImageSpec();
    // The default border of 1 shrinks the inner bounds by 2 in each dimension.
    this.borderWidth = 1;
    this.enabled = true;
    this.imageStyle = 0;
    this.focused = false;
    this.borderVisible = true;
    this.chainVisible = true;
  }

  /**
   * Returns the type of this control; 9 marks a page.
   */
  public short getType() {
    // Subclasses override this; findPage and forwardCommand treat 9 as a page.
    return 0;
  }

  /**
   * Computes the inner bounds of this component, relative to its own origin,
   * with the border removed.
   */
  public final Rect buildBounds() {
    Rect rect=new Rect();
    Painter.layout(null,0,0,bounds.size.x,bounds.size.y,flags,null,rect,anchor);
    // The border comes off every side, e.g. a layout rect of 40x20 at 0,0 with border width 3
    // becomes 34x14 at 3,3.
    rect.position.x+=borderWidth;
    rect.position.y+=borderWidth;
    rect.size.x-=borderWidth*2;
    rect.size.y-=borderWidth*2;
    if (widthOverride!=-1) { rect.size.x=widthOverride; }
    // Clamped so a border wider than half the size gives an empty rect, e.g. height 4 with border
    // width 3 gives -2, stored as 0.
    if (rect.size.x<0)rect.size.x=0;
    if (rect.size.y<0)rect.size.y=0;
    return rect;
  }

  /**
   * Returns the absolute x offset of this node by adding up the offsets of
   * all its ancestors.
   */
  public final int getX(){
    int nx=0;
    UiNode node=this;
    // The do-while adds this node's own offset first and includes the root's offset, e.g. root 0,
    // parent 10, node 5 gives 15.
    do {
      nx+=node.bounds.position.x;
    } while ((node=node.parent)!=null);
    return nx;
  }

  /**
   * Returns the absolute y offset of this node by adding up the offsets of
   * all its ancestors.
   */
  public final int getY(){
    int ny=0;
    UiNode node=this;
    do {
      ny+=node.bounds.position.y;
    } while ((node=node.parent)!=null);
    return ny;
  }

  /**
   * Returns the absolute bounds of this control.
   */
  public final Rect getBounds() {
    return new Rect(getX(),getY(),bounds.size.x,bounds.size.y);
  }

  /**
   * Searches up the tree for the enclosing page.
   */
  public final Navigator findPage() {
    Navigator page = null;
    // Starts at the parent, so a page never finds itself; null when no ancestor has type 9.
    UiNode node = parent;
    while (node != null && page == null) {
      if (node.getType() == 9) {
        page = (Navigator)node;
      } else {
        node = node.parent;
      }
    }
    return page;
  }

  /**
   * Returns the ancestors of this node, ordered from top to bottom,
   * not including this node.
   *
   * @param stopAtBackdrop true to stop at the first ancestor for which
   * {@link #hasBackdrop()} is true; that ancestor is included
   */
  public final UiNode[] getAncestors(boolean stopAtBackdrop) {
    // get ancestor count
    int count = 0;
    UiNode node = this.parent;
    while (node != null)  {
      count++;
      // The ancestor that stops the walk is counted, so it ends up in the array.
      if (stopAtBackdrop && node.hasBackdrop()) {
        break;
      }
      node = node.parent;
    }
    // now create array
    UiNode[] ancestors = new UiNode[count];
    // This second walk must take exactly count steps, matching the first loop; it fills from the
    // end, so index 0 is the topmost ancestor collected, e.g. parent P under grandparent G gives
    // [G, P].
    node = this.parent;
    int pos = count-1;
    while (pos > -1) {
      ancestors[pos] = node;
      node = node.parent;
      pos--;
    }
    return ancestors;
  }

  /**
   * Adds the background image index of this node, if any.
   */
  public void putProperties(Hashtable props) {
    // Index 0 means no image.
    if (background.index!=0) {
      Integer val=new Integer(background.index);
      // Key and value are the same Integer, so the table acts as a set and duplicate indices
      // collapse.
      props.put(val,val);
    }
  }

  /**
   * Returns true if either backdrop colour of this node is non-zero.
   */
  public final boolean hasBackdrop() {
    return (backdropColor!=0 || backdropEndColor!=0);
  }

  /**
   * Called after layout; loads the background image if it stays loaded.
   */
  public void onLayout() {
    if (keepImageLoaded) {
      loadImage();
    }
  }

  /**
   * Called when this node is removed from its tree.
   */
  public void onRemove() {
    releaseImage();
    updateHint(false);
    command=null;
  }

  /**
   * Loads the background image of this object.
   */
  public final void loadImage()  {
    // Only lazy images are loaded and unloaded here; others are left as they are.
    if (background.lazy) {
      // The old image is dropped first, so an index of 0 leaves no image.
      releaseImage();
      if (background.index != 0) {
        background.image = ScreenManager.getInstance().getImage(background.index);
      }
    }
  }

  /**
   * Unloads the background image of this object from memory.
   */
  public final void releaseImage()  {
    if (background.lazy) {
      background.image = null;
    }
  }

  /**
   * Returns the focus colour of this node, or the highlight colour of the enclosing page; -1 if
   * there is none.
   */
  public final int getFocusColor() {
    // A non-zero focusColor wins over the enclosing page.
    int color = focusColor;
    if (color==0) {
      Navigator page = findPage();
      color = (page == null? -1 : page.highlightColor);
    }
    return color;
  }

  /**
   * Marks this node as shown.
   */
  public void onShow() { shown = true; }
  /**
   * Marks this node as hidden.
   */
  public void onHide() { shown = false; }

  /**
   * Notifies the object that it is paused.
   */
  public void onPause() {
    Events.getInstance().post(this,(short)9);
    if (Settings.pauseInterrupts) {
      Events.getInstance().post(this,(short)2);
    }
  }
  /**
   * Notifies the object that it is resumed.
   */
  public void onResume() {
    Events.getInstance().post(this,(short)10);
  }

  /**
   * The default implementation of this method does nothing.
   */
  public void tick() {
    // do nothing
  }

  /**
   * The default implementation of this method does nothing.
   */
  public void onRelease() {
    // do nothing
  }

  /**
   * Repaints this node; a node without backdrop first repaints the parent's area.
   * @param flush true to flush the painted area to the screen
   */
  public final void show(boolean flush)
  {
    // A node without backdrop is see-through, so the parent's pixels under it are repainted first,
    // without foreground and without flushing.
    if ((parent!=null)&&!hasBackdrop()) {
      parent.repaintNode(false,this,false);
    }
    repaint(flush);
  }

  /**
   * Repaints the border bands around the inner bounds of this node.
   * @param flush true to flush the painted area to the screen
   */
  public final void paintSelf(boolean flush) {
    // A node with no border has no bands to paint, so nothing happens.
    if (this.borderWidth>0) {
      int left = getX();
      int top = getY();
      GameView screen = ScreenManager.getInstance().canvas;
      Graphics g = screen.beginClip(left, top, this.bounds.size.x, this.bounds.size.y);
      if (this.fillColor != 0) {
        paintFill(g, left, top);
      } else {
        // make sure the image is loaded while painting
        boolean keptLoaded=keepImageLoaded;
        // Forced to stay loaded for the four band passes; restored after them.
        if (!keptLoaded) {
          keepImageLoaded=true;
          loadImage();
        }
        Rect rect=buildBounds();
        // Band thickness is half the border difference, e.g. outer height 40 and inner 34 give 3.
        int vdistb = (this.bounds.size.y - rect.size.y) / 2;
        int hdistb = (this.bounds.size.x - rect.size.x) / 2;
        TiledImage img = makeSnapshot(false);

        // draw top band
        g.setClip(left, top, this.bounds.size.x, vdistb);
        // Each band is clipped, the parent is repainted under it, then this node on top; the inner
        // area is left untouched.
        if ( parent != null  ) parent.paint(g,0, 0, parent.bounds.size.x, parent.bounds.size.y, false);
        this.paintTiled(g,img,left, top, this.bounds.size.x, this.bounds.size.y,false);

        //draw bottom band
        g.setClip(left, top + vdistb + rect.size.y, this.bounds.size.x, vdistb);
        if ( parent != null  ) parent.paint(g,0, 0, parent.bounds.size.x, parent.bounds.size.y, false);
        this.paintTiled(g,img,left, top, this.bounds.size.x, this.bounds.size.y,false);

        //draw left band
        g.setClip(left, top + vdistb, hdistb, rect.size.y);
        if ( parent != null  ) parent.paint(g,0, 0, parent.bounds.size.x, parent.bounds.size.y, false);
        this.paintTiled(g,img,left, top, this.bounds.size.x, this.bounds.size.y,false);

        //draw right band
        g.setClip(left + hdistb + rect.size.x, top + vdistb, hdistb, rect.size.y);
        if ( parent != null  ) parent.paint(g,0, 0, parent.bounds.size.x, parent.bounds.size.y, false);
        this.paintTiled(g,img,left, top, this.bounds.size.x, this.bounds.size.y,false);

        // restore the loading state
        keepImageLoaded=keptLoaded;
      }

      // Drawing ends before the flush so the flushed area shows the finished bands.
      screen.endDraw();

      if ( flush ) screen.flushGraphics(left,top,this.bounds.size.x, this.bounds.size.y);
    }
  }
  /**
   * Paints this object to the screen.
   * @param flush true to flush the painted area to the screen
   */
  public final void repaint(boolean flush) {
    repaintArea(flush, getX(), getY(), this.bounds.size.x, this.bounds.size.y, true);
  }
  /**
   * Paints this object within the area of the given node.
   * @param flush true to flush the painted area to the screen
   * @param n the node whose area is painted
   * @param withForeground true to paint the foreground too
   */
  public final void repaintNode(boolean flush, UiNode n, boolean withForeground) {
    repaintArea(flush, n.getX(), n.getY(), n.bounds.size.x, n.bounds.size.y, withForeground);
  }
  /**
   * Paints this object, foreground included, within the area of the given node.
   *
   * @param flush true to flush the painted area to the screen
   * @param n the node whose area is painted
   */
  public final void repaintNode(boolean flush, UiNode n) {
    repaintArea(flush, n.getX(), n.getY(), n.bounds.size.x, n.bounds.size.y, true);
  }

  /**
   * Paints this object within the given rectangle; does nothing for null.
   *
   * @param flush true to flush the painted area to the screen
   * @param r the area to paint
   * @param withForeground true to paint the foreground too
   */
  public final void repaintRect(boolean flush, Rect r, boolean withForeground){
    if(r!=null)
      repaintArea(flush,r.position.x, r.position.y, r.size.x, r.size.y, withForeground);
  }

  /**
   * Paints this object clipped to the given area.
   * @param flush true to flush the painted area to the screen
   * @param withForeground true to paint the foreground too
   */
  public final void repaintArea(boolean flush, int x, int y, int width, int height, boolean withForeground){
    GameView screen = ScreenManager.getInstance().canvas;
    Graphics g = screen.beginClip(x, y, width, height);
    // Paints at this node's absolute position while the clip limits output to the requested area,
    // which may belong to another node.
    paint(g,getX(), getY(), this.bounds.size.x, this.bounds.size.y, withForeground);
    screen.endDraw();
    if (flush) screen.flushGraphics(x,y, width, height);
  }
  /**
   * Paints this node at the given position.
   * @param g Graphics object to paint to
   * @param x x position
   * @param y y position
   * @param width width of the area
   * @param height height of the area
   * @param withForeground true to paint the foreground too
   */
  public void paint(Graphics g,int x, int y, int width, int height,boolean withForeground){
    // Faded nodes paint a blended snapshot; others paint directly.
    TiledImage img = makeSnapshot(withForeground);
    paintTiled(g,img,x, y, width, height,withForeground);
  }
  public final void paintTiled(Graphics g, TiledImage img,int x, int y, int width, int height,boolean withForeground) {
    // A blended image replaces both content and decorations.
    if (img!=null) {
      img.paint(g,x,y);
    } else {
      paintContent(g,x,y,width,height,withForeground);
      if (selfPaint) paintDecorations(g,x,y,width,height);
    }
  }
  public final void paintDecorations(Graphics g,int x, int y, int width, int height) {
    if (!isVisibleChain()) {
      return;
    }
    // paint the tint within the clip
    if (this.tintEnabled) {
      this.clipTarget.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      this.clipSource.setBounds(x, y, width, height);
      // The tint is limited to the overlap of the node area and the current clip.
      if (Rect.intersect(this.clipSource, this.clipTarget, this.clipResult)) {
        paintTint(g, this.clipResult.position.x, this.clipResult.position.y, this.clipResult.size.x, this.clipResult.size.y);
      }
    }
    // paint a translucent overlay within the clip
    if (!this.borderVisible) {
      this.clipTarget.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      this.clipSource.setBounds(x, y, width, height);
      // The intersection only decides whether to paint; the Graphics clip limits the fill.
      if (Rect.intersect(this.clipSource, this.clipTarget, this.clipResult)) {
        Painter.fillArea(g,x, y, width, height,flags,0x88444444);
      }
    }
  }
  /**
   * Paints this node only if it is not in the top layer.
   */
  public void paintDecor(Graphics g,int x, int y, int width, int height,boolean withForeground) {
    // paintDecor and paintOverlay split nodes by drawOnTop, so in a two-layer pass each node paints
    // once.
    if (!drawOnTop){
      paint(g,x,y,width,height,withForeground);
    }
  }
  /**
   * Paints this node only if it is in the top layer.
   */
  public void paintOverlay(Graphics g,int x, int y, int width, int height,boolean withForeground) {
    if (drawOnTop){
      paint(g,x,y,width,height,withForeground);
    }
  }
  /**
   * Returns true if this node is painted faded.
   */
  public final boolean isFaded() {
    if (fadeLevel>0) return true;
    return false;
  }
  /**
   * True if this node and all its ancestors are visible.
   */
  public final boolean isVisibleChain(){
    boolean rv=chainVisible;
    UiNode parent=this.parent;
    // Stops at the first hidden node, so one hidden ancestor hides the whole subtree.
    while (rv&&(parent!=null)) {
      rv=parent.chainVisible;
      parent=parent.parent;
    }
    return rv;
  }
  /**
   * Indicates if this visual component should show to the user.
   * @return true if the control should show to the user
   */
  public final boolean isShown() {
    if ( this.shown &&borderVisible && isVisibleChain() ) return true;
    return false;
  }
  /**
   * Sends a select key press to a focused node.
   */
  public void pressSelect() {
    // Only a focused node sends the select press, type 0 with key 5.
    if (focused) {
      forwardCommand((byte)0, (byte)5);
    }
  }
  /**
   * Sends key 20 to a focused node.
   */
  public final void refreshLinks() {
    if (focused) {
      forwardCommand((byte)0, (byte)20);
    }
  }
  /**
   * Passes a key to {@link #handleKey(byte, byte)}; a select key press that
   * is left pending afterwards activates the node.
   */
  public boolean forwardCommand(byte type, byte key) {
    // Only a select press, type 0 with key 5, on a node that accepts it can activate.
    boolean call = (type == 0 && key == 5 && acceptsKey());
    if (call) {
      // Set before handleKey so an override can clear it to consume the press, as LinkNode does.
      awaitingKey = true;
      // onActivate turns this press time into the elapsed time.
      startTime=System.currentTimeMillis();
    }
    boolean handled = handleKey(type, key);
    if (handled) {
      // Pages are not logged.
      if (getType()!=9) {
        Logger.getInstance().logMessage((byte)3, (short)102, "component id "+componentId+", key "+key);
      }
    }
    // Activation happens after the handler, only if the press is still pending.
    if (call && awaitingKey) { onActivate(); }
    return handled;
  }
  /**
   * Handles a key. The default implementation does nothing.
   * @return true if the key was handled;false otherwise.
   */
  public boolean handleKey(byte type, byte key) {
    return false;
  }
  /**
   * Returns true if a select key press may activate this node.
   */
  public boolean acceptsKey() {
    return true;
  }


  /**
   * Handles a pointer press by passing it to {@link #onClick(byte, int, int)}.
   *
   * @return true if the event was handled as such
   */
  public boolean onPress(byte modifiers, int px, int py) {
    boolean handled = onClick(modifiers,px,py);
    return handled;
  }
  /**
   * Handles a click. The default implementation does nothing.
   * @return true if the event was handled as such
   */
  public boolean onClick(byte modifiers, int px, int py)
  {
    boolean handled=false;
    return handled;
  }
  /**
   * Handles a drag. The default implementation does nothing.
   * @return true if the event was handled as such
   */
  public boolean onDrag(byte modifiers, int px, int py)
  {
    boolean handled=false;
    return handled;
  }

  public boolean onFocusChange() {
    // Idle listening is only needed for nodes that want idle notices or have hint text; focus
    // decides whether to join or leave.
    if (pendingUpdate || hasText()) {
      if (focused) {
        IdleManager.getInstance().addListener(this);
      } else {
        IdleManager.getInstance().removeListener(this);
        // Losing focus also dismisses the hint.
        updateHint(false);
      }
    }
    if (commandsEnabled) {
      if (focused) {
        onSelect();
      } else {
        clearCommand();
      }
    }
    return false;
  }
  /**
   * Offers the open command if an event handler is registered for this node.
   */
  public void onSelect() {
    // The command is offered only when a handler for event 1 exists.
    if (Events.findHandler(this,(short)1)!=null) {
      command=resolveCommand(command,(byte)2,(byte)2,null);
    }
  }
  public final void clearCommand() {
    releaseCommand(command);
  }
  /**
   * The default implementation does nothing.
   */
  public void onVisibility(boolean entered) {
  }


  /**
   * The default implementation does nothing.
   */
  public void onFrame(FrameData f) {
    // do nothing
  }




  // Streaming

  public boolean readChild(DataStreamReader dis) throws IOException {
    // Events are only in the stream from version 12 on; this always returns false.
    if (Settings.version>=12) {
      EventDispatcher.getInstance();
      EventDispatcher.readEvents(this, dis);
    }
    return false;
  }
  public int getKind(){return 0;}

  /// Read the state of this node; the default does nothing.
  public void readState(DataStreamReader dis) throws IOException {
    // by default, do nothing
  }
  /// Write the state of this node; the default writes nothing.
  public void writeState(DataWriter dos) throws IOException {
    // by default, do nothing
  }

  public UiNode getRoot () { return this; }

  public final void paintAll(Graphics aGraphics, int originX, int originY) {
    // The fill border is painted last so it sits over the image.
    paintLayers(aGraphics, originX, originY);
    paintFill(aGraphics, originX, originY);
  }

  // The layered paint method draws the backdrop and the image.
  public final void paintLayers(Graphics aGraphics, int originX, int originY) {
    paintBackdrop(aGraphics, originX, originY);
    paintImage(aGraphics, originX, originY);
  }

  /**
   * Paints the backdrop of this control.
   *
   * @param aGraphics The Graphics object of full canvas
   * @param originX Canvas-based X origin
   * @param originY Canvas-based Y origin
   */
  public void paintBackdrop(Graphics aGraphics, int originX, int originY) {
    Painter.fillBackground(aGraphics, originX, originY, this.bounds.size.x, this.bounds.size.y,flags,backdropColor,backdropEndColor, false);
  }

  /**
   * Paints the background image of this control, loading it for the time
   * of painting if needed.
   *
   * @param aGraphics The Graphics object of full canvas
   * @param originX Canvas-based X origin
   * @param originY Canvas-based Y origin
   */
  public void paintImage(Graphics aGraphics, int originX, int originY) {
    boolean unload=false;
    // An image that is not kept loaded is loaded for this draw and released after it.
    if (!keepImageLoaded) {
      loadImage();
      unload=true;
    }
    Image image = background.image;
    if (image != null) {
      Painter.drawImage(aGraphics, originX, originY, this.bounds.size.x, this.bounds.size.y, flags, image, imageStyle == 2, 3);
    }
    if (unload) {
      releaseImage();
    }
  }

  /**
   * Paints the border in the fill color, if one is set.
   *
   * @param aGraphics The Graphics object of full canvas
   * @param originX Canvas-based X origin
   * @param originY Canvas-based Y origin
   */
  public final void paintFill(Graphics aGraphics, int originX, int originY) {
    if (this.fillColor != 0) {
      // The previous color is restored so later painting is unaffected.
      int oc=aGraphics.getColor();
      aGraphics.setColor(this.fillColor);
      Painter.drawBorder(aGraphics,originX, originY,this.bounds.size.x, this.bounds.size.y,flags,borderWidth);
      aGraphics.setColor(oc);
    }
  }

  /**
   * Paints the content inside the inner bounds. The default implementation
   * does nothing.
   */
  public void paintForeground(Graphics aGraphics, int originX, int originY) {
    // do nothing in this implementation
  }

  // creates a blended image of this node over what lies behind it
  public final TiledImage makeImage(int flags,Image oImage) {
    // Bit 0x2 paints the foreground, bit 0x1 the content; only exactly 0x2 paints the inner area
    // see-through. makeSnapshot passes 0x1 or 0x3, so that path is never taken from there.
    boolean withForeground = ((flags & 0x2) != 0);
    boolean contentIncluded = ((flags & 0x1) != 0);
    boolean transparent = (flags == 0x2);
    Rect rect = buildBounds();
    // The see-through image covers the inner bounds; otherwise the full bounds.
    int ww=(transparent?rect.size.x:bounds.size.x);
    int hh=(transparent?rect.size.y:bounds.size.y);
    Image im1=oImage;
    if (im1==null) {
      if (this.parent != null) {
        // What lies behind is captured from the ancestors, without this node.
        im1 = captureImage(false,true,transparent);
      } else {
        im1 = Image.createImage(ww,hh);
      }
    }
    Image im2 = Image.createImage(ww,hh);
    Graphics g=im2.getGraphics();
    // The second image starts as a copy of that capture, then gets this node painted over it.
    g.drawRegion(im1,0,0,ww,hh,0,0,0,0);
    if (transparent) {
      paintForeground(g, rect.size.x,rect.size.y);
    } else if (contentIncluded) {
      paintContent(g,0,0,ww,hh, withForeground);
    }
    // Alpha is 255 minus the fade level, e.g. fade level 55 gives 200.
    return TiledImage.createTiles(im1,im2,0,255-fadeLevel);
  }

  // create an image out of the ancestors and optionally this node.
  public final Image captureImage(boolean all,boolean includeStack,boolean transparent) {
    // See-through captures use the inner bounds shifted to absolute coordinates; otherwise the
    // full bounds at the absolute position.
    Rect rect=(transparent?buildBounds():new Rect(bounds));
    int tx=getX();
    int ty=getY();
    if (transparent) {
      rect.position.x+=tx;
      rect.position.y+=ty;
    } else {
      rect.position.x=tx;
      rect.position.y=ty;
    }
    Image snapshot=Image.createImage(rect.size.x,rect.size.y);
    Graphics aGraphics=snapshot.getGraphics();
    if (includeStack) {
      // Ancestors run top first, so lower ones paint over higher ones; the walk stops at the first
      // ancestor with a backdrop.
      UiNode[] nodes=getAncestors(true);
      for (int i=0;i<nodes.length;i++) {
        // Each ancestor is shifted so the captured rect's corner lands at the image origin, e.g.
        // rect at 50,30 and ancestor at 10,10 draws at -40,-20.
        int dx=rect.position.x-nodes[i].getX();
        int dy=rect.position.y-nodes[i].getY();
        nodes[i].paint(aGraphics,-dx,-dy,rect.size.x+dx,rect.size.y+dy,false);
      }
    }
    if (all) {
      // Back to coordinates relative to this node for painting it.
      rect.position.x-=tx;
      rect.position.y-=ty;
      paint(aGraphics,-rect.position.x,-rect.position.y,rect.size.x+rect.position.x,rect.size.y+rect.position.y,false);
    }
    return snapshot;
  }
  private TiledImage makeSnapshot(boolean withForeground) {
    TiledImage img=null;
    // Only faded nodes build a snapshot.
    if (isFaded()) {
      try {
        img = makeImage(0x1|(withForeground?0x2:0),null);
      } catch (OutOfMemoryError oome) {
        // Out of memory is logged and the snapshot is left null, so the node paints directly.
        Logger.getInstance().logEntry((byte)1,(short)1000,null,22);
      }
    }
    return img;
  }

  private void paintContent(Graphics g,int x, int y, int width, int height,boolean withForeground) {
    if ( ! this.isVisibleChain() ) {
      return;
    }
    // A focused node's fill color is swapped only for this paint; it is restored below even when
    // nothing intersects.
    int oc0=fillColor;
    if (focused) {
      // a focused node paints its fill in its focus color
      fillColor=getFocusColor();
    }

    // draw clipped to drawing area
    this.clipTarget.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    this.clipSource.setBounds(x, y, width, height);
    if (Rect.intersect(this.clipSource, this.clipTarget, this.clipResult)) {
      int translateX = g.getTranslateX(), translateY = g.getTranslateY();
      // Translated so paintAll can paint at 0,0; the clip is then set in translated coordinates.
      g.translate(x, y);
      int tx=clipResult.position.x-x;
      int ty=clipResult.position.y-y;
      g.setClip(tx,ty,clipResult.size.x,clipResult.size.y);
      paintAll(g,0,0);
      if (withForeground) {
        Rect rect=buildBounds();
        int nbx=rect.position.x;
        int nby=rect.position.y;
        int nw=rect.size.x;
        int nh=rect.size.y;
        // An empty inner area skips the foreground.
        if (nw*nh>0) {
          g.translate(nbx,nby);
          g.setClip(tx-nbx,ty-nby,(clipResult.size.x<nw?clipResult.size.x:nw)+nbx,(clipResult.size.y<nh?clipResult.size.y:nh)+nby);
          paintForeground(g, nw, nh);
        }
      }
      // reset the translation and clip
      g.translate(-g.getTranslateX() + translateX, -g.getTranslateY() + translateY);
      // The clip saved in clipTarget is restored, so nothing painted on this node may reuse these
      // scratch rects before this point.
      g.setClip(this.clipTarget.position.x, this.clipTarget.position.y, this.clipTarget.size.x, this.clipTarget.size.y);
    }

    fillColor=oc0;
  }

  /**
   * Fills the area in {@link #tintColor}, if enabled and set.
   */
  public final void paintTint(Graphics g, int x, int y, int width, int height) {
    if (this.tintEnabled && this.tintColor!=0) {
      Painter.fillArea(g,x, y, width, height,0,this.tintColor);
    }
  }

  /**
   * Activates this node: stores the time elapsed since the key press and
   * either starts the web seal login or posts the activation event.
   */
  public final void onActivate() {
    // The press time set in forwardCommand becomes the elapsed milliseconds.
    startTime = System.currentTimeMillis() - startTime;

    // A set login handler takes over activation for the login button, matched by label ignoring
    // case or by component id; no activation event is posted then.
    if ((Settings.webSealHandler != null) &&
    (("WebSealLoginButton".equalsIgnoreCase(this.label)) ||
    (this.componentId == 3211299L)))
    {
      Settings.webSealHandler.startLogin(this.findPage());
      return;
    }
    Events.getInstance().activate(this);
  }

  /**
   * Creates or removes the hint tooltip.
   */
  private void updateHint(boolean toggle) {
    if (!toggle) {
      if (this.hintTooltip != null) {
        ScreenManager.removeItem(this.hintTooltip);
        this.hintTooltip = null;
      }
    } else {
      // A hint needs updates enabled, no tooltip already shown, and hint text.
      if (canUpdate() && this.hintTooltip == null && hasText()) {
        try {
          this.hintTooltip = Tooltip.create(this,(byte)1,this.text,null,(byte)0,null,null);
        } catch (OutOfMemoryError oome) {
          // ignore; not showing the hint should not be fatal
        }
      }
    }
  }

  /**
   * Handles idle codes: 1500 shows the hint, 0 hides it and returns false.
   */
  public final boolean handle(int code) {
    // Codes other than 1500 and 0 change nothing and return true.
    boolean rv=true;
    if (code == 1500) {
      updateHint(true);
    } else if (code == 0) {
      updateHint(false);
      rv=false;
    }
    return rv;
  }

  /**
   * The default implementation does not handle the command.
   */
  public boolean handleCommand(HintPopup command)
  {
    boolean handled = false;

    return handled;
  }
  /**
   * Creates the command in the enclosing page's overlay, or adds the existing one again.
   */
  public final HintPopup resolveCommand(HintPopup oldCmd, byte align, byte labelId, String text) {
    HintPopup command=oldCmd;
    if (this.commandsEnabled) {
      Navigator page = findPage();
      if (page != null) {
        // The first call creates the command; later calls add the same object again, so callers
        // must keep the returned value.
        if (command==null) {
          command=page.commandLayer.createCommand(align, labelId,text,this);
        } else {
          page.commandLayer.addCommand(command);
        }
      }
    }
    return command;
  }
  /**
   * Removes the command from the enclosing page's overlay.
   */
  public final void releaseCommand(HintPopup command) {
    if (command != null) {
      Navigator page = findPage();
      if (page!=null) {
        page.commandLayer.removeCommand(command);
      }
    }
  }

  /**
   * Reads the state of this node from storage.
   * @return true if a stored state was read
   */
  public final boolean loadState() {
    boolean loaded = false;
    String key = getStorageKey();
    byte[] data;
    // Missing or empty data counts as not loaded.
    if ((data = Storage.getInstance().read(key)) != null && data.length > 0) {
      DataStreamReader reader = DataStreamReader.wrap(data);
      try {
        // A failing read leaves loaded false, though part of the state may already be applied.
        readState(reader);
        loaded = true;
      } catch (Throwable e) {
        e.printStackTrace();
      }
      // The reader is closed whether or not reading succeeded.
      try {
        reader.close();
      } catch (Throwable e) {}
    }
    return loaded;
  }

  /**
   * Writes the state of this node to storage, if it wrote anything.
   */
  public final void saveState() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataWriter writer = new DataWriter(stream);
    try {
      writeState(writer);
      // If nothing was written, storage is not touched and an earlier stored state remains.
      if (stream.size() > 0) {
        Storage.getInstance().write(getStorageKey(), stream.toByteArray());
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    // Each close is tried on its own so one failure does not skip the other.
    try {
      writer.close();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    try {
      stream.close();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the storage key of this node, built from the page and component ids.
   */
  public String getStorageKey() {
    Navigator page = findPage();
    // The key is majorId-pageComponentId-componentId, e.g. "7-12-5"; without a page both page
    // parts are 0.
    return "" + (page != null ? page.majorId : 0L) + "-" + (page != null ? page.componentId : 0L) + "-" + componentId;
  }

  public final void setEnabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      // Only a focused node changes its idle registration; disabling also dismisses the hint.
      if (focused) {
        if (this.enabled) {
          IdleManager.getInstance().addListener(this);
          return;
        }
        IdleManager.getInstance().removeListener(this);
        updateHint(false);
      }
    }
  }

  final public boolean canUpdate() {
    // Both this node's enabled flag and the global debug flag are needed.
    if (this.enabled && debug) {
      return true;
    }
    return false;
  }
  /**
   * Returns true if this component has hint text.
   */
  public final boolean hasText() {
    if ((this.text != null && this.text.length() > 0)) {
      return true;
    }
    return false;
  }

  public boolean isFocusable() {
    return focusable;
  }

  /**
   * Removes this node from the stack of its page, as when a tap outside closes it.
   */
  public void dismiss() {
    Navigator page = findPage();
    if (page != null) {
      page.remove(this);
    }
  }

}

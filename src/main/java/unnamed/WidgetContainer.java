/*
 * Keeps child nodes in a vector in insertion order and, when the constructor asks for it, a second
 * focus order of the same nodes sorted by row. Lifecycle calls, ticking, property export, stream
 * reads and writes and the three paint passes go to this node first and then to each child in
 * insertion order. Focus is one index into the focus order: focusAt sets it and notifies and
 * repaints the old and new children, and unfocusChild clears it. Key and pointer events try focus
 * moves or the focused child before the superclass. buildPopups puts key-name tooltips over the
 * children and disables them until clearPopups runs.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class WidgetContainer extends UiNode {

    /**
     * Pass selectors for paintChildren: paint uses DRAW_PASS, paintDecor uses DECOR_PASS and
     * paintOverlay uses OVERLAY_PASS.
     */
    private static final byte DECOR_PASS = 1;
    private static final byte DRAW_PASS = 0;
    private static final byte OVERLAY_PASS = 2;

    /**
     * When true, moveFocus continues from the other end of the focus order instead of stopping at
     * an end.
     */
    public boolean wrapAround;
    /**
     * Chooses how handleKey moves focus: by direction through focusDirection when true, or only
     * previous and next on keys 1 and 2 when false.
     */
    public boolean autoFocus = true;
    /**
     * Gates focusByType from handleKey and the building of key-name popups.
     */
    public boolean keyNavigation = false;

    /**
     * Every child in insertion order; it drives lifecycle calls, painting, serialization and hit
     * tests when there is no focus order.
     */
    private Vector children = new Vector();
    /**
     * Null unless the constructor asked for a focus order. It holds the same children sorted by
     * ascending row, with equal rows kept in insertion order.
     */
    private Vector focusOrder;
    /**
     * Index into focusOrder of the focused child, or -1 for none; it is only ever set to other
     * values when focusOrder exists.
     */
    private int focusIndex;
    /**
     * Non-null only between buildPopups and clearPopups, which is exactly what hasPopups reports.
     */
    private Vector popups;
    /**
     * The last direction that actually moved focus through focusDirection; it stays 0 until then,
     * and canMove then treats it as 1.
     */
    private byte lastDirection;

    public WidgetContainer(UiNode parent, boolean useFocusOrder) {
        super(parent);
        wrapAround = true;
        focusIndex = -1;

        if (useFocusOrder) {
            focusOrder = new Vector();
        }
    }

    public final boolean hasFocusOrder() {
        if (focusOrder != null) {
            return true;
        }
        return false;
    }

    public final void addChild(UiNode widget) {
        try {
            // Only visible widgets are checked against the screen manager registry: when a widget
            // with the same componentId is already registered, that instance is added instead of
            // the new one.
            if (widget.visible) {
                ScreenManager screenManager = ScreenManager.getInstance();
                UiNode existing = screenManager.findWidget(widget.componentId);
                if (existing != null) {
                    widget = existing;
                } else {
                    screenManager.register(widget);
                }
            }
            children.addElement(widget);
            // Reassigned even for a reused registered instance, so that widget now reports this
            // container as its parent.
            widget.parent = this;
            if (hasFocusOrder()) {
                // keep the focus order sorted by row
                boolean inserted = false;
                for (int i = 0; inserted == false && i < focusOrder.size(); i++) {
                    UiNode nextChild = (UiNode) focusOrder.elementAt(i);
                    // Strict comparison keeps equal rows in insertion order: with rows 1, 2, 2, 3,
                    // a new row 2 child goes in before the 3, at index 3.
                    if (widget.row < nextChild.row) {
                        focusOrder.insertElementAt(widget, i);
                        inserted = true;
                    }
                }

                if (inserted == false) {
                    focusOrder.addElement(widget);
                }
            }
        } catch (OutOfMemoryError oomEx) {
            Logger.getInstance().logEntry((byte) 1, (short) 1000, null, 21);
        }
    }

    public final UiNode[] getChildren() {
        // Returns a new array, so changes to it do not alter the children vector.
        UiNode[] widgets = new UiNode[children.size()];
        children.copyInto(widgets);
        return widgets;
    }

    public final boolean moveFocus(boolean forward) {
        boolean moved = false;
        // Does nothing while no child is focused, since the search starts from focusIndex.
        if (hasFocusOrder() && focusOrder.size() > 0 && focusIndex != -1) {
            int size = focusOrder.size();
            int dir = forward ? 1 : -1;
            int index = focusIndex;
            for (index += dir; index != focusIndex;) {
                // past either end: stop, or wrap to the other end when allowed
                if ((index < 0 || index == size) && (!wrapAround || (index = index < 0 ? size - 1 : 0) == focusIndex)) {
                    break;
                }
                UiNode next = (UiNode) focusOrder.elementAt(index);
                if (next.isShown()) {
                    focusAt(index);
                    moved = true;
                    break;
                }
                index += dir;
            }
        }

        return moved;
    }

    /**
     * Moves focus to the widget when it is in the focus order. An absent or already-focused widget
     * causes no change.
     */
    public final void focusChild(UiNode widget) {
        if (hasFocusOrder()) {
            int index = 0;
            Enumeration e = focusOrder.elements();
            while (e.hasMoreElements()) {
                // Compares by identity, so an equal but distinct node is not found.
                if (e.nextElement() == widget) {
                    focusAt(index);
                    break;
                }
                index++;
            }
        }
    }

    /**
     * Clears focusIndex whenever the given widget was focused. It repaints through show when
     * onFocusChange reports true, otherwise through paintSelf.
     */
    public final void unfocusChild(UiNode widget, boolean repaint) {
        if (widget.focused) {
            widget.focused = false;
            focusIndex = -1;
            if (widget.onFocusChange()) {
                if (repaint) {
                    widget.show(true);
                }
            } else {
                if (repaint) {
                    widget.paintSelf(true);
                }
            }
            // After onFocusChange, as in focusAt: its handlers may still ask the page about the
            // focus.
            onChildFocus(null);
        }
    }

    public final boolean focusByType(byte type) {
        boolean focused = false;
        if (hasFocusOrder() && keyNavigation) {
            Enumeration e = focusOrder.elements();
            while (e.hasMoreElements() && !focused) {
                UiNode next = (UiNode) e.nextElement();
                // The key value is matched against each child's type; the first shown match in
                // focus order wins.
                if (next.type == type && next.isShown()) {
                    // focusChild searches the focus order again to find this child's index.
                    focusChild(next);
                    focused = true;
                }
            }
        }
        return focused;
    }

    public final UiNode childAt(int x, int y) {
        UiNode widget = null;
        // Prefers the focus order, so when children overlap the one with the lowest row wins. The
        // point is compared with child bounds as they are, which are relative to this container.
        Enumeration e = (focusOrder != null) ? focusOrder.elements() : children.elements();
        while (e.hasMoreElements() && widget == null) {
            UiNode next = (UiNode) e.nextElement();
            if (next.bounds.contains(x, y)) {
                widget = next;
            }
        }
        return widget;
    }

    public UiNode getFocused() {
        UiNode focused = null;
        if (focusIndex != -1) {
            // Safe only because focusIndex leaves -1 solely when a focus order exists.
            focused = (UiNode) focusOrder.elementAt(focusIndex);
        }
        return focused;
    }

    /**
     * Searches direct children only and returns the first match, or null.
     */
    public final UiNode findById(long componentId) {
        UiNode found = null;
        Enumeration e = children.elements();
        while (found == null && e.hasMoreElements()) {
            UiNode child = (UiNode) e.nextElement();
            if (child.componentId == componentId) {
                found = child;
            }
        }

        return found;
    }

    public final void putProperties(Hashtable properties) {
        // This node writes its own properties first, then each child writes into the same table,
        // so a child can overwrite a key set earlier.
        super.putProperties(properties);
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiNode child = (UiNode) e.nextElement();
            child.putProperties(properties);
        }
    }

    public boolean readChild(DataStreamReader in) throws IOException {
        boolean loaded = super.readChild(in);
        // Uses |= so the children are read even when this node's own read reported true; the
        // result is true if any read did.
        loaded |= loadChildren(in);
        return loaded;
    }

    public boolean loadChildren(DataStreamReader in) throws IOException {
        boolean loaded = false;
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiNode child = (UiNode) e.nextElement();
            // |= rather than ||, so every child reads from the stream whatever earlier children
            // returned.
            loaded |= child.readChild(in);
        }
        return loaded;
    }

    public void writeState(DataWriter out) throws IOException {
        // Writes this node first, then each child in insertion order.
        super.writeState(out);
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiNode child = (UiNode) e.nextElement();
            child.writeState(out);
        }
    }

    public final boolean isFocusable() {
        // True only when this node and every child are focusable; the loop stops at the first
        // child that is not.
        boolean focusable = super.isFocusable();
        if (focusable) {
            Enumeration e = children.elements();
            while (e.hasMoreElements() && focusable) {
                UiNode child = (UiNode) e.nextElement();
                focusable = child.isFocusable();
            }
        }
        return focusable;
    }

    public void onLayout() {
        try {
            // Errors from this node's own layout are swallowed, so the children are still laid
            // out.
            super.onLayout();
        } catch (Throwable err) {
        }

        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiNode child = (UiNode) e.nextElement();
            try {
                // Each child's errors are swallowed separately, so one failing child does not stop
                // its siblings.
                child.onLayout();
            } catch (Throwable err) {
            }
        }
    }

    public void onRemove() {
        super.onRemove();

        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiNode child = (UiNode) e.nextElement();
            child.onRemove();
        }

        // Removes any tooltips still shown, after the children have been told.
        clearPopups();
    }

    public final void onShow() {
        super.onShow();

        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiNode child = (UiNode) e.nextElement();
            child.onShow();
        }
    }

    public final void onHide() {
        super.onHide();

        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiNode child = (UiNode) e.nextElement();
            child.onHide();
        }
    }

    public void tick() {
        // Children tick only when this container ticks, and each child is checked again for
        // tickable and a visible chain.
        if (tickable && isVisibleChain()) {
            super.tick();

            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                UiNode child = (UiNode) e.nextElement();
                if (child.tickable && child.isVisibleChain()) {
                    child.tick();
                }
            }
        }
    }

    public void onRelease() {
        super.onRelease();

        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiNode child = (UiNode) e.nextElement();
            child.onRelease();
        }
    }

    public final void relinkChildren() {
        Enumeration e = children.elements();
        // The enumeration gives no position, so index tracks each child's slot for setElementAt.
        int index = 0;
        while (e.hasMoreElements()) {
            UiNode child = (UiNode) e.nextElement();
            if (child.visible) {
                UiNode existing = ScreenManager.getInstance().findWidget(child.componentId);
                // A visible child is swapped for the registered instance with the same
                // componentId, and its slot in the focus order is replaced too, so both vectors
                // hold the same object.
                if (existing != null && existing != child) {
                    children.setElementAt(existing, index);
                    if (focusOrder != null) {
                        int prevFocusIndex = focusOrder.indexOf(child);
                        if (prevFocusIndex != -1) {
                            focusOrder.setElementAt(existing, prevFocusIndex);
                        }
                    }
                    child = existing;
                }
                child.parent = this;
            }
            index++;
        }
    }

    public void onPause() {
        super.onPause();

        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiNode child = (UiNode) e.nextElement();
            child.onPause();
        }
    }

    public void onResume() {
        super.onResume();

        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiNode child = (UiNode) e.nextElement();
            child.onResume();
        }
    }

    public void paint(Graphics g, int rootX, int rootY, int viewWidth, int viewHeight, boolean withForeground) {
        boolean initialSelfPaint = selfPaint;
        // selfPaint is forced false while this node and its children draw and restored before
        // paintDecorations, which then runs with the caller's value.
        selfPaint = false;
        super.paint(g, rootX, rootY, viewWidth, viewHeight, withForeground);
        // Children draw after this node, so they appear over it; decorations come after both.
        paintChildren(DRAW_PASS, g, rootX, rootY, withForeground);
        selfPaint = initialSelfPaint;
        paintDecorations(g, rootX, rootY, viewWidth, viewHeight);
    }

    public void paintOverlay(Graphics g, int rootX, int rootY, int viewWidth, int viewHeight, boolean withForeground) {
        super.paintOverlay(g, rootX, rootY, viewWidth, viewHeight, withForeground);
        paintChildren(OVERLAY_PASS, g, rootX, rootY, withForeground);
    }

    public void paintDecor(Graphics g, int rootX, int rootY, int viewWidth, int viewHeight, boolean withForeground) {
        super.paintDecor(g, rootX, rootY, viewWidth, viewHeight, withForeground);
        paintChildren(DECOR_PASS, g, rootX, rootY, withForeground);
    }

    /**
     * Children are drawn at rootX/rootY plus their own position, with their own size. Nothing is
     * drawn unless withForeground is set and the chain is visible.
     */
    public final void paintChildren(byte pass, Graphics g, int rootX, int rootY, boolean withForeground) {
        // Children always receive true for withForeground, whatever this container was given.
        if (isVisibleChain() && withForeground) {
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                UiNode child = (UiNode) e.nextElement();
                switch (pass) {
                    case DRAW_PASS:
                        // Example: rootX 10 with a child at x 5 draws that child at 15, using the
                        // child's own width and height as the view size.
                        child.paint(g, rootX + child.bounds.position.x, rootY + child.bounds.position.y, child.bounds.size.x, child.bounds.size.y, true);
                        break;

                    case OVERLAY_PASS:
                        child.paintOverlay(g, rootX + child.bounds.position.x, rootY + child.bounds.position.y, child.bounds.size.x, child.bounds.size.y, true);
                        break;

                    case DECOR_PASS:
                        child.paintDecor(g, rootX + child.bounds.position.x, rootY + child.bounds.position.y, child.bounds.size.x, child.bounds.size.y, true);
                        break;
                }
            }
        }
    }

    public boolean forwardCommand(byte type, byte key) {
        boolean executed = false;
        // The focused child gets the command first; this node's own handling runs only when the
        // child returns false.
        UiNode focused = getFocused();
        if (focused != null) {
            executed = focused.forwardCommand(type, key);
        }

        if (executed == false) {
            executed = super.forwardCommand(type, key);
        }

        return executed;
    }

    public boolean handleKey(byte type, byte key) {
        boolean handled = false;

        if (hasFocusOrder()) {
            if (type == 0) {
                // Any type 0 key clears the popups first, whether or not it goes on to move focus.
                if (hasPopups()) {
                    clearPopups();
                }
                if (keyNavigation) {
                    handled = focusByType(key);
                    if (handled) {
                        // After focusByType, getFocused returns the child just given focus.
                        UiNode focused = getFocused();
                        if (focused != null) {
                            focused.pressSelect();
                        }
                    }
                }
                if (!handled) {
                    if (autoFocus) {
                        handled = focusDirection(key);
                    } else {
                        // Without autoFocus only keys 1 and 2 move focus, backward and forward
                        // through the focus order.
                        if (key == 1) {
                            handled = moveFocus(false);
                        } else if (key == 2) {
                            handled = moveFocus(true);
                        }
                    }
                }
            }
        }
        if (!handled) {
            // Reached when there is no focus order, when the type is not 0, or when no focus move
            // took the key.
            handled = super.handleKey(type, key);
        }

        return handled;
    }

    public boolean onPress(byte type, int x, int y) {
        boolean handled = false;
        UiNode focused = getFocused();
        if (focused != null) {
            // Only the focused child can take a press, and only inside its bounds; the point is
            // shifted into its coordinates, so (30, 40) over a child at (10, 20) becomes (20, 20).
            if (focused.bounds.contains(x, y)) {
                handled = focused.onPress(type, x - focused.bounds.position.x, y - focused.bounds.position.y);
            }
        }
        if (!handled) {
            handled = super.onPress(type, x, y);
        }

        return handled;
    }

    public boolean onClick(byte type, int x, int y) {
        boolean handled = false;

        if (hasPopups()) {
            // Any click type clears the popups before hit testing.
            clearPopups();
        }

        // A type 2 click on a shown unfocused child focuses it and notifies the screen manager. On
        // the focused child it calls pressSelect. Elsewhere, a focused Menu advances its own
        // focus.
        if (hasFocusOrder() && type == 2) {
            UiNode focus = childAt(x, y);
            if (focus != null && focus.isShown()) {
                if (focus.isShown()) {
                    if (!focus.focused) {
                        focusChild(focus);
                        ScreenManager.getInstance().notifyChange(1);
                    } else {
                        focus.pressSelect();
                    }
                    handled = true;
                }
            } else {
                focus = getFocused();
                if ((focus != null) && (focus instanceof Menu)) {
                    // A click outside every shown child, while a Menu holds focus, advances that
                    // menu's own focus.
                    handled = ((Menu) focus).moveFocus(true);
                }
            }
        }

        if (!handled) {
            // Also reached when there is no focus order or the type is not 2.
            handled = super.onClick(type, x, y);
        }

        return handled;
    }

    public boolean onDrag(byte type, int x, int y) {
        boolean handled = false;

        // The point comes in container-local coordinates, as in onPress (Navigator and
        // ScreenManager pass it relative to the node), and the hit test uses them as they are.
        UiNode focused = getFocused();
        if (focused != null) {
            if (focused.bounds.contains(x, y)) {
                // The focused child receives the drag in its own coordinates, as in onPress.
                handled = focused.onDrag(type, x - focused.bounds.position.x, y - focused.bounds.position.y);
            }
        }
        if (!handled) {
            handled = super.onDrag(type, x, y);
        }

        return handled;
    }

    private UiNode findNearest(UiNode reference, int destinationRow) {
        UiNode nearest = null;
        // Example: reference centre 50 with candidates at 40 then 70 keeps 40, since 10 < 20.
        int nearestCenter = 0;
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiNode child = (UiNode) e.nextElement();
            // Candidates must be on destinationRow and shown; with equal distances the earlier
            // child is kept, because the comparison is strict.
            if (child != reference && child.row == destinationRow && child.isShown()) {
                int referenceCenter = reference.bounds.getCenterX();
                int childCenter = child.bounds.getCenterX();
                if (nearest == null || AlphaRenderer.abs(referenceCenter - childCenter) < AlphaRenderer.abs(referenceCenter - nearestCenter)) {
                    nearest = child;
                    nearestCenter = childCenter;
                }
            }
        }
        return nearest;
    }

    private void focusAt(int newIndex) {
        // No change when there is no focus order, the index is past the end, or it is already
        // focused.
        if (!hasFocusOrder() || newIndex >= focusOrder.size() || focusIndex == newIndex) {
            return;
        }

        UiNode oldChild = null;
        UiNode newChild = null;
        boolean oldChildRedraw = false;
        boolean newChildRedraw = false;

        if (focusIndex != -1) {
            oldChild = (UiNode) focusOrder.elementAt(focusIndex);
            // The old child loses focus before the new one gains it, so onFocusChange never sees
            // two focused children.
            oldChild.focused = false;
            oldChildRedraw = oldChild.onFocusChange();
        }

        if (newIndex != -1) {
            // take the first shown child starting at newIndex, wrapping around
            int step = 0;
            int resolvedIndex = 0;
            int size = focusOrder.size();
            do {
                // Example: size 5 and newIndex 3 try indexes 3, 4, 0, 1 and 2 in that order. When
                // none of them is shown, focus ends at -1.
                resolvedIndex = (step + newIndex) % size;
                newChild = (UiNode) focusOrder.elementAt(resolvedIndex);
                if (newChild == null || !newChild.isShown()) {
                    newChild = null;
                }
            } while (newChild == null && ++step < size);

            if (newChild != null) {
                newChild.focused = true;
                newChildRedraw = newChild.onFocusChange();
            }
            // The index actually focused is stored, which can differ from the one asked for.
            newIndex = newChild != null ? resolvedIndex : -1;
        }

        focusIndex = newIndex;

        // Runs after the focus fields are updated but before any repaint, so the hook sees the new
        // state.
        onChildFocus(newChild);

        if (oldChild != null) {
            if (oldChildRedraw) {
                oldChild.show(true);
            } else {
                // The old child always repaints, through show when its onFocusChange returned true
                // and otherwise through paintSelf; the new child repaints only in the first case.
                oldChild.paintSelf(true);
            }
        }

        if (newChild != null && newChildRedraw) {
            newChild.show(true);
        }
    }

    public final boolean canMove() {
        boolean moved = true;
        // With no earlier move, direction 1 is tried first.
        if (lastDirection == 0) {
            lastDirection = 1;
        }
        if (!focusDirection(lastDirection)) {
            // When the last direction finds nothing, the direction GameView.getOpposite gives for
            // it is tried. The method actually moves focus; it returns false only when neither try
            // moved it.
            if (!focusDirection(GameView.getOpposite(lastDirection))) {
                moved = false;
            }
        }
        return moved;
    }

    public final int countVisible() {
        int count = 0;
        if (focusOrder != null) {
            Enumeration e = focusOrder.elements();
            while (e.hasMoreElements()) {
                UiNode item = (UiNode) e.nextElement();
                // Counts only focus-order children that have shown, tickable and pressed all set;
                // it returns 0 without a focus order.
                if (item.shown && item.tickable && item.pressed) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Hook with no effect here. focusAt calls it with the newly focused child or null, and
     * unfocusChild calls it with null.
     */
    public void onChildFocus(UiNode focused) {
    }

    public final void buildPopups() {
        if (keyNavigation && isVisibleChain()) {
            // Needs a focus order, since the vector is sized from it.
            popups = new Vector(focusOrder.size());
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                UiNode child = (UiNode) e.nextElement();
                // Every child is disabled, not only the ones that get a tooltip.
                child.setEnabled(false);

                // Only shown children whose type is between 1 and 21 get a tooltip, labelled with
                // the canvas key name for that type and padded with spaces.
                if (child.type > 0 && child.type < 22 &&
                        child.isShown()) {
                    try {
                        ScreenManager screenManager = ScreenManager.getInstance();
                        Tooltip popup = Tooltip.create(child, (byte) 2, new StringBuffer().append(" ").append(screenManager.canvas.getKeyName(child.type)).append(" ").toString(), null, (byte) 0, null, null);
                        popups.addElement(popup);
                    } catch (OutOfMemoryError oomEx) {
                    }
                }
            }
        }
    }

    public final void clearPopups() {
        if (popups != null && !popups.isEmpty()) {
            Enumeration e = popups.elements();
            while (e.hasMoreElements()) {
                Tooltip popup = (Tooltip) e.nextElement();
                ScreenManager.removeItem(popup);
            }
            popups.removeAllElements();

            e = children.elements();
            while (e.hasMoreElements()) {
                UiNode child = (UiNode) e.nextElement();
                child.setEnabled(true);
            }
        }
        // popups is always left null, so hasPopups turns false even when the vector was empty.
        if (popups != null) {
            popups = null;
        }
    }

    public final boolean hasPopups() {
        if (popups != null) {
            return true;
        }
        return false;
    }

    public final boolean focusDirection(byte direction) {
        boolean moved = false;
        UiNode reference = getFocused();
        if (reference != null) {
            UiNode destination = null;

            // Directions 3 and 4 search the same row to the left and right. 1 and 2 move to an
            // earlier or later row, or within the row by y. Any other value does nothing.
            if (direction == 4 || direction == 3) {
                destination = findInDirection(reference, reference.row, direction == 4);
            } else if (direction == 1 || direction == 2) {
                destination = findNextFocus(reference, direction == 2);
            }

            if (destination != null) {
                // Updated only when focus actually moves, which canMove relies on.
                lastDirection = direction;
                focusChild(destination);
                moved = true;
            }
        }

        return moved;
    }

    public final UiNode findInDirection(UiNode reference, int rowIndex, boolean right) {
        UiNode nearest = null;
        // Candidates must overlap a rectangle the size of this container at the origin, which is
        // compared with child bounds relative to this container.
        Rect viewport = new Rect(0, 0, bounds.size.x, bounds.size.y);
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiNode child = (UiNode) e.nextElement();
            if (child != reference && child.row == rowIndex && child.isShown() && Rect.intersect(viewport, child.bounds, null)) {
                if (right) {
                    // Going right keeps the candidate with the smallest x beyond the reference;
                    // with the reference at x 10 and candidates at 40 then 25, it ends with 25.
                    // Going left mirrors this with the largest x below it.
                    if (reference.bounds.position.x < child.bounds.position.x) {
                        if (nearest == null) {
                            nearest = child;
                        } else if (child.bounds.position.x < nearest.bounds.position.x) {
                            nearest = child;
                        }
                    }
                } else if (reference.bounds.position.x > child.bounds.position.x) {
                    if (nearest == null) {
                        nearest = child;
                    } else if (child.bounds.position.x > nearest.bounds.position.x) {
                        nearest = child;
                    }
                }

                // When a later child has the same x as the current pick, the one closer in y to
                // the reference wins.
                if (nearest != null && child != nearest && child.bounds.position.x == nearest.bounds.position.x) {
                    if (AlphaRenderer.abs(reference.bounds.position.y - child.bounds.position.y) < AlphaRenderer.abs(reference.bounds.position.y - nearest.bounds.position.y)) {
                        nearest = child;
                    }
                }
            }
        }

        return nearest;
    }

    public final UiNode findNextFocus(UiNode origin, boolean forward) {
        UiNode next = null;
        int rowCandidate = -1;
        Vector rowCandidates = null;
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiNode iterator = (UiNode) e.nextElement();
            if (iterator.isShown()) {
                if (forward) {
                    // Forward picks the smallest row greater than the origin's row, backward the
                    // largest smaller one: with rows 0, 2 and 5 and the origin on row 2, forward
                    // gives 5 and backward gives 0.
                    if (origin.row < iterator.row) {
                        if (rowCandidate == -1 || rowCandidate > iterator.row) {
                            rowCandidate = iterator.row;
                        }
                    }
                } else if (origin.row > iterator.row) {
                    if (rowCandidate == -1 || rowCandidate < iterator.row) {
                        rowCandidate = iterator.row;
                    }
                }
            }
        }
        if (rowCandidate != -1) {
            // Within that row, the child whose centre x is closest to the origin's wins.
            next = findNearest(origin, rowCandidate);
        } else {
            // With no row beyond the origin, the search stays in its own row and moves by y
            // instead.
            rowCandidates = collectRow(origin, origin.row, forward);
            UiNode nearest = null;
            UiNode candidate = null;

            for (int i = 0; i < rowCandidates.size(); i++) {
                candidate = (UiNode) rowCandidates.elementAt(i);
                // The list runs from closest to farthest in y, so with equal x distances the child
                // closer in y wins through the strict comparison.
                if (nearest == null || AlphaRenderer.abs(candidate.bounds.position.x - origin.bounds.position.x) < AlphaRenderer.abs(nearest.bounds.position.x - origin.bounds.position.x)) {
                    nearest = candidate;
                }
            }
            next = nearest;
        }
        return next;
    }

    /**
     * Collects shown children of the row that lie below the reference (forward) or above it
     * (backward), ordered from closest in y to farthest.
     */
    private Vector collectRow(UiNode reference, int row, boolean forward) {
        Vector rowCandidates = new Vector();
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            UiNode iterator = (UiNode) e.nextElement();
            if (iterator.row == row && iterator.isShown()) {
                if (forward) {
                    if (iterator.bounds.position.y > reference.bounds.position.y) {
                        boolean inserted = false;
                        for (int i = 0; i < rowCandidates.size() && inserted == false; i++) {
                            UiNode temp = (UiNode) rowCandidates.elementAt(i);
                            // Forward sorts by ascending y: with the reference at y 50 and
                            // candidates at 90 then 60, the list becomes 60, 90.
                            if (iterator.bounds.position.y < temp.bounds.position.y) {
                                rowCandidates.insertElementAt(iterator, i);
                                inserted = true;
                            }
                        }
                        if (inserted == false) {
                            rowCandidates.addElement(iterator);
                        }
                    }
                } else if (iterator.bounds.position.y < reference.bounds.position.y) {
                    boolean inserted = false;
                    for (int i = 0; i < rowCandidates.size() && inserted == false; i++) {
                        UiNode temp = (UiNode) rowCandidates.elementAt(i);
                        // Backward sorts by descending y, so the first entry is again the one
                        // closest above the reference.
                        if (iterator.bounds.position.y > temp.bounds.position.y) {
                            rowCandidates.insertElementAt(iterator, i);
                            inserted = true;
                        }
                    }
                    if (inserted == false) {
                        rowCandidates.addElement(iterator);
                    }
                }
            }
        }

        return rowCandidates;
    }
}

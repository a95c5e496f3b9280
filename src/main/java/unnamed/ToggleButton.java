/*
 * Abstract control that switches into a pressed panning mode, entered with the select key (code 5)
 * or a pointer press when panEnabled and canAct(5) allow it. While pressed, arrow keys call
 * performAction through tryAction, pointer drags pass the movement to moveTo, and paintForeground
 * draws the arrow images plus a small tracker that updateFrame builds from the subclass's setFrame
 * and setAnchor results. A timer started by updateTracker calls handleTick, which flashes the
 * arrows directly on the canvas. Releasing, through the pressed-mode command, a focus change or
 * setPressed(false), stops the timer and restores the normal command.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ToggleButton extends UiNode implements TickHandler {

    /**
     * Must be true for any press, for arrow drawing and for the select command; the subclass's
     * canAct(5) is checked alongside it.
     */
    public boolean  panEnabled;

    /**
     * When false, the arrows are hidden while pressed but still drawn in the normal state, and
     * handleTick does not flash them.
     */
    public boolean  arrowsVisible = true;

    /**
     * Pan mode flag. Only setPressed changes it, so the tracker timer, the commands and the page
     * focus timer stay in step with it.
     */
    private boolean  pressed;

    private boolean  suspended;

    /**
     * Last pointer position. Each drag moves by the difference from it and then overwrites it.
     */
    private Point   pressPoint = new Point();

    /**
     * Command added while pressed; handleCommand releases the node when it receives exactly this
     * command.
     */
    private HintPopup  activeItem;

    /**
     * Shared by all instances and loaded once, by the first constructor to run.
     */
    public static ImageSet   images;

    /**
     * Timer task that flashes the arrows; it is non-null only while the flashing runs.
     */
    private ItemBase blinkTask;
    /**
     * alpha bounces between 0 and 255 by step per tick, and the sign of step picks the on or off
     * blink image.
     */
    private int alpha;
    private int step = 10;
    /**
     * Screen position of the node's bounds, captured when the flashing starts, because handleTick
     * draws straight onto the canvas.
     */
    private int offsetX, offsetY;

    /**
     * Tracker geometry in units scaled down by 20. updateFrame fills these fields, and onRemove
     * clears them.
     */
    private Rect    frame;
    private Point   cursorPoint;

    public ToggleButton(UiNode parent) {
        super(parent);

        if (images == null) images = ScreenManager.loadImages();
    }

    public void onRemove() {
        super.onRemove();

        frame = null;
        cursorPoint = null;
    }

    public boolean  handleKey(byte type, byte code) {

        boolean keyHandled = false;

        // Only a type 0 key can enter pan mode.
        if (type == 0) {
            switch (code) {
                case 5  :
                {
                    if (!pressed && panEnabled && canAct((byte) 5)) {
                        Events.getInstance().capture(this);
                        awaitingKey = false;
                        setPressed(true);
                        keyHandled = true;
                    }

                    break;
                }
            }
        }

        // if not treat by select, then check the following
        if (keyHandled == false && pressed) {
            // While pressed, direction codes 1 to 4 map to actions 3, 4, 1 and 2, each with step
            // 2, for both key types 0 and 1. An action that canAct refuses falls through to the
            // base class.
            if (type == 0 ||
                    type == 1) {
                switch (code) {
                    case 1:
                    {
                        keyHandled = tryAction((byte) 3, (byte) 2);
                        break;
                    }

                    case 2:
                    {
                        keyHandled = tryAction((byte) 4, (byte) 2);
                        break;
                    }

                    case 3:
                    {
                        keyHandled = tryAction((byte) 1, (byte) 2);
                        break;
                    }

                    case 4:
                    {
                        keyHandled = tryAction((byte) 2, (byte) 2);
                        break;
                    }

                }
            }
        }

        // Unhandled keys go to the base class, including select while the node is already pressed.
        if (keyHandled == false)
            keyHandled  = super.handleKey(type, code);

        return keyHandled;
    }

    public final boolean handleCommand(HintPopup command) {
        boolean handled = false;

        // Only the command added by a press releases it.
        if (command == activeItem) handled = setPressed(false);

        if (!handled)  handled = super.handleCommand(command);

        return handled;
    }

    public final boolean    handlePointer(byte action, int x, int y) {
        boolean bHandled = false;

        // A press that starts pan mode also falls into the pressed branch below, so the same event
        // records the start point and unblocks the screen.
        if (pressed == false && action == 0 && panEnabled && canAct((byte) 5)) {
            Events.getInstance().capture(this);
            awaitingKey = false;
            setPressed(true);
            bHandled = true;
        }

        // if not treat by select, then check the following
        if (pressed) {
            // Action 0 records the start point, action 1 drags and action 2 ends the gesture. A
            // drag passes the old position minus the new one: moving from (50, 50) to (60, 45)
            // calls moveTo(-10, 5) and then refreshes the tracker.
            if (action == 0) {
                pressPoint.x = x;
                pressPoint.y = y;

                // The screen stays unblocked for the length of the gesture and is blocked again on
                // action 2.
                ScreenManager.getInstance().setBlocked(false);

                bHandled = true;
            } else if (action == 1) {
                // move object anchor
                moveTo(pressPoint.x- x, pressPoint.y - y);

                pressPoint.x = x;
                pressPoint.y = y;
                updateFrame();

                show(true);

                bHandled = true;
            } else if (action == 2) {
                ScreenManager.getInstance().setBlocked(true);

                bHandled = true;
            }
        }

        // Calls the base onClick directly, since this class's onClick would route straight back
        // here.
        if (!bHandled) bHandled = super.onClick(action, x, y);

        return bHandled;
    }

    /**
     * All pointer callbacks funnel into handlePointer: onPress keeps its type, a drag becomes
     * action 1 and a click becomes action 2.
     */
    public boolean onPress(byte type, int x, int y) {
        return handlePointer(type, x, y);
    }

    public boolean onDrag(byte modifiers, int x, int y) {
        return handlePointer((byte) 1, x, y);
    }

    public boolean onClick(byte modifiers, int x, int y) {
        return handlePointer((byte) 2, x, y);
    }

    public boolean onFocusChange() {

        // Unless the node is suspended, every focus change releases it and re-blocks the screen.
        if (!suspended) {
            setPressed(false);
            ScreenManager.getInstance().setBlocked(true);
        }

        return super.onFocusChange();
    }

    public final void    onShow() {
        super.onShow();

        // Restarts the flashing only if the node is shown again while still pressed.
        if (pressed)
            updateTracker(true);
    }

    public final void    onHide() {
        super.onHide();

        updateTracker(false);
    }

    public final void  onSelect() {
        // Refreshes the command field through resolveCommand only while panning is allowed.
        // setPressed calls this on release to bring back the command that a press cleared.
        if (panEnabled && canAct((byte) 5)) {
            command = resolveCommand(command, (byte) 2,
                           (byte) 8, null);
        }
    }

    /**
     * Returns true only on a real state change. A press requires panEnabled and canAct(5), and it
     * fills frame and cursorPoint before any pressed paint uses them.
     */
    private boolean setPressed(boolean down) {
        boolean bHandled = false;

        if (down && panEnabled && !pressed && canAct((byte) 5)) {
            pressed = true;
            bHandled = true;
        }

        if (!down && pressed) {
            pressed = false;
            bHandled = true;
        }

        if (bHandled) {

            // setBlink is empty here, so any reaction to the new state comes from a subclass
            // override.
            setBlink(pressed);

            if (pressed) {
                // The frame is computed before the repaint, which reads frame and cursorPoint.
                updateFrame();

                // add the active item
                activeItem = resolveCommand(activeItem, (byte) 1,
                                     (byte) 7, null);

                // the OUT command replaces the ENTER command while pressed
                clearCommand();

                updateTracker(true);
                show(true);
            } else {
                // Release undoes the press in reverse order: it stops the flashing, drops the
                // pressed-mode command, restores the normal command and repaints.
                updateTracker(false);
                releaseCommand(activeItem);

                onSelect();
                show(true);
            }

            // find parent page and notify the event
            Navigator navigator = findPage();
            if (navigator != null) {
                navigator.updateFocusTimer(pressed);
            }
        }

        return bHandled;
    }

    /**
     * Returns false and repaints nothing when canAct refuses. Otherwise the action runs, the
     * tracker is recomputed from the new state and the node repaints.
     */
    private boolean  tryAction(byte action, byte step) {
        // return status
        boolean   iSuccess = false;

        if (canAct(action)) {
            performAction(action, step);

            updateFrame();

            iSuccess = true;
        }

        if (iSuccess)  show(true);

        return iSuccess;
    }

    /**
     * While pressed, the node reports no root.
     */
    public final UiNode getRoot() {
        if (pressed)
            return null;
        else
            return this;
    }

    public final void    paintForeground(Graphics g, int clipWidth, int clipHeight) {

        Image iImage = (pressed ? images.pressedImage : images.normalImage);

        // Arrows show in the normal state, and while pressed only if arrowsVisible is set; a
        // missing image skips them.
        if ((this.arrowsVisible || !pressed) && panEnabled && canAct((byte) 5) && iImage != null) {
            // One image serves all four directions, and each direction is drawn with its own
            // sprite transform.
            byte[] iArrKeys = new byte[] {1, 2, 3, 4};

            // sprite transforms for each arrow
            int[] iArrAlign = new int[] {2, 0, 6, 5};

            for (int i=0; i<iArrKeys.length; i++) {
                // While pressed, arrows whose action canAct refuses are left out.
                if (!pressed || canAct(iArrKeys[i])) {
                    // The pressed flag also picks the placement: pressed arrows sit against the
                    // edges of the bounds, and normal ones sit beside the centre.
                    Rect iRect = computeBounds(iArrKeys[i], pressed);

                    g.drawRegion(iImage, 0, 0, iImage.getWidth(), iImage.getHeight(), iArrAlign[i],
                            iRect.position.x, iRect.position.y, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // draw the tracker
        if (pressed) {
            // The tracker draws the anchor area as a translucent shadow with a black outline at
            // offset (2, 2), then the frame as a filled, outlined round rectangle at the same
            // offset. The original colour is restored at the end.
            int iClr = g.getColor();

            // draw a shadow to the alpha anchor
            Painter.fillRoundRect(g, 2, 2, cursorPoint.x, cursorPoint.y,  5, 0x55000000);

            g.setColor(0xFF000000);
            Painter.drawRoundRect(g, 2, 2, cursorPoint.x, cursorPoint.y, 5);

            g.setColor(0xFFFFFF00);
            Painter.fillRoundRect(g, 2 + frame.position.x, 2 + frame.position.y, frame.size.x, frame.size.y, 5);

            g.setColor(0xFF000000);
            Painter.drawRoundRect(g, 2 + frame.position.x, 2 + frame.position.y, frame.size.x, frame.size.y, 5);

            g.setColor(iClr);
        }
    }

    /**
     * The size comes from the current image, one pixel larger each way while pressed, and the
     * position is relative to buildBounds. With keepOnlySize true the arrow sits against the
     * matching edge; otherwise it sits beside the centre. Example with bounds of 100 by 60 and a
     * 10 by 8 image, not pressed: the left arrow gets x = 50 - 10 - (4 - 2) = 38 and y = 30 - 4 =
     * 26, and the right arrow gets x = 50 + 4 = 54.
     */
    private Rect computeBounds(byte aKey, boolean keepOnlySize) {
        Rect    retVal = new Rect();

        Image iImage = null;

        if ((iImage = (pressed ? images.pressedImage : images.normalImage)) != null) {
            retVal.size.x = (iImage.getWidth() + (pressed ? 1 : 0));
            retVal.size.y = (iImage.getHeight() + (pressed ? 1 : 0));
        }

        Rect    iRect = buildBounds();

        if (aKey == 1) {
            retVal.position.x = (keepOnlySize ? 1 : ((iRect.size.x / 2) - retVal.size.x - ((retVal.size.y / 2) - 2)));
            retVal.position.y = (iRect.size.y / 2) - (retVal.size.y / 2);
        }

        if (aKey == 2) {
            retVal.position.x = (keepOnlySize ? (iRect.size.x - retVal.size.x) : (iRect.size.x /2) + (retVal.size.y / 2));
            retVal.position.y = (iRect.size.y / 2) - (retVal.size.y / 2);
        }

        if (aKey == 3) {
            retVal.position.x = (iRect.size.x / 2) - (retVal.size.x / 2);
            retVal.position.y = (keepOnlySize ? 0 : (iRect.size.y / 2) - retVal.size.y);
        }

        if (aKey == 4) {
            retVal.position.x = (iRect.size.x / 2) - (retVal.size.x /2);
            retVal.position.y = (keepOnlySize ? (iRect.size.y - retVal.size.y) : (iRect.size.y / 2) + 1);
        }

        return retVal;
    }

    public void setBlink(boolean status) {
    }

    /**
     * Starting needs the pressed state and both blink images. Any existing task is cancelled
     * first, so only one runs, and the node's screen offset is stored for handleTick's direct
     * drawing.
     */
    private void   updateTracker(boolean status) {

        if (status) {
            if (pressed && images.blinkOn != null && images.blinkOff != null) {
                if (blinkTask != null) {
                    updateTracker(false);
                }

                Rect   iRect = buildBounds();
                offsetX = getX() + iRect.position.x;
                offsetY = getY() + iRect.position.y;
                blinkTask = ScreenManager.getInstance().timer.schedule(this, 25L);
            }
        } else    {
            if (blinkTask != null) {
                ScreenManager.getInstance().timer.cancel(blinkTask);
                blinkTask = null;
            }
        }
    }

    /**
     * Each flashed arrow is drawn inside a clip of its own rectangle in screen coordinates, and
     * only that rectangle is flushed, so the rest of the canvas is left alone.
     */
    public final boolean handleTick(int ticks) {
        Image   tracker;

        // blinkOn is drawn while step is positive, and blinkOff while it is negative.
        if (arrowsVisible && (tracker = (step > 0 ? images.blinkOn : images.blinkOff)) != null) {
            if (pressed) {

                GameView    iView = ScreenManager.getInstance().canvas;

                byte[] iArrKeys = new byte[] {1, 2, 3, 4};

                // sprite transforms for each arrow
                int[] iArrAlign = new int[] {2, 0, 6, 5};

                for (int i=0; i<iArrKeys.length; i++) {
                    if (canAct(iArrKeys[i])) {
                        Rect    iRect = computeBounds(iArrKeys[i], true);

                        iRect.position.x += offsetX;
                        iRect.position.y += offsetY;

                        Graphics iGraphics = iView.beginClipRect(iRect);
                        iGraphics.drawRegion(tracker, 0, 0, tracker.getWidth(), tracker.getHeight(), iArrAlign[i],
                                iRect.position.x, iRect.position.y, Graphics.LEFT | Graphics.TOP);
                        iView.endDraw();

                        iView.flushGraphics(iRect.position.x, iRect.position.y,
                                iRect.size.x, iRect.size.y);
                    }
                }
            }
        }

        // Example with step 10 and one tick per call: starting from 0, alpha reaches 250 after 25
        // calls. The next call would give 260, so that increase is undone and step becomes -10;
        // the same happens when alpha would drop below 0.
        alpha += step * ticks;

        // flip the direction when the value leaves the 0..255 range
        if (alpha > 255  || alpha < 0) {
            alpha -= step * ticks;
            step *= -1;
        }

        return true;
    }

    /**
     * The subclass writes full-size geometry, which is then divided by 20 with integer truncation:
     * a frame width of 400 becomes 20, and 39 becomes 1. Both objects are reused across calls.
     */
    private void updateFrame() {
        if (frame == null) frame = new Rect();
        if (cursorPoint == null) cursorPoint = new Point();

        setFrame(frame);
        setAnchor(cursorPoint);

        // scale down to the tracker size
        frame.position.x /= 20;
        frame.position.y /= 20;
        frame.size.x /= 20;
        frame.size.y /= 20;
        cursorPoint.x /= 20;
        cursorPoint.y /= 20;
    }

    /**
     * Code 5 asks whether pan mode may start; codes 1 to 4 are the direction actions used by the
     * arrows and the key mapping.
     */
    public abstract boolean canAct(byte action);

    /**
     * Called only after canAct(action) returned true; step is 2 for key presses.
     */
    public abstract void performAction(byte action, byte step);

    /**
     * Receives the previous pointer position minus the current one.
     */
    public abstract void moveTo(int dx, int dy);

    /**
     * This method and setFrame fill the given objects in full-size units, and updateFrame scales
     * them down afterwards.
     */
    public abstract void setAnchor(Point pt);

    public abstract void setFrame(Rect rect);

}

/*
 * Runs a bottom bar of two caption items, the left and right softkeys, each half the canvas view
 * width and one text line tall, placed at the bottom of the view. A type 0 key becomes the left or
 * right softkey id only while the softkeys are pressed, and codes 9 and 11 also need commands
 * enabled. Every key then goes to the handler with that id, or 0. A type 2 click on a softkey is
 * replayed as key 6 or 7. pressSoftkeys and releaseSoftkeys flip both pressed flags together and
 * repaint when the whole chain is visible.
 */
package unnamed;

public final class SoftkeyScreen extends WidgetContainer {

    /**
     * The constructor copies these defaults into a bar, so changing them later does not restyle a
     * bar already built; enableCommands is instead read again at every onLayout.
     */
    public static int defaultTextColor = -16777216;
    public static int defaultBackdropColor = -1;
    public static int defaultBorder = 0;
    public static int highlightColor = -5057537;
    public static boolean enableCommands = true;
    /**
     * 0 means no command: onLayout then skips the number prefix, and 0 is also what handleKey
     * passes to the handler when no softkey matched.
     */
    public int leftSoftkeyId;
    public int rightSoftkeyId;
    public CaptionItem leftSoftkey;
    public CaptionItem rightSoftkey;
    public SoftkeyHandler handler;
    public Navigator commandMenu;
    /**
     * Snapshot of enableCommands taken in onLayout; it gates keys 9 and 11 and the caption
     * prefixes until the next layout.
     */
    private boolean commandsEnabled;

    public SoftkeyScreen() {
        // No parent and no focus order, so childAt in onClick walks the children in the order they
        // were added.
        super(null, false);
        leftSoftkey = new CaptionItem(this);
        rightSoftkey = new CaptionItem(this);
        bounds.size.x = ScreenManager.getInstance().canvas.getViewWidth();
        backdropColor = defaultBackdropColor;
        backdropEndColor = highlightColor;
        borderWidth = 0;

        CaptionItem softkeys[] = {
                    leftSoftkey, rightSoftkey
                };

        for (int i = 0; i < softkeys.length; i++) {
            softkeys[i].mode = 0;
            softkeys[i].borderWidth = 0;
            // Integer division: a view width of 241 gives both keys 120, so the last pixel lies
            // outside both keys.
            softkeys[i].bounds.size.x = bounds.size.x / softkeys.length;
            softkeys[i].maxLines = 1;
        }

        leftSoftkey.cursor.col = 0;
        rightSoftkey.cursor.col = 1;

        // Must follow the width assignment above, since the left key's right edge depends on its
        // width.
        rightSoftkey.bounds.position.x = leftSoftkey.bounds.getRight();

        CursorState cursor = FontManager.getInstance().createDefaultStyle();
        cursor.target.textColor = defaultTextColor;
        cursor.target.outlineColor = defaultBorder;

        // updateLayout reads the line height from the left key's style, so the style must be
        // assigned before the bar is sized.
        layoutSoftkeys(cursor.target);

        addChild(leftSoftkey);
        addChild(rightSoftkey);
    }

    private boolean isAnyPressed() {
        return (leftSoftkey.pressed | rightSoftkey.pressed);
    }

    public final void pressSoftkeys() {
        // Acts only on a change of state, so a repeated press does not repaint again.
        if (!isAnyPressed()) {
            rightSoftkey.pressed = leftSoftkey.pressed = true;
            if (isVisibleChain()) {
                show(true);
            }
        }
    }

    public final void releaseSoftkeys() {
        if (isAnyPressed()) {
            rightSoftkey.pressed = leftSoftkey.pressed = false;
            if (isVisibleChain()) {
                show(true);
            }
        }
    }

    private void layoutSoftkeys(TextStyle style) {
        CursorState leftCursor = leftSoftkey.cursor;
        CursorState rightCursor = rightSoftkey.cursor;
        // both softkeys share the same text style
        leftCursor.target = style;
        rightCursor.target = style;
        // Both cursors point at the one style object, so these lines also change the style passed
        // in, the one created in the constructor.
        rightCursor.target.fontStyle = 1;
        leftCursor.target.fontStyle = 1;
        leftCursor.target.fontId = 0;
        rightCursor.target.fontId = 0;

        updateLayout();
    }

    public final boolean handleKey(byte type, byte keyCode) {
        int command = 0;
        boolean handled = false;

        // Only type 0 events can select a softkey; other types reach the handler with command 0.
        if (type == 0) {
            switch (keyCode) {
                case 5:
                case 6: {
                    if (leftSoftkey.pressed) {
                        command = leftSoftkeyId;
                        handled = true;
                    }
                    break;
                }

                case 7: {
                    if (rightSoftkey.pressed) {
                        command = rightSoftkeyId;
                        handled = true;
                    }
                    break;
                }
                case 9: {
                    if (commandsEnabled && leftSoftkey.pressed) {
                        command = leftSoftkeyId;
                        handled = true;
                    }
                    break;
                }

                case 11: {
                    if (commandsEnabled && rightSoftkey.pressed) {
                        command = rightSoftkeyId;
                        handled = true;
                    }
                    break;
                }
            }
        }

        if (handler != null) {
            // The handler sees every key, matched or not, and its result is ORed in, so it can
            // claim a key this bar ignored.
            handled |= handler.test(type, keyCode, command);
        }

        return handled;
    }

    public final boolean onClick(byte clickType, int pointerX, int pointerY) {
        boolean handled = false;

        if (clickType == 2) {
            UiNode clickedSoftkey = childAt(pointerX, pointerY);
            if (clickedSoftkey != null) {
                // Any child other than the left key maps to key 7. If the softkeys are not
                // pressed, handleKey still calls the handler; when neither claims the key, the
                // click falls through to super.onClick.
                handled = handleKey((byte) 0, (leftSoftkey == clickedSoftkey) ? (byte) 6 : (byte) 7);
            }
        }

        if (!handled) {
            handled = super.onClick(clickType, pointerX, pointerY);
        }

        return handled;
    }

    public final short getBarHeight() {
        return (short) bounds.size.y;
    }

    public final void onLayout() {
        commandsEnabled = enableCommands;
        // Resizes the bar to the current font's line height before super.onLayout lays out the
        // children.
        updateLayout();

        super.onLayout();

        if (commandsEnabled) {
            // lay out with the key number prefixed, then restore the caption
            if (leftSoftkeyId != 0) {
                String caption = leftSoftkey.caption;
                leftSoftkey.caption = new StringBuffer().append(" 1 ").append(caption).toString();
                // This runs after super.onLayout, so the layout with the prefix replaces the one
                // just done there; caption Back, for example, is measured as " 1 Back" but stored
                // as Back again.
                leftSoftkey.onLayout();
                leftSoftkey.caption = caption;
            }

            if (rightSoftkeyId != 0) {
                String caption = rightSoftkey.caption;
                rightSoftkey.caption = new StringBuffer().append(" 3 ").append(caption).toString();
                rightSoftkey.onLayout();
                rightSoftkey.caption = caption;
            }
        }
    }

    private void updateLayout() {
        // Both keys share one style, so the left key's line height holds for both.
        int lineHeight = FontManager.getInstance().getLineHeight(leftSoftkey.cursor.target);
        bounds.size.y = lineHeight;
        ScreenManager screenManager = ScreenManager.getInstance();
        // Pins the bar to the bottom: a view height of 320 with a line height of 20 puts it at y
        // 300.
        bounds.position.y = screenManager.canvas.getViewHeight() - lineHeight;
        leftSoftkey.bounds.size.y = rightSoftkey.bounds.size.y = lineHeight;
    }
}

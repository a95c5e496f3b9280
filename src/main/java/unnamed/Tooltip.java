/*
 * Builds a popup container on a page from an optional icon, title, message and up to two link
 * buttons, sizes it in onLayout and places it next to a target node. build creates and lays out
 * the children, gives focus to a button and positions the popup. create and show add it to the
 * screen, and show also registers an IdleListener that dismisses it when the idle manager sends 0.
 * showModal instead pumps input events frame by frame until handleKey sets result or the tooltip
 * is hidden, then removes it. paintForeground draws the drop shadow, gradient box and outline,
 * using the static style fields shared by every tooltip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A messagebox class that follows a specified component
 * on a page
 */
public final class Tooltip extends WidgetContainer {
    /**
     * Shared by every tooltip: onLayout copies the text and link colours into the children, and
     * paintForeground reads the box colours, so a change takes effect at the next layout or paint.
     */
    public static int textColor = 0xff000000;
    public static int linkOutlineColor = 0xffffffff;
    public static int linkBackgroundColor = 0x0;
    public static int outlineColor = 0xff000000;
    public static int fillColor = 0x00ffffe1;
    public static int gradientColor = 0x00ffffe1;
    /**
     * Decides in onLayout whether shadowOffset is 4 or 0.
     */
    public static boolean shadowEnabled = true;

    public UiNode iconBox;
    public CaptionItem titleLabel;
    public CaptionItem messageLabel;
    public LinkNode firstButton;
    public LinkNode secondButton;
    /**
     * 0 while the tooltip is open, 1 when key 5 is pressed with the first button focused, 2 for
     * any other closing press; showModal polls it.
     */
    public byte result;
    /**
     * The page the tooltip opens on, set in the constructor from the parent or from the target
     * node itself.
     */
    public Navigator parentPage;
    /**
     * Added to the width and height at the end of onLayout and subtracted again in
     * paintForeground, so the box is drawn shadowOffset pixels smaller than the bounds.
     */
    private short shadowOffset = 4;
    /**
     * Switches getType between 13 and 11.
     */
    private boolean modal;

    /**
     * Shows a tooltip that follows an existing component
     * on the page. It is dismissed when the idle manager
     * notifies its listeners with 0. Position type 2
     * centres it over the component, other types place
     * it above or below it.
     * @param targetNode The component to show the tooltip
     *        beneath
     */
    public static void show(UiNode targetNode, byte position,
            String content, String title, byte iconID,
            String button1Label, String button2Label) {
        // create adds the tooltip to the screen before the listener is registered.
        final Tooltip tip = Tooltip.create(targetNode, position, content,
                title,
                iconID, button1Label, button2Label);
        // Returning false after dismissing on id 0 makes IdleManager drop this listener, so each
        // tooltip is dismissed at most once by it; any other id keeps the listener in place.
        IdleManager.getInstance().addListener(new IdleListener() {
            private final Tooltip tooltip;

            public final boolean handle(int actionId) {
                if (actionId == 0) {
                    tooltip.dismiss();
                    return false;
                }
                return true;
            }

            {
                // The instance initializer copies the final local into a field; it runs before the
                // listener object is passed to addListener.
                this.tooltip = tip;
            }
        });
    }

    /**
     * Creates a tooltip that follows an existing
     * component on the page and adds it to the screen.
     * Position type 2 centres it over the component,
     * other types place it above or below it.
     * @param targetNode The component to show the tooltip
     *        beneath
     */
    public static Tooltip create(UiNode targetNode, byte position,
            String content, String title, byte iconID,
            String button1Label, String button2Label) {
        final Tooltip tooltip = build(targetNode, position, content, title,
                iconID, button1Label, button2Label);
        ScreenManager.addItem(tooltip);
        return tooltip;
    }

    /**
     * Shows a tooltip that follows an existing component
     * on the page and waits until it is closed. Returns
     * true if it was confirmed with the first button
     * @param targetNode The component to show the tooltip
     *        beneath
     */
    public static boolean showModal(UiNode targetNode, byte position,
            String content, String title, byte iconID,
            String button1Label, String button2Label) {
        // build does not add the tooltip to the screen, which lets modal be set before addItem.
        Tooltip tooltip = build(targetNode, position, content, title, iconID,
                button1Label, button2Label);
        // Set this before adding the item to the screen, so getType already reports 13 when the
        // tooltip is added.
        tooltip.modal = true;
        ScreenManager.addItem(tooltip);
        GameView view = ScreenManager.getInstance().canvas;
        // Each pass delivers pending input, which can reach handleKey and set result, then waits a
        // frame; the loop ends when result becomes non-zero or visible turns false.
        do {
            view.flushEvents();
            AlphaRenderer.waitFrame();
        } while (tooltip.visible && tooltip.result == 0);
        AlphaRenderer.waitFrame();
        ScreenManager.removeItem(tooltip);
        // result 1 gives true; 2, or 0 when the tooltip was hidden without a key press, gives
        // false.
        return tooltip.result == 1 ? true : false;
    }

    /**
     * The order matters: children must exist before onLayout sizes them, and position runs last
     * because it needs the final bounds.size.
     */
    private static Tooltip build(UiNode targetNode, byte position, String content,
            String title, byte iconID, String button1Label, String button2Label) {
        Tooltip tooltip = new Tooltip(targetNode);
        // Create basic fields
        tooltip.iconBox = new UiNode(tooltip);
        // loadIcon returns null for icon id 0 or on any failure, and onLayout then hides the icon
        // box with zero size.
        tooltip.iconBox.background.image = loadIcon(iconID);
        tooltip.iconBox.borderWidth = 0;
        tooltip.addChild(tooltip.iconBox);
        tooltip.titleLabel = new CaptionItem(tooltip);
        tooltip.titleLabel.caption = title;
        tooltip.titleLabel.enabled = true;
        tooltip.addChild(tooltip.titleLabel);
        tooltip.messageLabel = new CaptionItem(tooltip);
        tooltip.messageLabel.caption = content;
        tooltip.messageLabel.enabled = true;
        tooltip.addChild(tooltip.messageLabel);
        // Create buttons if applicable
        if (button1Label != null && button1Label.length() > 0) {
            tooltip.firstButton = new LinkNode(tooltip);
            tooltip.firstButton.caption = button1Label;
            tooltip.firstButton.enabled = true;
            tooltip.addChild(tooltip.firstButton);
        }
        if (button2Label != null && button2Label.length() > 0) {
            tooltip.secondButton = new LinkNode(tooltip);
            tooltip.secondButton.caption = button2Label;
            tooltip.secondButton.enabled = true;
            tooltip.addChild(tooltip.secondButton);
        }

        // Get things in place, layout the components
        tooltip.layoutDirection = targetNode.layoutDirection;
        tooltip.onLayout();
        // position overwrites this y at the end of build.
        tooltip.bounds.position.y = Integer.MAX_VALUE;
        // It is built to be shown at once, and only shown nodes take the focus given below.
        tooltip.onShow();
        // The first button is preferred, so pressing key 5 straight away yields result 1 whenever
        // a first button exists.
        if (tooltip.firstButton != null) {
            tooltip.focusChild(tooltip.firstButton);
        } else if (tooltip.secondButton != null) {
            tooltip.focusChild(tooltip.secondButton);
        }
        position(targetNode, position, tooltip);
        return tooltip;
    }

    /**
     * Used by the idle listener from show; it only takes the tooltip off the screen and does not
     * set result.
     */
    public final void dismiss() {
        ScreenManager.removeItem(this);
        onRemove();
    }

    private Tooltip(UiNode targetNode) {
        // The page found from the target becomes the parent; when none is found, a target whose
        // getType is 9 serves as the page itself, otherwise construction fails.
        super(targetNode.findPage(), true);
        this.parentPage = (Navigator) this.parent;
        if (this.parentPage == null) {
            if (targetNode.getType() == 9) {
                this.parentPage = (Navigator) targetNode;
            } else
                throw new IllegalArgumentException("Tooltip object doesn't have page parent "
                        + "to pop in");
        }
    }

    public final short getType() {
        return modal ? (short) 13 : (short) 11;
    }

    /**
     * Sets the position of the child components as
     * relative to the caption and buttons
     */
    public final void onLayout() {
        // With no padding or border, child positions are measured from the tooltip's own edges,
        // with a fixed 6-pixel margin used throughout.
        this.padding = 0;
        this.borderWidth = 0;
        UiNode[] viewportChildren;
        // available area, leaving a margin around the tooltip
        short mxScreenWidth = (short) (ScreenManager.getInstance().canvas.getViewWidth() - 40);
        short mxScreenHeight = (short) (ScreenManager.getInstance().canvas.getViewHeight() - 40);

        // layout the icon, the title and the message
        int maxRight = 0;
        // The icon sits at (6, 6) and takes 16 by 16 when there is an image, otherwise it is
        // hidden with zero size.
        this.iconBox.bounds.position.x = 6;
        this.iconBox.bounds.position.y = 6;
        if (this.iconBox.background.image == null) {
            this.iconBox.visible = false;this.iconBox.bounds.size.x = 0;this.iconBox.bounds.size.y = 0;
        } else {
            this.iconBox.visible = true;this.iconBox.bounds.size.x = 16;
            this.iconBox.bounds.size.y = 16;
            this.iconBox.onLayout();
        }
        // From here on, maxBottom tracks the lowest bottom edge so far, and maxRight
        // tracks the rightmost right edge.
        int maxBottom = Math.max(this.iconBox.bounds.getBottom(), 6);
        maxRight = Math.max(this.iconBox.bounds.getRight(), maxBottom);

        // The title starts 8 pixels past the icon, or right at its edge when the icon is hidden:
        // with an icon right edge of 22 it starts at 30, and on a 240-pixel view its width is
        // capped at 200 - 30 - 6 = 164.
        this.titleLabel.bounds.position.x = this.iconBox.bounds.getRight()
                + (this.iconBox.visible ? 8 : 0);
        this.titleLabel.bounds.position.y = 8;
        // Only a null caption hides the title; an empty string still gets laid out.
        if (this.titleLabel.caption == null) {
            this.titleLabel.visible = false;this.titleLabel.bounds.size.x = 0;this.titleLabel.bounds.size.y = 0;
        } else {
            this.titleLabel.visible = true;this.titleLabel.autoSize = true;this.titleLabel.maxLines = 1;
            this.titleLabel.autoWidth = true;this.titleLabel.cursor.target.fontId = 0;this.titleLabel.cursor.target.styleFlags = 2;
            this.titleLabel.cursor.target.fontStyle = 0;
            this.titleLabel.visible = true;
            // The first pass sizes the title to its natural single-line width; after centring it
            // on y 14 and capping the width, auto-sizing is turned off and the second pass lays it
            // out at the fixed width. A title 12 pixels high ends at y 14 - 6 = 8.
            this.titleLabel.onLayout();
            this.titleLabel.bounds.position.y = 14 - this.titleLabel.bounds.size.y / 2;
            this.titleLabel.bounds.size.x = Math.min(mxScreenWidth - this.titleLabel.bounds.position.x - 6, this.titleLabel.bounds.size.x);
            this.titleLabel.autoWidth = false;this.titleLabel.autoSize = false;
            this.titleLabel.onLayout();
        }
        maxBottom = Math.max(this.titleLabel.bounds.getBottom(), maxBottom);
        maxRight = Math.max(this.titleLabel.bounds.getRight(), maxRight);

        this.messageLabel.bounds.position.x = 6;
        // The message starts 2 pixels below the lower of the title and icon, or with no gap when
        // both are hidden.
        this.messageLabel.bounds.position.y = Math.max(this.titleLabel.bounds.getBottom(), this.iconBox.bounds.getBottom())
                + ((this.titleLabel.visible || this.iconBox.visible) ? 2 : 0);
        if (this.messageLabel.caption == null) {
            this.messageLabel.visible = false;this.messageLabel.bounds.size.x = 0;this.messageLabel.bounds.size.y = 0;
        } else {
            // The width is preset to the full space available before the first pass, so wrapped
            // text is measured against it; afterwards both width and height are capped to the
            // space left inside the view and laid out again at that fixed size.
            this.messageLabel.visible = true;this.messageLabel.autoWidth = true;this.messageLabel.autoSize = true;this.messageLabel.bounds.size.x = mxScreenWidth - this.messageLabel.bounds.position.x - 6;
            this.messageLabel.cursor.target.fontId = 0;this.messageLabel.cursor.target.fontStyle = 0;this.messageLabel.wrapText = true;
            this.messageLabel.onLayout();
            this.messageLabel.bounds.size.x = Math.min(mxScreenWidth - this.messageLabel.bounds.position.x - 6, this.messageLabel.bounds.size.x);
            this.messageLabel.bounds.size.y = Math.min(mxScreenHeight - this.messageLabel.bounds.position.y - 6, this.messageLabel.bounds.size.y);
            this.messageLabel.autoWidth = false;this.messageLabel.autoSize = false;
            this.messageLabel.onLayout();
        }
        maxBottom = Math.max(this.messageLabel.bounds.getBottom(), maxBottom);
        maxRight = Math.max(this.messageLabel.bounds.getRight(), maxRight);

        // The first button goes on a new row below all content so far, starting at x 6.
        if (this.firstButton != null) {
            this.firstButton.borderWidth = 0;
            this.firstButton.focusable = true;this.firstButton.padding = 0;this.firstButton.bounds.position.x = 6;
            this.firstButton.bounds.position.y = maxBottom;
            this.firstButton.cursor.target.fontId = 0;this.firstButton.cursor.target.fontStyle = 0;this.firstButton.cursor.target.styleFlags = 3;
            this.firstButton.maxLines = 1;this.firstButton.autoSize = true;this.firstButton.autoWidth = true;
            this.firstButton.onLayout();
            // When its right edge passes mxScreenWidth - 5 the width is cut by the excess: a right
            // edge of 210 with mxScreenWidth 200 cuts 15 pixels, then it is laid out again.
            if (this.firstButton.bounds.getRight() > mxScreenWidth - 5) {
                this.firstButton.bounds.size.x -= this.firstButton.bounds.getRight() - (mxScreenWidth - 5);
                this.firstButton.onLayout();
            }
            maxRight = Math.max(maxRight, this.firstButton.bounds.getRight());
            maxBottom = Math.max(maxBottom, this.firstButton.bounds.getBottom());
        }
        if (this.secondButton != null) {
            this.secondButton.borderWidth = 0;
            // With a first button the second sits 5 pixels to its right on the same row; alone it
            // takes the first button's place at x 6 below the content.
            this.secondButton.focusable = true;this.secondButton.padding = 0;this.secondButton.bounds.position.x = this.firstButton != null ? this.firstButton.bounds.getRight() + 5 : 6;
            this.secondButton.bounds.position.y = this.firstButton != null ? this.firstButton.bounds.position.y : maxBottom;
            this.secondButton.cursor.target.fontId = 0;this.secondButton.cursor.target.fontStyle = 0;this.secondButton.cursor.target.styleFlags = 1;
            this.secondButton.maxLines = 1;this.secondButton.autoSize = true;this.secondButton.autoWidth = true;this.secondButton.onLayout();
            // The second button is trimmed so its right edge stops at mxScreenWidth.
            if (this.secondButton.bounds.getRight() > mxScreenWidth)
                this.secondButton.bounds.size.x -= this.secondButton.bounds.getRight() - mxScreenWidth;
            maxRight = Math.max(maxRight, this.secondButton.bounds.getRight());
            maxBottom = Math.max(maxBottom, this.secondButton.bounds.getBottom());
        }
        // Stretching the title and message to maxRight gives every row the same right edge.
        if (this.messageLabel.bounds.getRight() < maxRight)
            this.messageLabel.bounds.size.x += maxRight - this.messageLabel.bounds.getRight();
        if (this.titleLabel.bounds.getRight() < maxRight)
            this.titleLabel.bounds.size.x += maxRight - this.titleLabel.bounds.getRight();
        // The tooltip is the content extent plus a 6-pixel margin on the right and bottom.
        this.bounds.size.x = maxRight + 6;this.bounds.size.y = maxBottom + 6;
        // The buttons are mirrored inside the width, which moves them to the right side and
        // reverses their order: with width 120, a first button at x 6 and width 40 moves to x 74,
        // and a second at x 51 and width 30 moves to x 39.
        if (this.firstButton != null)
            this.firstButton.bounds.position.x = this.bounds.size.x - this.firstButton.bounds.position.x - this.firstButton.bounds.size.x;
        if (this.secondButton != null)
            this.secondButton.bounds.position.x = this.bounds.size.x - this.secondButton.bounds.position.x - this.secondButton.bounds.size.x;
        // Every child takes the tooltip's direction; for direction 1 each child is mirrored again,
        // which puts the buttons back on the left side in their original order.
        viewportChildren = this.getChildren();
        for (int i = 0; i < viewportChildren.length; i++) {
            viewportChildren[i].layoutDirection = this.layoutDirection;
            // mirror the children for right-to-left layouts
            if (viewportChildren[i].layoutDirection == 1)
                viewportChildren[i].bounds.position.x = this.bounds.size.x - viewportChildren[i].bounds.position.x - viewportChildren[i].bounds.size.x;
            if (viewportChildren[i] instanceof CaptionItem)
                ((CaptionItem) viewportChildren[i]).cursor.target.textColor = textColor;
            if (viewportChildren[i] instanceof LinkNode) {
                ((LinkNode) viewportChildren[i]).cursor.target.outlineColor = linkOutlineColor;
                ((LinkNode) viewportChildren[i]).cursor.target.backgroundColor = linkBackgroundColor;
            }
        }
        // The shadow is added only after the children are placed, so it enlarges the bounds
        // without moving any child.
        this.shadowOffset = shadowEnabled ? (short) 4 : (short) 0;
        this.bounds.size.x += this.shadowOffset;
        this.bounds.size.y += this.shadowOffset;
    }

    /**
     * Key 5 closes the tooltip with result 1 if the first
     * button is focused, otherwise with result 2. Other
     * presses not handled by the children close it with
     * result 2
     */
    public final boolean handleKey(byte type, byte key) {
        boolean handled = false;
        // Key 5 sets result but does not remove the tooltip; showModal's loop does the removal,
        // while a tooltip from show or create stays on the screen.
        byte dismissedResult = 2;

        if (type == 0) {
            if (key == 5) {
                if(firstButton != null && firstButton.focused)
                    result = 1;
                else
                    result = 2;
                handled = true;
            }
        }
        if (!handled) {
            // Children see the key only when it was not a key-5 press, so a focused button cannot
            // consume key 5.
            handled = super.handleKey(type, key);
        }
        // Press events (type 0) that neither key 5 nor a child handles close the tooltip with
        // result 2. Events with any other type are passed on unhandled.
        if (!handled && type == 0) {
            result = dismissedResult;
            ScreenManager.removeItem(this);
            handled = true;
        }
        return handled;
    }

    public final void paintForeground(Graphics g, int width, int height) {
        // The box is sized from the tooltip's bounds, minus the shadow space added in onLayout.
        super.paintForeground(g, width, height);
        width -= this.shadowOffset;
        height -= this.shadowOffset;
        int oldColor = g.getColor();
        // The box is drawn on the side away from the shadow: with offset 4 in left-to-right layout
        // the box starts at x 4 and the shadow at x 0, y 4, and in direction 1 the box starts at 0
        // and the shadow at x 4.
        short x = this.layoutDirection == 1 ?
                (short) 0 : this.shadowOffset;

        // translucent drop shadow
        Painter.fillRoundRect(g, this.shadowOffset - x,
                this.shadowOffset, width, height, 10,
                -2013265920);
        Painter.fillGradientRoundRect(g, x, 0, width, height, 10,
                fillColor, gradientColor, true);
        g.setColor(outlineColor);
        Painter.drawRoundRect(g, x, 0, width, height, 10);
        // The previous colour is restored, so painting that follows is not drawn in the outline
        // colour.
        g.setColor(oldColor);
    }

    /**
     * Positions the tooltip next to the target component,
     * keeping it inside the view
     */
    private static void position(UiNode targetNode, byte type,
            Tooltip tooltip) {
        final GameView view = ScreenManager.getInstance().canvas;
        int x = 0, y = 0;
        int vWidth = view.getViewWidth();

        // Centred example: a target at x 100 with width 40 and a tooltip 60 wide gives x = 120 -
        // 30 = 90.
        if (type == 2) { // centred over the target
            x = (targetNode.getX() + (targetNode.bounds.size.x / 2))
                    - (tooltip.bounds.size.x / 2);
            y = (targetNode.getY() + (targetNode.bounds.size.y / 2))
                    - (tooltip.bounds.size.y / 2);
        } else {
            x = targetNode.getX() + 1;
            int ty = targetNode.getY();
            // The tooltip goes above the target when there is room: with target y 50 and a tooltip
            // 80 high it goes below at 50 plus the target height plus 1.
            if (ty > tooltip.bounds.size.y)
                y = ty - tooltip.bounds.size.y - 1;
            else
                y = ty + targetNode.bounds.size.y + 1;
        }
        // The right edge is clamped first and the left edge second, so a tooltip wider than the
        // view ends up at x 0; y is only clamped at the top.
        if (x + tooltip.bounds.size.x > vWidth)
            x = vWidth - tooltip.bounds.size.x;
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        tooltip.bounds.position.x = x;
        tooltip.bounds.position.y = y;
        // In direction 1 the x found above is mirrored across the view width.
        if (tooltip.layoutDirection == 1)
            tooltip.bounds.position.x = vWidth - tooltip.bounds.position.x - tooltip.bounds.size.x;
    }

    static Image loadIcon(byte iconID) {
        if (iconID == 0) {
            return null;
        }
        Image result;
        try {
            // Icons come from one strip of 16-pixel cells: id 1 takes x 0 and id 3 takes x 32. Any
            // failure, including a missing image or a cell beyond the strip's width, which
            // Image.createImage rejects with an exception, makes the result null.
            Image source = Image.createImage("/mb_icons_16x16.png");
            result = Image.createImage(source,
                    (iconID - 1) * 16, 0, 16,
                    16, Sprite.TRANS_NONE);
        } catch (Throwable e) {
            result = null;
        }
        return result;
    }

}

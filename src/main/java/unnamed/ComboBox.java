/*
 * A drop-down selector: a caption item shows the text of the selected option, and a list of
 * options is pushed onto the enclosing page when the select key arrives. onLayout sizes the
 * caption beside an arrow strip, picks whether the list opens above or below the box, and
 * positions it. paintForeground draws the divider and an arrow pointing that way. setSelectedValue
 * and handleEvent take the list off the page again. onPause and onResume keep a committed value,
 * which is put back only when pendingRestore is set.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ComboBox extends WidgetContainer {
    public CaptionItem captionItem;
    public TextLayout optionList;
    /**
     * Key of the chosen option; updateCaption turns it into display text through the list's
     * entries.
     */
    public String selectedValue;
    /**
     * When this is 0, paintForeground draws neither the divider nor the arrow.
     */
    public int lineColor = 0xFF000000;
    /**
     * Width of the strip reserved for the arrow: the caption gets the box width minus this, and
     * the arrow glyph is this minus 4 wide.
     */
    public byte arrowSize = 18;
    public boolean pendingRestore;
    public String committedValue;
    /**
     * Shown when the selected key has no entry; while it is set, onLayout does not fall back to
     * the first entry.
     */
    public String fallbackText;
    private HintPopup selectHint;
    private HintPopup cancelHint;
    /**
     * Set by onLayout; it decides both the list position and which way the arrow points.
     */
    private boolean opensBelow;
    /**
     * Value 1 puts the arrow strip on the left and right-aligns the open list with the box.
     */
    public int orientation;

    public ComboBox(UiNode parentNode) {
        super(parentNode, false);
        this.captionItem = new CaptionItem(this);
        this.captionItem.autoSize = true;
        this.optionList = new TextLayout(null, true);
        this.optionList.owner = this;
        this.optionList.interactive = false;
        this.optionList.autoWidth = true;
        // The open list takes the options menu's backdrop and selected row colours: without them it
        // is see-through over the page and shows no selection.
        this.optionList.backdropColor = OptionsMenu.backgroundColor;
        this.optionList.selectedRowColor = OptionsMenu.selectionColor;
        this.addChild(this.captionItem);
    }

    /**
     * Snapshot taken so onResume can restore the value when pendingRestore is set.
     */
    public final void onPause() {
        super.onPause();
        this.committedValue = this.selectedValue;
    }

    public final void onResume() {
        super.onResume();
        if (this.pendingRestore) {
            this.selectedValue = this.committedValue;
            this.updateCaption(this.selectedValue);
        }

    }

    public final short getType() {
        return 4;
    }

    public final void onLayout() {
        Rect area = this.buildBounds();
        // With orientation 1 the caption starts arrowSize to the right, leaving the strip on the
        // left; otherwise the strip is on the right.
        this.captionItem.bounds.position.x = this.orientation == 1 ? area.position.x + this.arrowSize : area.position.x;
        this.captionItem.bounds.position.y = area.position.y;
        this.captionItem.bounds.size.x = area.size.x - this.arrowSize;
        this.captionItem.bounds.size.y = area.size.y;
        this.captionItem.backdropColor = 0;
        this.captionItem.borderWidth = 0;
        this.captionItem.viewX = 0;
        this.captionItem.viewY = 0;
        int screenHeight = ScreenManager.getInstance().canvas.getViewHeight();
        int rowHeight = this.optionList.getHeight();
        // One row height is kept free on each side. Example: screen 320, box at y 200 and 30 high,
        // row height 20, giving spaceAbove 180 and spaceBelow 320-230-20=70.
        int spaceAbove = this.getY() - rowHeight;
        int spaceBelow = screenHeight - (this.getY() + this.bounds.size.y) - rowHeight;
        int maxSpace = Math.max(spaceAbove, spaceBelow);
        // At most 8 rows are shown, and 1 row when there are no entries.
        int rows = this.optionList.entries == null ? 1 : (this.optionList.entries.length < 8 ? this.optionList.entries.length : 8);
        int listHeight = rows * rowHeight;
        // shrink the visible rows until the list fits on the larger side
        if (rows > 1) {
            // Example with maxSpace 70 and 8 rows of 20: 160, 140, 120, 100 and 80 are each too
            // tall, so rows drops to 3 (60) and the loop stops.
            do {
                listHeight = rowHeight * rows;
                if (listHeight > maxSpace) {
                    --rows;
                }
            } while(rows > 1 && listHeight > maxSpace);
        }

        // The list goes below only if it fits there; otherwise it opens above even when that side
        // is also too small.
        this.opensBelow = listHeight <= spaceBelow;
        this.optionList.bounds.size.x = this.bounds.size.x;
        this.optionList.rowCount = rows;
        this.optionList.fitWidth = true;
        this.optionList.startIndex = this.optionList.widthOverride;
        this.optionList.layout.padding = this.captionItem.padding;
        this.optionList.orientation = this.orientation;
        // Selecting before relayout lets selectedIndex reflect the current value; -1 means no
        // entry matched.
        this.optionList.select(this.selectedValue);
        this.optionList.relayout();
        // With no match, no fallback text and a non-empty list, the first entry becomes the value.
        if (this.optionList.selectedIndex == -1 && AlphaRenderer.isEmpty(this.fallbackText) && !AlphaRenderer.isEmpty(this.optionList.entries)) {
            this.selectedValue = this.optionList.entries[0].value;
            this.optionList.select(this.selectedValue);
        }

        // The open list is never narrower than the box.
        if (this.optionList.bounds.size.x < this.bounds.size.x) {
            this.optionList.bounds.size.x = this.bounds.size.x;
            this.optionList.renderer.bounds.size.x = this.optionList.buildBounds().size.x;
        }

        if (this.optionList.layout.bounds.size.x < this.optionList.renderer.bounds.size.x - 2) {
            this.optionList.layout.bounds.size.x = this.optionList.renderer.bounds.size.x - 2;
        }

        int parentX = this.parent != null ? this.parent.bounds.position.x : 0;
        int parentWidth = this.parent != null ? this.parent.bounds.size.x : ScreenManager.getInstance().canvas.getViewWidth();
        if (this.orientation == 1) {
            int listWidth = this.optionList.bounds.size.x;
            int rightOffset;
            // The list is right-aligned with the box; a list wider than the box gives a negative
            // offset, which is clamped to 0. Example: box 100 and list 80 give offset 20.
            if ((rightOffset = this.bounds.size.x - listWidth) < 0) {
                rightOffset = 0;
            }

            this.optionList.bounds.position.x = parentX + this.bounds.position.x + rightOffset;
        } else {
            int listX = this.bounds.position.x;
            int listWidth = this.optionList.bounds.size.x;
            // The list is left-aligned, but is pushed left so its right edge stays within the
            // parent's width. Example: x 150, width 100, parent 200 gives x 100.
            if (listX + listWidth > parentWidth) {
                listX = parentWidth - listWidth;
            }

            this.optionList.bounds.position.x = parentX + listX;
        }

        if (this.opensBelow) {
            // A 2-pixel gap separates the box from the list on either side.
            this.optionList.bounds.position.y = this.getY() + (2 + this.bounds.size.y);
        } else {
            this.optionList.bounds.position.y = this.getY() - (2 + this.optionList.bounds.size.y);
        }

        this.updateCaption(this.selectedValue);
        // Runs after the caption bounds and text are set, so the container lays out the final
        // values.
        super.onLayout();
        this.optionList.dirty = true;
    }

    public final void onRemove() {
        super.onRemove();
        this.cancelHint = null;
        this.selectHint = null;
    }

    public final void paintForeground(Graphics graphics, int width, int height) {
        if (this.lineColor != 0) {
            int offsetX = 0;
            int offsetY = 0;
            int previousColor = graphics.getColor();
            graphics.setColor(this.lineColor);
            int arrowX;
            // With orientation 1 the divider sits 2 pixels left of the caption and the arrow
            // starts at x 1; otherwise the divider is at the caption's right edge and the arrow
            // starts 2 pixels past it.
            if (this.orientation == 1) {
                arrowX = this.captionItem.bounds.position.x - 2;
                graphics.drawLine(arrowX, offsetY, arrowX, offsetY + height);
                arrowX = 1;
            } else {
                arrowX = this.captionItem.bounds.size.x;
                graphics.drawLine(arrowX, offsetY, arrowX, offsetY + height);
                arrowX += 2;
            }

            // The arrow is a 4-pixel-tall chevron centred vertically. With arrowSize 18 it is 14
            // wide with its tip at 7, and it points down when the list opens below.
            int arrowY = offsetY + (height / 2 - 2);
            int arrowWidth = this.arrowSize - 4;
            int arrowMiddle = arrowWidth / 2;
            if (this.opensBelow) {
                graphics.drawLine(offsetX + arrowX, arrowY, offsetX + (arrowX + arrowMiddle), arrowY + 4);
                graphics.drawLine(offsetX + (arrowX + arrowMiddle), arrowY + 4, offsetX + (arrowX + arrowWidth), arrowY);
            } else {
                graphics.drawLine(offsetX + arrowX, arrowY + 4, offsetX + (arrowX + arrowMiddle), arrowY);
                graphics.drawLine(offsetX + (arrowX + arrowMiddle), arrowY, offsetX + (arrowX + arrowWidth), arrowY + 4);
            }

            graphics.setColor(previousColor);
        }

    }

    public final boolean handleKey(byte type, byte key) {
        boolean handled = false;
        // An interactive list sees the key first.
        if (this.optionList.interactive) {
            handled = this.optionList.handleKey(type, key);
        }

        if (type == 0) {
            switch(key) {
            // Type 0 with code 5 re-selects the current value, focuses the list and opens it, and
            // counts as handled even when the list has no entries.
            case 5:
                this.optionList.select(this.selectedValue);
                this.optionList.focus();
                this.openOptions();
                handled = true;
            default:
            }
        }

        if (!handled) {
            handled = super.handleKey(type, key);
        }

        return handled;
    }

    public final void onSelect() {
        // The command is resolved only when there are options to choose from.
        if (!AlphaRenderer.isEmpty(this.optionList.entries)) {
            this.command = this.resolveCommand(this.command, (byte)2, (byte)9, null);
        }

    }

    public final void writeState(DataWriter out) throws IOException {
        out.writeShort(1);
        out.writeString(this.selectedValue);
    }

    public final void setSelectedValue(String value) {
        boolean changed = false;
        // Reference-equal values, including two nulls, count as unchanged; a null against a
        // non-null counts as changed; otherwise equals decides. Listeners are notified only after
        // the caption is updated and the list is closed.
        if (this.selectedValue != value) {
            changed = true;
            if (this.selectedValue != null && value != null) {
                changed = !this.selectedValue.equals(value);
            }
        }

        this.selectedValue = value;
        this.updateCaption(this.selectedValue);
        this.closeOptions();
        if (changed) {
            Events.getInstance().notifyChanged(this);
        }

    }

    public final boolean handleEvent(byte type, byte code, boolean consumed) {
        boolean handled = false;
        // Code 20 always closes the list. Otherwise, for events not already consumed, codes 1 and
        // 2 are claimed with the list left open, and any other code closes the list without
        // claiming the event.
        if (type == 0) {
            if (code == 20) {
                this.closeOptions();
                handled = true;
            }

            if (!handled && !consumed) {
                handled = code == 1 || code == 2;
                if (!handled) {
                    this.closeOptions();
                }
            }
        }

        return handled;
    }

    public final boolean loadChildren(DataStreamReader in) throws IOException {
        // The dispatcher is reset before it reads this combo's data from the stream; the method
        // always reports success.
        EventDispatcher.reset();
        EventDispatcher.dispatch(this, in);
        return true;
    }

    private void openOptions() {
        if (!AlphaRenderer.isEmpty(this.optionList.entries)) {
            Navigator page;
            // Highlights the first entry when nothing matches, so the open list always has a
            // selected row.
            if (this.optionList.selectedIndex == -1) {
                this.optionList.select(this.optionList.entries[0].value);
            }

            if ((page = this.findPage()) != null) {
                page.push(this.optionList, false);
            }

            // The hints are kept in fields so closeOptions can release them.
            this.selectHint = this.resolveCommand(this.selectHint, (byte)2, (byte)2, null);
            this.cancelHint = this.resolveCommand(this.cancelHint, (byte)3, (byte)5, null);
        } else {
            System.out.println("No options available");
        }

    }

    private void closeOptions() {
        Navigator page;
        if ((page = this.findPage()) != null) {
            page.remove(this.optionList);
        }

        // Deactivating the list and releasing both hints runs even when no page is found.
        this.optionList.deactivate();
        // see-through: the page under the caption is painted first (show)
        this.show(true);
        this.releaseCommand(this.selectHint);
        this.releaseCommand(this.cancelHint);
    }

    private void updateCaption(String key) {
        OptionLabel entry;
        // Caption priority: the entry for the key, then fallbackText, then the list's own selected
        // entry, then an empty string.
        if ((entry = this.optionList.getEntry(key)) != null) {
            this.captionItem.caption = entry.text;
        } else if (this.fallbackText != null) {
            this.captionItem.caption = this.fallbackText;
        } else {
            this.captionItem.caption = (entry = this.optionList.getEntry(this.optionList.selectedValue())) != null ? entry.text : "";
        }

        // The caption is re-laid out so its size follows the new text.
        this.captionItem.onLayout();
    }
}

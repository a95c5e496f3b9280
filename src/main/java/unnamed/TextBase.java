package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A list of entries painted one row each with the style of {@link #layout}; up and down
 * move the selection while the list is interactive.
 */
public class TextBase extends UiNode {

    public OptionLabel[] entries;
    /** Row template: its style and padding paint every entry. */
    public CaptionItem layout;
    public ItemRenderer renderer;
    public OverlayEntry[] overlay;
    public int selectedIndex = -1;
    /** The numbered entries, reachable by the number keys. */
    public OptionItem[] pageItems;
    /** True while the list is shown and may be closed. */
    public boolean open;
    public boolean refreshNeeded;
    /** True to size the rows to the entries, up to the view height. */
    public boolean fitToContent;
    /** True to make the row template as wide as the list. */
    public boolean fitWidth;
    /** True while the list takes keys. */
    public boolean interactive = true;
    public int borderColor;
    /** Colour of the selected row. */
    public int selectedRowColor;
    /** 1 aligns the rows to the right. */
    public int orientation;
    public int rowCount;
    public int startIndex;
    public ComboBox owner;

    public TextBase(UiNode parent) {
        super(parent);
    }

    private int getRowHeight() {
        int h = layout.bounds.size.y;
        return (h > 0 ? h : layout.getLineStep());
    }

    public void onLayout() {
        int count = (entries != null ? entries.length : 0);
        if (fitToContent) {
            rowCount = count;
            int max = (ScreenManager.getInstance().canvas.getViewHeight() - borderWidth * 2) / getRowHeight();
            if (rowCount > max) rowCount = max;
        }
        if (rowCount < 1) rowCount = 1;
        bounds.size.y = rowCount * getRowHeight() + borderWidth * 2;
        if (fitWidth) {
            layout.bounds.size.x = buildBounds().size.x;
        }
        if (orientation == 1) {
            layout.cursor.col = 1;
        }
        if (borderColor != 0) {
            fillColor = borderColor;
        }
        int numbered = (count < 10 ? count : 10);
        pageItems = new OptionItem[numbered];
        for (int i = 0; i < numbered; i++) {
            pageItems[i] = new OptionItem();
            pageItems[i].itemId = entries[i].value;
            pageItems[i].text = entries[i].text;
            pageItems[i].value = entries[i].value;
        }
        showSelected();
        super.onLayout();
    }

    public final void relayout() {
        onLayout();
    }

    public final void focus() {
        interactive = true;
    }

    public final void deactivate() {
        interactive = false;
    }

    /** Returns the index of the entry with the given value, or -1. */
    public final int findIndex(String value) {
        if (entries != null && value != null) {
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entries[i].value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final void select(String value) {
        selectedIndex = findIndex(value);
        showSelected();
    }

    public final String selectedValue() {
        if (entries != null && selectedIndex >= 0 && selectedIndex < entries.length) {
            return entries[selectedIndex].value;
        }
        return null;
    }

    /** Scrolls so the selected row is among the shown rows. */
    private void showSelected() {
        if (selectedIndex >= 0) {
            if (selectedIndex < startIndex) {
                startIndex = selectedIndex;
            } else if (selectedIndex >= startIndex + rowCount) {
                startIndex = selectedIndex - rowCount + 1;
            }
        }
        if (startIndex < 0) startIndex = 0;
    }

    /**
     * Up and down (press or repeat) move the selection by one entry. With an owner, select gives
     * it the selected value and every other key goes to its handleEvent (which may close the list).
     */
    public boolean handleKey(byte type, byte key) {
        boolean handled = false;
        if (interactive && entries != null && entries.length > 0 && type != 2 && (key == 1 || key == 2)) {
            int next = selectedIndex + (key == 2 ? 1 : -1);
            if (next >= 0 && next < entries.length) {
                selectedIndex = next;
                showSelected();
                repaint(true);
            }
            handled = true;
        }
        if (owner != null && interactive) {
            if (type == 0 && key == 5) {
                // consumed here, so the press does not activate the list afterwards
                awaitingKey = false;
                owner.setSelectedValue(selectedValue());
                handled = true;
            } else {
                handled = owner.handleEvent(type, key, handled) || handled;
            }
        }
        if (!handled) {
            handled = super.handleKey(type, key);
        }
        return handled;
    }

    /** With an owner, a tap (release) on a row takes its entry, as select does. */
    public boolean onClick(byte type, int px, int py) {
        int index = startIndex + (py - borderWidth) / getRowHeight();
        if (owner != null && type == 2 && py >= borderWidth && entries != null && index < entries.length) {
            selectedIndex = index;
            owner.setSelectedValue(selectedValue());
            return true;
        }
        return super.onClick(type, px, py);
    }

    /** A tap outside closes the list through its owner (key 20), which also drops its softkeys. */
    public void dismiss() {
        if (owner != null) {
            owner.handleEvent((byte) 0, (byte) 20, false);
        } else {
            super.dismiss();
        }
    }

    /** Draws a separator before the entry at index; the default draws none. */
    public void paintSeparator(int index, Graphics g, int x, int y, int width) {
    }

    public void paintForeground(Graphics g, int width, int height) {
        if (refreshNeeded) {
            refreshNeeded = false;
            showSelected();
        }
        if (entries == null) {
            return;
        }
        int step = getRowHeight();
        String caption = layout.caption;
        for (int r = 0; r < rowCount && startIndex + r < entries.length; r++) {
            int i = startIndex + r;
            int ry = r * step;
            if (i == selectedIndex && selectedRowColor != 0) {
                int oc = g.getColor();
                g.setColor(selectedRowColor);
                g.fillRect(0, ry, width, step);
                g.setColor(oc);
            }
            paintSeparator(i, g, 0, ry, width);
            layout.caption = entries[i].text;
            layout.updateDisplayText();
            g.translate(0, ry + layout.borderWidth);
            layout.paintForeground(g, width, step - layout.borderWidth * 2);
            g.translate(0, -(ry + layout.borderWidth));
        }
        layout.caption = caption;
        layout.updateDisplayText();
    }
}

/*
 * Caption item whose value is edited through a full-screen text box. The select key opens the box
 * over the current screen; OK passes the entered text, with direction marks stripped, to setInput,
 * which keeps it in input and its reordered form in text, and either command refreshes the caption
 * and goes back to the earlier screen. The caption shows text, or asterisks for passwords, only
 * while the superclass redraws it. When loaded is set, onShow restores saved state and onHide
 * saves it, using the versioned readState and writeState format. A shared pen image is drawn on
 * one side while the item has focus.
 */
package unnamed;

import com.velteto.client.Client;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputWidget extends CaptionItem implements CommandListener {
    public String text;
    /** The typed value (what the sign-in task reads); text is its reordered display form. */
    public String input;
    public boolean password;
    /**
     * Constraint flags given to the text box; PASSWORD is added on top when password is set.
     */
    public byte inputFlags = TextField.ANY;
    /**
     * The box gets at most 4096 characters whatever this holds; 5000 becomes 4096.
     */
    public int maxLength = 256;
    public boolean loaded;
    
    private Holder dialog;
    private Displayable previousScreen;
    /**
     * Shared by all instances and loaded by the first construction that succeeds; while null, no
     * pen is drawn and the pen area has zero size.
     */
    private static Image penImage;
    /**
     * Set only when setInput sees a different value; stored as a string in version 3 state.
     */
    private boolean changed;
    private boolean hasText;

    public TextInputWidget(UiNode node) {
        super(node);
        focusable = true;
        if (penImage == null) {
            try {
                penImage = Image.createImage("/pen.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public final short getType() {
        return 6;
    }

    /** The caption record, then password and loaded (EventDispatcher.dispatch). */
    public final boolean readChild(DataStreamReader in) throws IOException {
        boolean r = super.readChild(in);
        EventDispatcher.dispatch(this, in);
        return r;
    }
    
    public final boolean handleKey(byte type, byte key) {
        boolean handled = false;
        // Type 0 with key 5 opens the editor; every other key goes to the superclass.
        if (type == 0 && key == 5) {
            showTextBox();
            handled = true;
        }
        if (!handled)
            handled = super.handleKey(type, key);
        return handled;
    }
    
    private void showTextBox() {
        Holder holder = null;
        try {
            // previousScreen is read before switching so commandAction can return to it.
            int flags = (password ? (inputFlags | TextField.PASSWORD) : inputFlags);
            int maxLength = (this.maxLength > 4096 ? 4096 : this.maxLength);
            holder = new Holder();
            holder.textBox = new TextBox("", input, maxLength, flags);
            holder.okCommand = new Command("Ok", Command.OK, 0);
            holder.cancelCommand = new Command("Cancel", Command.CANCEL, 1);                    
            holder.textBox.addCommand(holder.okCommand);
            holder.textBox.addCommand(holder.cancelCommand);
            holder.textBox.setCommandListener(this);
            previousScreen = Display.getDisplay(Client.getInstance()).getCurrent();
            ScreenManager.getInstance().setCurrent(holder.textBox);                    
        } catch (Throwable e) {
            // Any failure while building or showing the box leaves dialog null.
            holder = null;
        }
        
        dialog = holder;
    }
    
    /**
     * Commands other than the box's OK and Cancel are ignored and the box stays on screen.
     */
    public final void commandAction(Command c, Displayable d) {
        boolean finished = false;
        Holder holder = dialog;
        if (c == holder.okCommand) {
            // Direction marks are stripped before setInput compares the value with the current
            // input.
            setInput(BidiUtil.stripDirectionMarks(holder.textBox.getString()));
            finished = true;
        } else if (c == holder.cancelCommand) {
            finished = true;
        }
        if (finished) {
            updateDisplayText();
            show(true);
            ScreenManager.getInstance().setCurrent(previousScreen);
            dialog = null;
        }
    }
    
    /**
     * Puts the display form into caption only for the superclass call and restores the old caption
     * afterwards. For a password the display is one asterisk per character, so "abc" shows as
     * "***". Empty or null text leaves the caption unchanged.
     */
    public final void updateDisplayText() {
        String temp = caption;
        hasText = (text != null && text.length() > 0);         
        if (hasText) {
            if (!password) {
                caption = text;
            } else {
                StringBuffer sb = new StringBuffer(text);
                for (int i = 0; i < sb.length(); i++)
                    sb.setCharAt(i, '*');
                caption = sb.toString();
            }
        }
        super.updateDisplayText();
        caption = temp;
    }
    
    public final void onRemove() {        
        super.onRemove();
        // Drops the reference to an open box when the item is removed.
        dialog = null;
    }
        
    public final void onShow() {
        super.onShow();
        // State is loaded only when nothing is in text yet, so a value already present is not
        // replaced.
        if (loaded) {
            if (text == null || text.length() == 0) {
                if (loadState())
                    System.out.println("Text content loaded: " + input);
            }
        }
    }
    
    public final void onHide() {
        super.onHide();
        if (loaded) {
            // Nothing is saved while text is still null.
            if (text != null)
                saveState();
        }
    }
    
    public final boolean onClick(byte modifiers, int x, int y) {
        boolean handled = super.onClick(modifiers, x, y);
        if (!handled) {
            // An unhandled tap repaints the pen icon area in screen coordinates (without a flush)
            // and is always reported handled.
            repaintRect(false, computeTextBounds(true), true);
            return true;
        }
        return handled;
    }
  
    public final void onSelect() {
        command = resolveCommand(command, (byte) 2, (byte) 10, null);
    }
    
    public final void paintForeground(Graphics g, int width, int height) {
        super.paintForeground(g, width, height);
        if (focused && penImage != null) {
            // The local pen area is exactly the image size, so the region copied is the whole
            // image.
            Rect textBounds = computeTextBounds(false);
            // the pen icon is mirrored when the field is aligned to the other side
            g.drawRegion(penImage, 0, 0, textBounds.size.x, textBounds.size.y,
                         (cursor.col == 1 ? 2 : 0),
                             textBounds.position.x, textBounds.position.y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Version 1 or less reads nothing. Version 2 adds input and text and resets changed. Version 3
     * also reads changed as the string "true".
     */
    public final void readState(DataStreamReader dr) throws IOException {
        short version = dr.readShort();
        if (version > 1) {
            input = dr.readString();
            text = dr.readString();
            if (version > 2) {
                changed = dr.readString().equals("true");
            } else {
                changed = false;
            }
        }
    }
    
    public final void writeState(DataWriter aOutputStream) throws IOException {
        // Always writes version 3, so readState gets input, text and the changed flag back.
        aOutputStream.writeShort(3);
        aOutputStream.writeString(input);
        aOutputStream.writeString(text);
        aOutputStream.writeString(changed ? "true" : "false");
    }
    
    /**
     * Places a pen-sized box vertically centred in the item, one pixel in from the left when
     * cursor.col is 1 and from the right otherwise. With bounds 100 by 30 and a 16 by 16 pen, the
     * local result is (83, 7) sized 16 by 16. With screen true the offsets are added to the
     * bounds' position together with getX and getY, giving screen coordinates.
     */
    private Rect computeTextBounds(boolean screen) {
        Rect bounds = getBounds();
        int penWidth = (penImage != null ? penImage.getWidth() : 0);
        int penHeight = (penImage != null ? penImage.getHeight() : 0);
        if (screen)
            bounds.position.y += ((bounds.size.y / 2) - (penHeight / 2));
        else
            bounds.position.y = ((bounds.size.y / 2) - (penHeight / 2));
        if (screen) {
            bounds.position.x += (getX() + (cursor.col == 1
                                            ? 1 
                                            : (bounds.size.x - penWidth - 1)));
            bounds.position.y += getY();
        } else {
            bounds.position.x = (cursor.col == 1 
                                        ? 1 
                                        : (bounds.size.x - penWidth - 1));          
        }
        bounds.size.x = penWidth;
        bounds.size.y = penHeight;
        return bounds;
    }

    /**
     * Only a differing value sets changed and modified. text becomes the input reordered for the
     * style's direction.
     */
    private void setInput(String value) {
        if (input == null || !input.equals(value)) {
            changed = true;
            input = value;
            // text is always derived again from input, so the two stay in step after every change.
            text = BidiUtil.reorderBidi(input, cursor.row);
            modified = changed;
            Events.getInstance().notifyChanged(this);
        }
    }
    
    /**
     * Keeps the box with its two commands so commandAction can tell them apart by identity.
     */
    private static final class Holder {
        public TextBox textBox;
        public Command okCommand; 
        public Command cancelCommand; 
    }    
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.velteto.client.Client;

/** The widgets of the stand-in's pages, each driven through its own key handling. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WidgetTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.startWithStandIn();
        showing("1.1");
        // the widget tests start on the form page (ScreenTest tests this link with the select key)
        select(102);
        showing("1.2");
    }

    private static void showing(final String page) throws Exception {
        assertTrue("page " + page + " shown", Emulator.waitFor(30000, new Emulator.Condition() {
            public boolean holds() {
                Navigator p = ScreenManager.getInstance().getCurrentPage(true);
                return p != null && p.getLinkKey().equals(page);
            }
        }));
    }

    static UiNode select(long id) {
        UiNode w = ScreenManager.getInstance().findWidget(id);
        w.forwardCommand((byte) 0, (byte) 5);
        return w;
    }

    /** Types text into the field's TextBox and presses its OK; returns the text it opened with. */
    static String type(long id, String text) throws Exception {
        TextInputWidget f = (TextInputWidget) select(id);
        Object dialog = field(f, "dialog");
        TextBox box = (TextBox) field(dialog, "textBox");
        String was = box.getString();
        box.setString(text);
        f.commandAction((Command) field(dialog, "okCommand"), box);
        return was;
    }

    /** OK stores the typed value; a password shows stars; the value is stored on leaving the page. */
    @Test
    public void b_fieldStoresTypedValue() throws Exception {
        type(201, "Ann");
        type(207, "abc");
        TextInputWidget name = (TextInputWidget) ScreenManager.getInstance().findWidget(201);
        TextInputWidget secret = (TextInputWidget) ScreenManager.getInstance().findWidget(207);
        assertEquals("Ann", type(201, "Ann Lee"));
        assertEquals("Ann Lee", new String(name.textChars));
        assertEquals("***", new String(secret.textChars));
        ScreenManager.getInstance().getCurrentPage(true).onHide();
        name.input = name.text = null;
        name.onShow();
        assertEquals("Ann Lee", name.input);
    }

    /** Select opens the list on the page stack; down and select take Blue and report the change; a list of orientation 1 opens under its box. */
    @Test
    public void c_comboTakesTheChoice() throws Exception {
        ComboBox box = (ComboBox) select(202);
        Navigator page = ScreenManager.getInstance().getCurrentPage(true);
        assertEquals(box.optionList, page.topItem());
        page.forwardCommand((byte) 0, (byte) 2);
        page.forwardCommand((byte) 0, (byte) 5);
        assertEquals("b", box.selectedValue);
        assertEquals("Blue", box.captionItem.caption);
        assertEquals(null, page.topItem());
        assertTrue(((java.util.Vector) field(Events.getInstance(), "changed")).contains(box));
        select(202);
        assertEquals(box.optionList, page.topItem());
        page.forwardCommand((byte) 0, (byte) 7);
        assertEquals(null, page.topItem());
        assertEquals("Blue", box.captionItem.caption);
        box.orientation = 1;
        box.onLayout();
        select(202);
        assertEquals(page.bounds.position.x + box.bounds.position.x, box.optionList.bounds.position.x);
        page.forwardCommand((byte) 0, (byte) 7);
    }

    /** Right on the carousel rolls to the next item, which stays selected and is reported. */
    @Test
    public void d_listRollsToTheNextItem() throws Exception {
        final RollingList list = (RollingList) ScreenManager.getInstance().findWidget(203);
        list.forwardCommand((byte) 0, (byte) 4);
        assertTrue(((java.util.Vector) field(Events.getInstance(), "changed")).contains(list));
        assertTrue("rolled", Emulator.waitFor(3000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return field(list, "rollTask") == null;
            }
        }));
        assertEquals(1, field(list, "selectedIndex"));
    }

    /** (A flip brings the widgets page.) Select plays the media, select again stops it. */
    @Test
    public void e_mediaPlaysAndStops() throws Exception {
        select(208);
        showing("1.10");
        select(1003);
        final CaptionItem status = (CaptionItem) ScreenManager.getInstance().findWidget(1004);
        waitForCaption(status, "MEDIAL_STATUS_PLAYING");
        select(1003);
        waitForCaption(status, "MEDIAL_STATUS_STOPED");
    }

    private static void waitForCaption(final CaptionItem label, final String key) throws Exception {
        assertTrue(key, Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() {
                return Localizer.get(key).equals(label.caption);
            }
        }));
    }

    /** Hebrew typed into a field is shown right to left, drawn with the Hebrew glyphs; brackets keep their sides; a tab is 4 spaces. */
    @Test
    public void f_fieldShowsHebrewRightToLeft() throws Exception {
        type(1007, "\u05e9\u05dc\u05d5\u05dd abc (\u05e9\u05dc\u05d5\u05dd)");
        TextInputWidget f = (TextInputWidget) ScreenManager.getInstance().findWidget(1007);
        assertEquals("\u05dd\u05d5\u05dc\u05e9 abc (\u05dd\u05d5\u05dc\u05e9)", new String(f.textChars));
        assertTrue(f.renderer.measureText("\u05e9".toCharArray(), f.cursor.target)
                != f.renderer.measureText("'".toCharArray(), f.cursor.target));
        assertEquals(f.renderer.measureText("    ".toCharArray(), f.cursor.target),
                f.renderer.measureText("\t".toCharArray(), f.cursor.target));
    }

    /** Select on the image button toggles it to its pressed image and back. */
    @Test
    public void g_imageButtonToggles() throws Exception {
        ScrollableImage image = (ScrollableImage) select(1011);
        assertEquals(image.secondaryImage.index, image.background.index);
        select(1011);
        assertEquals(image.primaryImage.index, image.background.index);
    }

    /** Select on the large image presses it: the arrow keys pan it. */
    @Test
    public void h_imagePans() throws Exception {
        UiNode image = select(1001);
        Point offset = (Point) field(image, "offset");
        int x = offset.x;
        image.forwardCommand((byte) 0, (byte) 4);
        assertEquals(x + 7, offset.x);
    }

    /** A link to a page the server lacks leaves the page shown and tells the user. */
    @Test
    public void i_linkToAMissingPageTellsTheUser() throws Exception {
        select(1010);
        assertTrue("dialog", Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                // answered once the failed request has ended, as a user can
                String title = Emulator.dialogTitle();
                return title != null && title.length() > 0
                        && Client.getInstance().controller.connectionManager.getActiveRequestId() == 0;
            }
        }));
        assertEquals("1.10", ScreenManager.getInstance().getCurrentPage(false).getLinkKey());
        // OK (1) closes it; the failed request leaves no progress behind.
        ScreenManager.getInstance().canvas.keyPressed('1');
        ScreenManager.getInstance().canvas.keyReleased('1');
        assertTrue(Emulator.waitFor(5000, () -> Emulator.dialogTitle() == null));
        Thread.sleep(500);
        assertNull(field(ScreenManager.getInstance(), "progress"));
    }

    /** Back home (it fades in): the ticker scrolls its text by itself. */
    @Test
    public void j_tickerScrolls() throws Exception {
        select(1009);
        showing("1.1");
        Object ticker = ScreenManager.getInstance().findWidget(103);
        assertTrue("wider than its node", (Boolean) field(ticker, "needsScroll"));
        int x = (Integer) field(ticker, "offsetX");
        Thread.sleep(300);
        assertTrue(x != (Integer) field(ticker, "offsetX"));
    }

    /** A glyph mask draws a run past column 127 where it stands in the image. */
    @Test
    public void k_maskKeepsRunsPastColumn127() throws Exception {
        Image glyph = Image.createImage(200, 1);
        glyph.getGraphics().fillRect(150, 0, 10, 1);
        Image drawn = Image.createImage(200, 1);
        RunLengthMask.fromImage(glyph, 0, 0, 0, 200, 1).drawRows(drawn.getGraphics(), 0, 0, false);
        int[] row = new int[200];
        drawn.getRGB(row, 0, 200, 0, 0, 200, 1);
        assertEquals(0xFF000000, row[155]);
        assertEquals(0xFFFFFFFF, row[100]);
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.velteto.client.Client;

import stubs.StandInServer;

/** The screen jobs on the stand-in's first page, driven through the GameView's key and pointer callbacks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenTest {
    private static StandInServer server;
    private static ScreenManager sm;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.startWithStandIn();
        assertTrue(Emulator.waitFor(30000, () -> ScreenManager.getInstance().getCurrentPage(true) != null));
        sm = ScreenManager.getInstance();
    }

    private static void key(int code) {
        sm.canvas.keyPressed(code);
        sm.canvas.keyReleased(code);
    }

    private static void tap(UiNode n) {
        int x = n.getX() + n.bounds.size.x / 2, y = n.getY() + n.bounds.size.y / 2;
        sm.canvas.pointerPressed(x, y);
        sm.canvas.pointerReleased(x, y);
    }

    private static boolean until(Emulator.Condition c) throws Exception {
        return Emulator.waitFor(5000, c);
    }

    private static Navigator page() {
        return sm.getCurrentPage(true);
    }

    /** The page fills the view, its nodes are shown, and its left softkey hint is the Menu. */
    @Test
    public void a_pageIsShownWithItsMenuHint() throws Exception {
        assertTrue("focus set", until(() -> page().getFocused() != null));
        assertEquals(sm.canvas.getViewHeight(), page().bounds.size.y);
        for (UiNode n : page().getChildren()) {
            assertTrue(n.isShown());
        }
        assertTrue(page().commandLayer.hasCommand((byte) 1));
        assertEquals(102, page().getFocused().componentId);
    }

    /** A tap and Up move the focus; idle for 1.5 s the link's hint pops up over the ticker, the next key closes it. */
    @Test
    public void b_tapAndKeysMoveTheFocusAndIdleShowsTheHint() throws Exception {
        UiNode link = sm.findWidget(102), ticker = sm.findWidget(103);
        tap(ticker);
        assertTrue(until(() -> ticker.focused));
        key(-1);
        assertTrue(until(() -> link.focused));
        assertTrue("hint", until(() -> page().topItem() instanceof Tooltip));
        CaptionItem text = ((Tooltip) page().topItem()).messageLabel;
        assertEquals(link.text, text.caption);
        // The scrolling ticker under the hint stays where it was last drawn and paints none of
        // its white background over the text.
        Object at = field(ticker, "offsetX");
        Thread.sleep(300);
        assertEquals(at, field(ticker, "offsetX"));
        Image shown = Image.createImage(sm.canvas.getWidth(), sm.canvas.getHeight());
        sm.canvas.paint(shown.getGraphics());
        Rect r = text.getBounds();
        int[] px = new int[r.size.x * r.size.y];
        shown.getRGB(px, 0, r.size.x, sm.canvas.viewport.position.x + r.position.x,
                sm.canvas.viewport.position.y + r.position.y, r.size.x, r.size.y);
        for (int p : px) {
            assertTrue((p & 0xFFFFFF) != 0xFFFFFF);
        }
        key(35);
        assertTrue(until(() -> page().topItem() == null));
    }

    /** A blocking choice returns the softkey pressed: soft right is its second button. */
    @Test
    public void c_choiceReturnsTheSoftkeyPressed() throws Exception {
        byte[] answer = {-1};
        Thread t = new Thread(() -> answer[0] = Dialog.showChoice("Update", "Install now?", (byte) 3, (byte) 4));
        t.start();
        assertTrue(until(() -> "Update".equals(Emulator.dialogTitle())));
        key(-7);
        t.join(5000);
        assertEquals(4, answer[0]);
        assertTrue(until(() -> Emulator.dialogTitle() == null));
    }

    /** A page request shows the progress header; its CANCEL softkey hides it and drops the request. */
    @Test
    public void d_cancelDropsTheRequest() throws Exception {
        server.set("--delay=2");
        Client.getInstance().controller.requestPage(1L, 2L);
        assertTrue(until(() -> field(sm, "progress") != null));
        key(-7);
        assertTrue(until(() -> field(sm, "progress") == null));
        Thread.sleep(3000);
        server.set("--delay=0");
        assertEquals("1.1", page().getLinkKey());
    }

    /**
     * Soft left opens the options menu over the dimmed page; its key 1 sends the log to the server,
     * and the client's log is then empty.
     */
    @Test
    public void e_menuDeliversTheChoice() throws Exception {
        int sent = server.log.size();
        key(-6);
        assertTrue(until(() -> page().topItem() instanceof OptionsMenu && page().tintEnabled));
        key(49);
        assertTrue(until(() -> server.log.size() == sent + 1 && field(sm, "progress") == null));
        assertTrue("cleared", until(() -> Client.getInstance().controller.storage.readAll() == null));
        assertNull(page().topItem());
        assertFalse(page().tintEnabled);
    }

    /** An alert while the game view is shown is a dialog; select closes it. */
    @Test
    public void f_alertIsADialog() throws Exception {
        ScreenManager.showAlert("Storage error", "Full", (byte) 3);
        assertEquals("Storage error", Emulator.dialogTitle());
        key(-5);
        assertTrue(until(() -> Emulator.dialogTitle() == null));
    }

    private static void swipe(int fromY, int toY) {
        sm.canvas.pointerPressed(88, fromY);
        sm.canvas.pointerDragged(88, toY);
        sm.canvas.pointerReleased(88, toY);
    }

    /** Swipes move the focus like Down and Up, also once the image button lost it; select and a digit key follow links. */
    @Test
    public void g_swipeSelectAndDigitKey() throws Exception {
        assertEquals(102, page().getFocused().componentId);
        for (long id : new long[] {103, 104, 106}) {
            swipe(200, 170);
            assertTrue(until(() -> page().getFocused().componentId == id));
        }
        swipe(170, 200);
        assertTrue(until(() -> page().getFocused().componentId == 104));
        key(-1);
        key(-1);
        key(-5);
        assertTrue(until(() -> "1.2".equals(page().getLinkKey())));
        key(54);
        assertTrue(until(() -> "1.1".equals(page().getLinkKey())));
    }
}

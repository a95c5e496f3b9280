package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import com.velteto.client.Client;

import stubs.StandInServer;

/** Round trips after login, against the stand-in server (one client, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTripTest {
    private static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.startWithStandIn();
        assertTrue("first page", Emulator.waitFor(30000, () -> "1.1".equals(page())));
    }

    static String page() {
        Navigator p = ScreenManager.getInstance().getCurrentPage(true);
        return p != null ? p.getLinkKey() : null;
    }

    /** The text the caption node draws. */
    static String caption(long id) {
        return new String(((CaptionItem) ScreenManager.getInstance().findWidget(id)).textChars);
    }

    /** A key pressed and released on the game view. */
    static void key(int code) {
        ScreenManager.getInstance().canvas.keyPressed(code);
        ScreenManager.getInstance().canvas.keyReleased(code);
    }

    /** Clicks the node once its page takes clicks (an active page takes them only after its show events). */
    static void click(long id) throws Exception {
        assertTrue("takes clicks", Emulator.waitFor(5000, () -> Events.getInstance().canPost(ScreenManager.getInstance().findWidget(id), (short) 1)));
        Events.getInstance().activate(ScreenManager.getInstance().findWidget(id));
    }

    static AppController app() {
        return Client.getInstance().controller;
    }

    /** A click's action opens the page the server names; a cached page then opens without a request. */
    @Test
    public void a_actionOpensPageAndCachedPageShowsWithoutRequest() throws Exception {
        click(104);
        assertTrue("page 1.2", Emulator.waitFor(20000, () -> "1.2".equals(page())));
        app().requestPage(1, 1);
        assertEquals("cached page shown at once", "1.1", page());
        app().requestPage(1, 2);
        assertEquals("1.2", page());
    }

    /**
     * The posted field value comes back in the widget the server updates; with more pages cached
     * than the server takes (1004), the cache is cut to the current page and the action retried.
     */
    @Test
    public void b_actionUpdatesPageAndRetriesAfter1004() throws Exception {
        type(201, "Ann");
        server.set("--cache-pages=1");
        Events.getInstance().activate(ScreenManager.getInstance().findWidget(205));
        assertTrue("server text", Emulator.waitFor(20000, () -> caption(206).equals("Ann (g)")));
        assertEquals("cache cut to the current page", 1, app().resourceCache.getAllPages().length);
        server.set("--cache-pages=-1");
    }

    /** Select on the field opens its text box: text is typed there and its OK pressed. */
    static void type(long field, String text) throws Exception {
        ScreenManager.getInstance().findWidget(field).forwardCommand((byte) 0, (byte) 5);
        Display display = Display.getDisplay(Client.getInstance());
        assertTrue("text box", Emulator.waitFor(5000, () -> display.getCurrent() instanceof TextBox));
        TextBox box = (TextBox) display.getCurrent();
        box.setString(text);
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (Object ui : access.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getCommandType() == Command.OK) {
                access.commandAction(c, box);
            }
        }
    }

    /** A value typed before a send that fails (1004 with one page cached) goes with the next send. */
    @Test
    public void ba_failedSendKeepsTheTypedValue() throws Exception {
        type(201, "Bo");
        server.set("--cache-pages=0");
        Events.getInstance().activate(ScreenManager.getInstance().findWidget(205));
        assertTrue("refused", Emulator.waitFor(20000, () -> Localizer.get("OUT_OF_MEMORY").equals(Emulator.dialogTitle())
                && app().connectionManager.getActiveRequestId() == 0));
        server.set("--cache-pages=-1");
        key('1');
        assertTrue("closed", Emulator.waitFor(5000, () -> Emulator.dialogTitle() == null));
        Events.getInstance().activate(ScreenManager.getInstance().findWidget(205));
        assertTrue("server text", Emulator.waitFor(20000, () -> caption(206).equals("Bo (g)")));
    }

    /** A timed action is sent after its delay and again after each answer while it repeats. */
    @Test
    public void c_timedActionRepeats() throws Exception {
        app().requestPage(1, 1);
        UiNode start = ScreenManager.getInstance().findWidget(107);
        assertTrue("page 1.1 takes clicks", Emulator.waitFor(20000, () -> "1.1".equals(page())
                && Events.getInstance().canPost(start, (short) 1)));
        Events.getInstance().activate(start);
        assertTrue("second tick", Emulator.waitFor(15000, () -> caption(108).equals("Ticks: 2")));
    }

    /** Another app's page keeps the descriptor's locale and the theme buildViewMetrics picks by the MIDlet name. */
    @Test
    public void d_appsTakeTheDescriptorLocaleAndTheme() throws Exception {
        app().requestPage(2, 1);
        assertTrue("page 2.1", Emulator.waitFor(20000, () -> "2.1".equals(page())));
        assertEquals(null, Emulator.dialogTitle());
        assertEquals("en", Localizer.getLocale());
        assertEquals(0xFF5D68AF, Theme.titleColor);
    }

    /**
     * A reload shows the saved page; the next request logs in, and an optional update refused is
     * skipped. The saved page, expired, is fetched again when its link opens it (during the slide).
     */
    @Test
    public void f_updateRefusedIsSkipped() throws Exception {
        server.set("--update=1.1.0");
        app().reload(true);
        assertEquals("saved page", "1.1", page());
        app().requestPage(1, 2);
        assertTrue("prompt", Emulator.waitFor(20000, () -> Localizer.get("CLIENT_UPDATE").equals(Emulator.dialogTitle())));
        key(-7);
        assertTrue("skipped", Emulator.waitFor(5000, () -> app().storage.isVersionSkipped("1.1.0")));
        assertTrue("page 1.2 takes keys", Emulator.waitFor(20000, () -> "1.2".equals(page())
                && ScreenManager.getInstance().isCommandEnabled((byte) 1)));
        server.set("--update=0");
        key('6');
        assertTrue("refreshed", Emulator.waitFor(20000, () -> "1.1".equals(page()) && ScreenManager.getInstance().getCurrentPage(true).received));
    }

    /** After "Invalid session" and OK, the saved page shown takes the answers of its actions. */
    @Test
    public void g_answersReachTheSavedPageAfterInvalidSession() throws Exception {
        server.endSessions();
        click(104);
        assertTrue("invalid", Emulator.waitFor(20000, () -> Localizer.get("INVALID_SESSION").equals(Emulator.dialogTitle())
                && app().connectionManager.getActiveRequestId() == 0));
        key('1');
        assertTrue("saved page", Emulator.waitFor(5000, () -> "1.1".equals(page()) && Emulator.dialogTitle() == null));
        String before = caption(108);
        click(107);
        assertTrue("tick", Emulator.waitFor(20000, () -> !caption(108).equals(before)));
        assertSame("on the page shown", ScreenManager.getInstance().getCurrentPage(true),
                ScreenManager.getInstance().findWidget(108).findPage());
    }

    /** A new content sequence shows APPLICATION_UPDATED and logs in again; another protocol is an error. */
    @Test
    public void h_contentUpdateAndProtocolMismatch() throws Exception {
        server.set("--marker=77");
        app().requestPage(2, 2);
        assertTrue("updated", Emulator.waitFor(20000, () -> Localizer.get("APPLICATION_UPDATED").equals(Emulator.dialogTitle())));
        Navigator before = ScreenManager.getInstance().getCurrentPage(true);
        key(-6);
        assertTrue("logged in again", Emulator.waitFor(20000, () -> "1.1".equals(page())
                && ScreenManager.getInstance().getCurrentPage(true) != before && Emulator.dialogTitle() == null));
        server.set("--protocol=18");
        app().requestPage(1, 2);
        assertTrue("mismatch", Emulator.waitFor(20000, () -> "Protocol Mismatch".equals(Emulator.dialogTitle())));
        server.set("--protocol=19");
    }

    /** Back from the background the view is shown again, and its show event reaches onResume. */
    @Test
    public void a0_backgroundAndForeground() throws Exception {
        app().appName = null;
        Client.getInstance().sendAppToBackground();
        Client.getInstance().bringAppToForeground();
        assertTrue("resumed", Emulator.waitFor(5000, () -> Localizer.get("APP_NAME").equals(app().appName)));
        assertEquals(ScreenManager.getInstance().canvas, Client.getCurrentDisplay());
    }

    /**
     * The stand-in's offline file, found as /offline_pages.res: with the server up (its sessions
     * gone) the first action logs in; with no server it drives the app.
     */
    @Test
    public void i_offlinePages() throws Exception {
        java.io.File file = new java.io.File(RoundTripTest.class.getResource("/").toURI().resolve("offline_pages.res"));
        file.deleteOnExit();
        server.set("--offline=" + file);
        key(-6);
        assertTrue("mismatch closed", Emulator.waitFor(5000, () -> Emulator.dialogTitle() == null));
        app().reload(true);
        app().requestPage(2, 1);
        assertTrue("written", Emulator.waitFor(20000, () -> file.exists() && "2.1".equals(page())));
        server.endSessions();
        app().reload(true);
        assertTrue("offline page takes keys", Emulator.waitFor(5000, () -> "1.1".equals(page())
                && ScreenManager.getInstance().isCommandEnabled((byte) 1)));
        key('2');
        assertTrue("logged in: the action opens 1.2", Emulator.waitFor(20000, () -> "1.2".equals(page())));
        assertEquals(null, Emulator.dialogTitle());
        server.stop();
        try {
            app().reload(true);
            assertEquals("1.1", page());
            app().requestPage(1, 2);
            assertEquals("1.2", page());
            assertEquals(null, Emulator.dialogTitle());
        } finally {
            file.delete();
        }
    }

    /** A closed engine refuses a send: no request runs, none is taken for a success, the gate stays free. */
    @Test
    public void j_closedEngineRefusesToSend() throws Exception {
        HttpEngine engine = new HttpEngine();
        engine.close();
        try {
            engine.send("http://127.0.0.1:1/gwservlet", new byte[1], null, new MessageSender.SendResult());
            fail("sent");
        } catch (IllegalStateException expected) {
        }
        assertFalse(engine.isBusy());
    }
}

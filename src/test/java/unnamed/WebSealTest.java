package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.velteto.client.Client;

import stubs.SignInStandIn;
import stubs.StandInServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebSealTest {
    private static SignInStandIn signIn;
    private static String internal;

    @BeforeClass
    public static void start() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String base = "http://127.0.0.1:" + port;
        internal = base + "/internal/gwservlet";
        StandInServer server = Emulator.startWithStandIn("Client-WSEnabled: true",
                "Client-WSLoginPage: " + base + "/login.html", "Client-WSLoginURL: " + base + "/login",
                "Client-WSInternalURL: " + internal, "Client-WSLogoutURL: " + base + "/logout");
        signIn = SignInStandIn.start(port, "http://127.0.0.1:" + server.port() + "/gwservlet",
                Paths.get("stubs/accounts.txt"));
        waitPage("1.1");
    }

    /** Shows a sign-in page, fills its fields (id, typed value, ...) and activates its button. */
    private static void signIn(String page, long button, Object... fields) throws Exception {
        showPage(page);
        assertTrue("idle", Emulator.waitFor(10000, () -> AppController.webSeal.isIdle()));
        ScreenManager screens = ScreenManager.getInstance();
        for (int i = 0; i < fields.length; i += 2) {
            ((TextInputWidget) screens.findWidget((Long) fields[i])).label = (String) fields[i + 1];
        }
        screens.findWidget(button).onActivate();
    }

    private static void showPage(final String key) throws Exception {
        LongPair ids = Navigator.parseKey(key);
        Client.getInstance().controller.requestPage(ids.first, ids.second);
        waitPage(key);
    }

    private static void waitPage(final String key) throws Exception {
        assertTrue("page " + key + " shown", Emulator.waitFor(20000,
                () -> key.equals(ScreenManager.getInstance().getCurrentPage(true).getLinkKey())));
    }

    /** A right user is signed in and the requests go through the service; back on the sign-in page it signs out. */
    @Test
    public void a_signInAndOut() throws Exception {
        signIn("1.3", 3211299L, 3211297L, "123456789", 3211298L, "secret");
        waitPage("1.5");
        assertEquals(1, signIn.signedIn());
        assertEquals(internal, serverUrl());
        showPage("1.3");
        assertTrue("signed out", Emulator.waitFor(10000, () -> signIn.signedIn() == 0));
        assertEquals(Client.getInstance().controller.serverUrl, serverUrl());
    }

    /** Where the client's binary requests go. */
    private static String serverUrl() throws Exception {
        java.lang.reflect.Field f = AppController.class.getDeclaredField("connectionManager");
        f.setAccessible(true);
        return ((ConnectionManager) f.get(Client.getInstance().controller)).serverUrl;
    }

    /** A wrong password posts the response-error node, whose action opens the "not signed in" page. */
    @Test
    public void b_wrongPasswordShowsTheResponseError() throws Exception {
        signIn("1.3", 3211299L, 3211297L, "123456789", 3211298L, "wrong");
        waitPage("1.8");
        assertEquals(0, signIn.signedIn());
    }

    /** With an id code field the sign-in checks the internal URL: a wrong id code is refused there, a right one passes. */
    @Test
    public void c_idCodeSignInChecksTheInternalUrl() throws Exception {
        signIn("1.4", 407L, 402L, "123456789", 404L, "secret", 406L, "1234");
        waitPage("1.9");
        signIn("1.4", 407L, 402L, "123456789", 404L, "secret", 406L, "4321");
        waitPage("1.6");
        assertEquals(internal, serverUrl());
    }

    /** With the service down the network-error node is posted: its action opens the "unreachable" page. */
    @Test
    public void d_serviceDownShowsTheNetworkError() throws Exception {
        showPage("1.4");
        assertTrue("signed out", Emulator.waitFor(10000, () -> signIn.signedIn() == 0));
        signIn.stop();
        signIn("1.3", 3211299L, 3211297L, "123456789", 3211298L, "secret");
        waitPage("1.7");
    }
}

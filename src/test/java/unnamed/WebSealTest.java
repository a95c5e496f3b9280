package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

    /** Types into the fields of the sign-in page shown (id, text, ...) and selects its button. */
    private static void signIn(long button, Object... fields) throws Exception {
        assertTrue("idle", Emulator.waitFor(10000, () -> AppController.webSeal.isIdle()));
        for (int i = 0; i < fields.length; i += 2) {
            WidgetTest.type((Long) fields[i], (String) fields[i + 1]);
        }
        WidgetTest.select(button);
    }

    /** Selects the link and waits for its page. */
    private static void follow(long link, String key) throws Exception {
        WidgetTest.select(link);
        waitPage(key);
    }

    private static void waitPage(final String key) throws Exception {
        assertTrue("page " + key + " shown", Emulator.waitFor(20000,
                () -> key.equals(ScreenManager.getInstance().getCurrentPage(true).getLinkKey())));
    }

    /** A right user is signed in and the requests go through the service; Sign out leaves no progress shown. */
    @Test
    public void a_signInAndOut() throws Exception {
        follow(106, "1.3");
        signIn(3211299L, 3211297L, "123456789", 3211298L, "secret");
        waitPage("1.5");
        assertEquals(internal, serverUrl());
        follow(502, "1.3");
        assertTrue("signed out", Emulator.waitFor(10000, () -> AppController.webSeal.isIdle()));
        assertNull(ScreenManager.getInstance().topLayer());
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
        signIn(3211299L, 3211297L, "123456789", 3211298L, "wrong");
        waitPage("1.8");
    }

    /** With an id code field the sign-in checks the internal URL: a wrong id code is refused there, a right one passes. */
    @Test
    public void c_idCodeSignInChecksTheInternalUrl() throws Exception {
        follow(803, "1.4");
        signIn(407L, 402L, "123456789", 404L, "secret", 406L, "1234");
        waitPage("1.9");
        follow(903, "1.4");
        signIn(407L, 402L, "123456789", 404L, "secret", 406L, "4321");
        waitPage("1.6");
        assertEquals(internal, serverUrl());
    }

    /** Signed out and with the service down, the network-error node is posted: its action opens the "unreachable" page. */
    @Test
    public void d_serviceDownShowsTheNetworkError() throws Exception {
        follow(602, "1.4");
        signIn.stop();
        signIn(407L, 402L, "123456789", 404L, "secret", 406L, "4321");
        waitPage("1.7");
    }
}

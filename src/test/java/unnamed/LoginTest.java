package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.velteto.client.Client;

import stubs.StandInServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    private static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.startWithStandIn();
    }

    /** The login batch goes to the stand-in in one POST, and the first page it names is shown. */
    @Test
    public void a_loginShowsTheServersFirstPage() throws Exception {
        assertTrue("a page is shown", Emulator.waitFor(30000, new Emulator.Condition() {
            public boolean holds() {
                return ScreenManager.getInstance().getCurrentPage(true) != null;
            }
        }));
        Navigator page = ScreenManager.getInstance().getCurrentPage(true);
        assertEquals("1.1", page.getLinkKey());
    }

    /** A request with a session key the server no longer knows ends in the invalid-session dialog. */
    @Test
    public void b_unknownSessionKeyShowsTheInvalidSessionDialog() throws Exception {
        server.endSessions();
        Client.getInstance().controller.requestPage(1L, 2L);
        assertTrue("invalid session dialog", Emulator.waitFor(20000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Localizer.get("INVALID_SESSION").equals(Emulator.dialogTitle());
            }
        }));
    }
}

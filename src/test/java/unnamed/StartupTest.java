package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.velteto.client.Client;

/** A first start with a negative log size in the descriptor. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    @BeforeClass
    public static void start() throws Exception {
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        closed.close();
        Emulator.startWith("Client-URL: http://127.0.0.1:" + closed.getLocalPort() + "/gwservlet",
                "Client-LogMaxSize: -1");
    }

    /**
     * A first start runs the device probe through Client.startApp, its snapshot is stored, and the
     * login to a server that is not there ends in the connection-error dialog.
     */
    @Test
    public void a_firstStartProbesTheDeviceAndStoresTheSnapshot() throws Exception {
        assertTrue("client started", Emulator.waitFor(20000, new Emulator.Condition() {
            public boolean holds() {
                return Client.getInstance().controller != null && Storage.getInstance() != null;
            }
        }));
        assertTrue("snapshot stored", Emulator.waitFor(20000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Storage.getInstance().loadSnapshot() != null;
            }
        }));
        SnapshotFrame stored = Storage.getInstance().loadSnapshot();
        assertNotNull(stored.device);
        assertTrue(stored.device.screenSize.x > 0);
        assertTrue("error dialog", Emulator.waitFor(20000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                String title = Emulator.dialogTitle();
                return Localizer.get("CONNECTION_ERROR").equals(title)
                        || Localizer.get("CONNECTION_REFUSED").equals(title);
            }
        }));
    }

    /** A negative log size, which turns the log off, still builds the client; an entry is not kept. */
    @Test
    public void b_negativeLogSizeTurnsTheLogOff() throws Exception {
        assertTrue("client started", Emulator.waitFor(20000, () -> Client.getInstance().controller != null));
        Logger.getInstance().logMessage((byte) 3, (short) 1, "kept?");
        assertNull(Logger.getInstance().drainBytes());
    }
}

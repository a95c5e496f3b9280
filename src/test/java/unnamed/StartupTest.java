package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.velteto.client.Client;

public class StartupTest {
    /** A first start runs the device probe through Client.startApp, and its snapshot is stored. */
    @Test
    public void firstStartProbesTheDeviceAndStoresTheSnapshot() throws Exception {
        Emulator.start();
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
    }
}

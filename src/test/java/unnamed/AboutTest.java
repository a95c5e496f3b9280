package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class AboutTest {
    /**
     * At start the About screen is the loading screen: on top of the screen with the version line
     * and the step under way as its title, until the first page is shown.
     */
    @Test
    public void startShowsTheAboutScreenUntilTheFirstPage() throws Exception {
        Emulator.startWithStandIn();
        assertTrue("shown", Emulator.waitFor(30000, () -> {
            ScreenManager sm = ScreenManager.getInstance();
            return sm.topLayer() == sm.loadingScreen && sm.loadingScreen.titleLabel.caption.length() > 0;
        }));
        AboutScreen about = ScreenManager.getInstance().loadingScreen;
        String title = about.titleLabel.caption;
        assertTrue(title, Arrays.asList(Localizer.get("DETECTING_DEVICE"), Localizer.get("LOADING"),
                Localizer.get("INIT_APP")).contains(title));
        assertEquals(Localizer.get("VERSION_LABEL"), about.subtitleLabel.caption);
        assertTrue("gone", Emulator.waitFor(30000, () -> ScreenManager.getInstance().getCurrentPage(true) != null
                && ScreenManager.getInstance().topLayer() == null));
    }
}

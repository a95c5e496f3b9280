package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AboutTest {
    private static boolean dark(Image img, int y0, int y1) {
        int w = img.getWidth();
        int[] row = new int[w];
        for (int y = y0; y < y1; y++) {
            img.getRGB(row, 0, w, 0, y, w, 1);
            for (int i = 0; i < w; i++) {
                if ((row[i] & 0xFF) < 0x80) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The loading screen is the About screen: logo in the middle, the version line and the title below. */
    @Test
    public void loadingScreenShowsLogoVersionAndTitle() throws Exception {
        Emulator.startWithStandIn();
        assertTrue(Emulator.waitFor(30000, () -> ScreenManager.getInstance().getCurrentPage(true) != null));
        AboutScreen about = ScreenManager.getInstance().loadingScreen;
        about.showMessage(Localizer.get("LOADING"), true);
        assertTrue(about.visible);
        assertEquals(Localizer.get("VERSION_LABEL"), about.subtitleLabel.caption);
        int w = about.bounds.size.x, h = about.bounds.size.y;
        Image img = Image.createImage(w, h);
        about.paint(img.getGraphics(), 0, 0, w, h, true);
        int[] px = new int[1];
        img.getRGB(px, 0, 1, w / 2, h / 2, 1, 1);
        assertEquals("logo", 0xDDDDDD, px[0] & 0xFFFFFF);
        CaptionItem title = about.titleLabel, version = about.subtitleLabel;
        assertTrue("title", dark(img, title.bounds.position.y, title.bounds.position.y + title.bounds.size.y));
        assertTrue("version", dark(img, version.bounds.position.y, version.bounds.position.y + version.bounds.size.y));
        about.hide(true);
        assertFalse(about.visible);
    }
}

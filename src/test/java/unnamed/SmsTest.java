package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velteto.client.Client;

/** Messages go out through the SMS stand-in (stubs/), which appends them to the sms.outbox file. */
public class SmsTest {
    private static File outbox;

    @BeforeClass
    public static void start() throws Exception {
        outbox = File.createTempFile("outbox", ".txt");
        outbox.delete();
        System.setProperty("sms.outbox", outbox.getPath());
        Emulator.startWithStandIn();
        assertTrue(Emulator.waitFor(30000, () -> ScreenManager.getInstance().getCurrentPage(true) != null));
    }

    private static boolean outboxHas(String text) throws Exception {
        return outbox.exists() && new String(Files.readAllBytes(outbox.toPath()), "UTF-8").contains(text);
    }

    /** An sms: link with a number is sent at once; one with a number that is not digits is refused. */
    @Test
    public void linkWithAGivenNumberIsSentAndAnInvalidOneRefused() throws Exception {
        ScreenManager.getInstance().openUrl("sms:12ab?body=Never", null);
        assertEquals(Localizer.get("SMS"), Emulator.dialogTitle());
        ScreenManager.getInstance().openUrl("sms:+15550001?body=Hello", null);
        assertTrue(Emulator.waitFor(5000, () -> outboxHas("to sms://+15550001\nHello\n")));
        assertTrue(!outboxHas("Never"));
    }

    /** Without a number the sender asks for one; a second send on the same sender asks again. */
    @Test
    public void typedNumberIsAskedForOnEverySend() throws Exception {
        SmsSender s = new SmsSender(Display.getDisplay(Client.getInstance()),
                ScreenManager.getInstance().canvas);
        Field ok = SmsSender.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        for (String number : new String[] {"5550123", "5550456"}) {
            s.open(null, "Typed " + number, ScreenManager.getInstance());
            assertEquals(0, s.screenIndex);
            TextBox box = (TextBox) s.screens.elementAt(0);
            box.setString(number);
            s.commandAction((Command) ok.get(s), box);
            assertTrue(Emulator.waitFor(5000, () -> outboxHas("to sms://" + number + "\nTyped " + number)));
        }
    }
}

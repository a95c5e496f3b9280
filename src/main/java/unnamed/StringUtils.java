package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Resource and string helpers.
 */
public final class StringUtils {

    /** Returns the bytes of a jar resource, or null when it is missing or unreadable. */
    public static byte[] readResource(String path) {
        InputStream in = StringUtils.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Throwable e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Throwable e) {
            }
        }
    }

    /** A short sleep that lets the display settle. */
    public static void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Splits s at every separator: "a,,b" gives {"a", "", "b"}, or {"a", "b"} with skipEmpty.
     */
    public static String[] split(String s, char separator, boolean skipEmpty) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while (true) {
            end = s.indexOf(separator, start);
            String part = (end == -1) ? s.substring(start) : s.substring(start, end);
            if (!skipEmpty || part.length() > 0) {
                parts.addElement(part);
            }
            if (end == -1) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}

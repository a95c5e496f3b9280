package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: property parsing, string checks, alpha drawing and frame pacing.
 */
public final class AlphaRenderer {
    /** Time between two frames of waitFrame, in ms. */
    private static final int FRAME_TIME = 40;

    private static AlphaRenderer instance;
    private static long lastFrame;

    public static AlphaRenderer getInstance() {
        if (instance == null) {
            instance = new AlphaRenderer();
        }
        return instance;
    }

    public static void releaseResources() {
        instance = null;
    }

    public static long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** Fraction value/range, e.g. 5 of 20 gives 0.25. */
    public static float interpolate(float value, int range) {
        return value / range;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Object[] items) {
        return items == null || items.length == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** A null or empty value gives def. */
    public static String valueOr(String value, String def) {
        return isEmpty(value) ? def : value;
    }

    /** A missing or non-numeric value gives def. */
    public static long parseLong(String value, long def) {
        if (isBlank(value)) {
            return def;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** "true", "yes", "on" and "1" give true; "false", "no", "off" and "0" give false; else def. */
    public static boolean parseBoolean(String value, boolean def) {
        if (value == null) {
            return def;
        }
        String v = value.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) {
            return true;
        }
        if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) {
            return false;
        }
        return def;
    }

    /**
     * Compares two id codes, ignoring leading zeros ("012" equals "12"); with ignoreCase letters
     * compare without case. Two empty codes are equal.
     */
    public static boolean sameIdCode(String a, String b, boolean ignoreCase) {
        a = stripZeros(a);
        b = stripZeros(b);
        return ignoreCase ? a.toLowerCase().equals(b.toLowerCase()) : a.equals(b);
    }

    private static String stripZeros(String s) {
        if (s == null) {
            return "";
        }
        s = s.trim();
        int i = 0;
        while (i < s.length() && s.charAt(i) == '0') {
            i++;
        }
        return s.substring(i);
    }

    /**
     * Reads up to max of length bytes as text; bytes outside printable ASCII become '.'.
     */
    public static String readPrintable(DataInputStream in, int length, int max) throws IOException {
        int n = length < max ? length : max;
        byte[] data = new byte[n];
        in.readFully(data);
        StringBuffer sb = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            int c = data[i] & 0xff;
            sb.append((c >= 32 && c < 127) || c == '\r' || c == '\n' ? (char) c : '.');
        }
        return sb.toString();
    }

    /**
     * Draws the width x height ARGB pixels (callers pass offset 0 and scanLength width) at (x,y)
     * as an RGB image: drawImage keeps to the translation and clip and blends the alpha, where
     * MicroEmulator's drawRGB does neither.
     */
    public static void drawBuffer(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        g.drawImage(Image.createRGBImage(rgb, width, height, processAlpha), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Starts a new frame period for waitFrame. */
    public static void reset() {
        lastFrame = System.currentTimeMillis();
    }

    /** Sleeps for what is left of the current frame period, at least yielding once. */
    public static void waitFrame() {
        long left = lastFrame + FRAME_TIME - System.currentTimeMillis();
        if (left > 0) {
            sleep((int) left);
        } else {
            Thread.yield();
        }
        reset();
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}

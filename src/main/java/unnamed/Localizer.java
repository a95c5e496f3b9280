/*
 * Loads a table of localized texts from bundled resources and answers lookups by key. getLocale
 * picks the app locale on first use. setLocale loads that locale's file, or the English one, or an
 * empty table, into the shared static texts. load reads the resource one character at a time, and
 * putLine parses each finished line.
 */
package unnamed;

import com.velteto.client.Client;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Localized texts from /lang/&lt;locale&gt;.txt (UTF-8, one key=value a line, '#' starts a comment).
 * A locale without its own file uses English. A missing key gives the key itself.
 */
public final class Localizer {
    private static String locale;
    private static Hashtable texts;

    public static String getLocale() {
        if (locale == null) {
            setLocale(Client.getAppLocale());
        }
        return locale;
    }

    public static void setLocale(String newLocale) {
        Hashtable t = load(newLocale);
        // A null name or an unreadable resource makes load return null.
        if (t == null) {
            t = load("en");
        }
        texts = (t != null) ? t : new Hashtable();
        // The requested locale is stored even when English or an empty table was used instead.
        locale = newLocale;
    }

    public static String get(String key) {
        if (texts == null) {
            // texts is null only before any setLocale call, and getLocale loads it.
            getLocale();
        }
        String text = (String) texts.get(key);
        return (text != null) ? text : key;
    }

    public static String getText(String key) {
        return get(key);
    }

    public static String getString(String key) {
        return get(key);
    }

    /** Replaces {0}, {1}, ... in the text of key with args[0], args[1], ... */
    public static String format(String key, Object[] args) {
        String text = get(key);
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int close;
            // The closing brace must be at least two places after the '{', so "{}" is copied as
            // is; with "{1}" at i=0, close is 2.
            if (c == '{' && (close = text.indexOf('}', i)) > i + 1) {
                try {
                    int n = Integer.parseInt(text.substring(i + 1, close));
                    // An index outside args, or a body that is not a number such as "{a}", falls
                    // through, and the '{' is copied as an ordinary character.
                    if (n >= 0 && n < args.length) {
                        sb.append(args[n]);
                        i = close + 1;
                        continue;
                    }
                } catch (NumberFormatException e) {
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static Hashtable load(String name) {
        if (name == null) {
            return null;
        }
        InputStream in = Localizer.class.getResourceAsStream("/lang/" + name.toLowerCase() + ".txt");
        // Only the first two characters are tried, so "en-US" gives "en".
        if (in == null && name.length() > 2) {
            // "en-US" or "en_US" falls back to "en"
            in = Localizer.class.getResourceAsStream("/lang/" + name.substring(0, 2).toLowerCase() + ".txt");
        }
        if (in == null) {
            return null;
        }
        Hashtable t = new Hashtable();
        try {
            Reader r = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = r.read();
                // End of stream flushes the last line too, so a file without a final newline still
                // stores it.
                if (c == -1 || c == '\n') {
                    putLine(t, line.toString());
                    line.setLength(0);
                } else if (c != '\r' && c != 0xFEFF) {
                    line.append((char) c);
                }
            } while (c != -1);
            r.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return t;
    }

    /** "KEY=Text" is stored with "\n" in the text turned into a line break. */
    private static void putLine(Hashtable t, String line) {
        int eq = line.indexOf('=');
        // eq <= 0 skips lines with no '=' and lines whose key would be empty.
        if (line.length() == 0 || line.charAt(0) == '#' || eq <= 0) {
            return;
        }
        String value = line.substring(eq + 1);
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        // The key is trimmed but the value is not, and a repeated key overwrites the earlier one.
        t.put(line.substring(0, eq).trim(), sb.toString());
    }
}

package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import unnamed.DataWriter;

/**
 * Part of the stand-in for the client's server (StandInServer): reads the page-definition file
 * (its format is at the top of stubs/pages.txt), keeps the pages' state (the values clients post)
 * and writes pages and images the way the client reads them (EventDispatcher's class
 * comment: Page, Structure node, Content).
 */
final class PageBook {
    int protocol = 19;
    String updateVersion = "0";
    /** The path of the update URL on this server. */
    String updateUrl = "/Client.jad";
    boolean updateMandatory;
    /** Content marker: changes whenever the definition file does (StandInServer --marker sets it). */
    long marker;
    final List<Page> pages = new ArrayList<>();
    /** Action id -> {appId, pageId} of the page it opens. */
    final Map<Long, long[]> actions = new HashMap<>();
    /** Action id -> its update "<widget id> <text>" (or null) and its timing "every|after <s>" (or null). */
    final Map<Long, String[]> actionParts = new HashMap<>();
    /** Action id -> how often it ran ({n} in its text). */
    private final Map<Long, Integer> runs = new HashMap<>();
    /** Image hash (ImageSpec.index, Slot.hash) -> PNG bytes. */
    final Map<Integer, byte[]> images = new HashMap<>();

    static final class Page {
        long appId, pageId, version = 1;
        String title;
        final List<Widget> widgets = new ArrayList<>();
    }

    static final class Widget {
        String kind;
        long id;
        int x, y, w, h;
        String[] fields;
        /** The node's name (the client finds some nodes by it), or null; hidden: not shown. */
        String label;
        /** Its idle hint (a "hint: text" field), or null. */
        String hint;
        boolean hidden;
        /** The state: caption, field text, selected value, selected name (null for an image). */
        String value;
    }

    PageBook(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        marker = crc.getValue() + 1;
        Page page = null;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s*\\|\\s*");
            String[] head = f[0].split("\\s+");
            switch (head[0]) {
                case "protocol":
                    protocol = Integer.parseInt(head[1]);
                    break;
                case "update":
                    updateVersion = head[1];
                    updateUrl = f[1];
                    updateMandatory = f[2].equals("mandatory");
                    break;
                case "page":
                    page = new Page();
                    page.appId = Long.parseLong(head[1]);
                    page.pageId = Long.parseLong(head[2]);
                    page.title = f[1];
                    pages.add(page);
                    break;
                case "action":
                    String[] to = f[1].split("\\s+");
                    actions.put(Long.parseLong(head[1]), new long[] {Long.parseLong(to[0]), Long.parseLong(to[1])});
                    String[] parts = new String[2];
                    for (int i = 2; i < f.length; i++) {
                        parts[f[i].matches("(every|after)\\s+\\d+") ? 1 : 0] = f[i];
                    }
                    actionParts.put(Long.parseLong(head[1]), parts);
                    break;
                default:
                    Widget w = new Widget();
                    w.kind = head[0];
                    w.id = Long.parseLong(head[1]);
                    w.x = Integer.parseInt(head[2]);
                    w.y = Integer.parseInt(head[3]);
                    w.w = Integer.parseInt(head[4]);
                    w.h = Integer.parseInt(head[5]);
                    for (int i = 6; i < head.length; i++) {
                        if (head[i].equals("hidden")) {
                            w.hidden = true;
                        } else {
                            w.label = head[i];
                        }
                    }
                    // a "hint: text" field is the idle hint, not one of the kind's fields
                    List<String> fields = new ArrayList<>();
                    for (String field : f) {
                        if (field.startsWith("hint:")) {
                            w.hint = field.substring(5).trim();
                        } else {
                            fields.add(field);
                        }
                    }
                    f = fields.toArray(new String[0]);
                    w.fields = f;
                    w.value = w.kind.equals("image") ? null
                            : w.kind.equals("list") ? f[3].split("\\s*,\\s*")[0].split("\\s+")[0] : f[1];
                    if (type(w) < 0) {
                        throw new IOException("unknown widget: " + line);
                    }
                    page.widgets.add(w);
            }
        }
    }

    Page find(long appId, long pageId) {
        for (Page p : pages) {
            if (p.appId == appId && p.pageId == pageId) {
                return p;
            }
        }
        return null;
    }

    /** The node type the client creates for the widget (EventDispatcher.createNode). */
    static int type(Widget w) {
        switch (w.kind) {
            case "text": return 1;
            case "image": return 2;
            case "link":
            case "button": return 3;
            case "combo": return 4;
            case "field": return 6;
            case "ticker": return 8;
            case "list": return 12;
            case "media": return 14;
            default: return -1;
        }
    }

    /** Widgets that act on select and are shown: they get the first focus and the digit keys. */
    private static boolean selectable(Widget w) {
        return !w.hidden && List.of("link", "button", "field", "combo", "image", "list").contains(w.kind);
    }

    /**
     * Page header, the structure of its nodes, then their content; width x height is the page.
     * The first selectable widget has the first focus; the selectable widgets get the digit keys
     * 1..9, 0 in order (key codes 9..17, 8).
     */
    void writePage(DataWriter out, Page p, int width, int height) throws IOException {
        out.writeLong(p.appId);
        out.writeLong(p.pageId);
        out.writeLong(p.version);
        out.writeLong(1L);
        long focus = 0;
        for (Widget w : p.widgets) {
            if (focus == 0 && selectable(w)) {
                focus = w.id;
            }
        }
        out.writeLong(focus);
        out.writeShort(9);
        out.writeLong(p.pageId);
        out.writeString(p.title);
        writeBounds(out, 0, 0, width, height);
        out.writeFlag(true);
        out.writeByte(0);
        out.writeString(null);
        out.writeShort(p.widgets.size());
        int keys = 0;
        for (Widget w : p.widgets) {
            out.writeShort(type(w));
            out.writeLong(w.id);
            out.writeString(w.label);
            writeBounds(out, w.x, w.y, w.w, w.h);
            out.writeFlag(!w.hidden);
            out.writeByte(selectable(w) && keys < 10 ? (++keys < 10 ? 8 + keys : 8) : 0);
            out.writeString(w.hint);
            if (w.kind.equals("media")) {
                // the media node holds its status text: one child, a text node of the id it names
                out.writeShort(1);
                out.writeShort(1);
                out.writeLong(Long.parseLong(w.fields[1].split("\\s+")[0]));
                out.writeString(null);
                writeBounds(out, 0, 0, w.w, w.h);
                out.writeFlag(true);
                out.writeByte(0);
                out.writeString(null);
            }
        }
        writeEvents(out, 0L);
        for (Widget w : p.widgets) {
            writeContent(out, w);
        }
    }

    private static void writeBounds(DataWriter out, int x, int y, int w, int h) throws IOException {
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
    }

    /**
     * Events (protocol 12 on): an action id other than 0 is the click (code 1) with the action
     * record Events reads: long id; short level; flag oneWay; flag quiet; String title; short 0
     * items; int delay (the action's "every|after <s>", else 0); flag repeating ("every").
     */
    private void writeEvents(DataWriter out, long action) throws IOException {
        if (protocol < 12) {
            return;
        }
        out.writeShort(action != 0 ? 1 : 0);
        if (action != 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataWriter a = new DataWriter(bytes);
            a.writeLong(action);
            a.writeShort(0);
            a.writeFlag(false);
            a.writeFlag(false);
            a.writeString(null);
            a.writeShort(0);
            String[] timing = actionParts.containsKey(action) && actionParts.get(action)[1] != null
                    ? actionParts.get(action)[1].split("\\s+") : new String[] {"after", "0"};
            a.writeInt(Integer.parseInt(timing[1]));
            a.writeFlag(timing[0].equals("every"));
            out.writeShort(1);
            out.writeBytes(bytes.toByteArray());
        }
    }

    private void writeContent(DataWriter out, Widget w) throws IOException {
        String[] f = w.fields;
        writeEvents(out, w.kind.equals("image") && f.length > 3 ? Long.parseLong(f[3])
                : w.kind.equals("button") ? Long.parseLong(f[2]) : 0L);
        switch (w.kind) {
            case "text":
            case "field":
                writeCaption(out, w.value);
                if (w.kind.equals("field")) {
                    // options: password (shown as stars), keep (kept in the client's storage)
                    String options = f.length > 2 ? f[2] : "";
                    out.writeFlag(options.contains("password"));
                    out.writeFlag(options.contains("keep"));
                }
                break;
            case "link":
            case "ticker":
            case "button":
                writeCaption(out, w.value);
                // a button is a link of type 0: activating it posts its click (event 1)
                // a link target that is not "<appId> <pageId>" is a URL (link type 2)
                boolean link = w.kind.equals("link");
                boolean url = link && !f[2].matches("\\d+\\s+\\d+");
                String[] to = link && !url ? f[2].split("\\s+") : new String[] {"0", "0"};
                out.writeByte(url ? 2 : link ? 1 : 0);
                out.writeLong(Long.parseLong(to[0]));
                out.writeLong(Long.parseLong(to[1]));
                out.writeString(url ? f[2] : null);
                if (link && !url) {
                    // transition: "slide|flip|still <level> [back]", or none
                    String[] t = f.length > 3 ? f[3].split("\\s+") : new String[] {"none", "0"};
                    out.writeByte(List.of("none", "slide", "flip", "still").indexOf(t[0]));
                    out.writeByte(Integer.parseInt(t[1]));
                    out.writeFlag(t.length > 2);
                }
                break;
            case "combo":
                String[] entries = f[2].split("\\s*,\\s*");
                out.writeShort(entries.length);
                for (String e : entries) {
                    String[] tv = e.split("=");
                    out.writeString(tv[0]);
                    out.writeString(tv[1]);
                }
                out.writeString(w.value);
                out.writeString(null);
                out.writeInt(0xFF000000);
                out.writeByte(18);
                out.writeFlag(false);
                out.writeByte(0);
                break;
            case "image":
                // "pan": a large image panned inside the node instead of a toggle button
                boolean pan = f.length > 4 && f[4].equals("pan");
                writeImage(out, f[1]);
                writeImage(out, f[2]);
                out.writeFlag(true);
                out.writeFlag(!pan);
                out.writeByte(0);
                out.writeFlag(false);
                out.writeFlag(pan);
                out.writeFlag(pan);
                break;
            case "media":
                // the status text (the child's events and caption), then: long status text id;
                // flag active; String locator; flag autoPlay
                String[] status = f[1].split("\\s+", 2);
                writeEvents(out, 0L);
                writeCaption(out, status.length > 1 ? status[1] : "");
                out.writeLong(Long.parseLong(status[0]));
                out.writeFlag(true);
                out.writeString(f[2]);
                out.writeFlag(false);
                break;
            case "list":
                String[] items = f[3].split("\\s*,\\s*");
                out.writeShort(items.length);
                String[] side = f[2].split("x");
                for (String item : items) {
                    String[] nc = item.split("\\s+");
                    out.writeString(nc[0]);
                    out.writeInt(image(f[1] + " " + nc[1]));
                    out.writeFlag(true);
                    out.writeInt(0);
                    out.writeFlag(false);
                    out.writeInt(image(f[2] + " " + nc[1]));
                    out.writeFlag(true);
                    out.writeInt(255);
                }
                String[] size = f[1].split("x");
                out.writeShort(Integer.parseInt(size[0]));
                out.writeShort(Integer.parseInt(size[1]));
                out.writeShort(Integer.parseInt(side[0]));
                out.writeShort(Integer.parseInt(side[1]));
                out.writeFlag(false);
                out.writeFlag(false);
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(3);
                out.writeString(w.value);
                break;
            default:
                break;
        }
    }

    /** Caption record: int colour (0 keeps); flag wrapText; flag autoSize; String; int fontId. */
    private static void writeCaption(DataWriter out, String caption) throws IOException {
        out.writeInt(0);
        out.writeFlag(false);
        out.writeFlag(false);
        out.writeString(caption);
        out.writeInt(0);
    }

    /** Image reference: int hash; byte variant; flag lazy (fetched from the resources). */
    private void writeImage(DataWriter out, String spec) throws IOException {
        out.writeInt(image(spec));
        out.writeByte(0);
        out.writeFlag(true);
    }

    /**
     * Runs the update of an action: its widget takes the text, with {n} = the number of runs and
     * {id} = the value of widget id. Returns that widget, or null when the action updates nothing.
     */
    Widget run(long action) {
        String[] parts = actionParts.get(action);
        if (parts == null || parts[0] == null) {
            return null;
        }
        String[] target = parts[0].split("\\s+", 2);
        int n = runs.merge(action, 1, Integer::sum);
        String text = target.length > 1 ? target[1].replace("{n}", String.valueOf(n)) : "";
        Widget changed = null;
        for (Page p : pages) {
            for (Widget w : p.widgets) {
                text = text.replace("{" + w.id + "}", String.valueOf(w.value));
                if (w.id == Long.parseLong(target[0])) {
                    changed = w;
                    p.version++;
                }
            }
        }
        if (changed == null) {
            return null;
        }
        changed.value = text;
        return changed;
    }

    /** The widget's content record: its events, then its record (what the client's readChild reads). */
    byte[] content(Widget w) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeContent(new DataWriter(bytes), w);
        return bytes.toByteArray();
    }

    /** The hash of the solid PNG "<w>x<h> <rrggbb>", made on first use. */
    int image(String spec) throws IOException {
        int hash = spec.hashCode() | 1;
        if (!images.containsKey(hash)) {
            String[] p = spec.split("[x\\s]+");
            BufferedImage img = new BufferedImage(Integer.parseInt(p[0]), Integer.parseInt(p[1]), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            // "rrggbb/rrggbb": a chequer of 20-pixel squares in the two colours
            String[] colours = p[2].split("/");
            for (int y = 0; y < img.getHeight(); y += 20) {
                for (int x = 0; x < img.getWidth(); x += 20) {
                    g.setColor(new Color(Integer.parseInt(colours[(x + y) / 20 % colours.length], 16)));
                    g.fillRect(x, y, 20, 20);
                }
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            images.put(hash, png.toByteArray());
        }
        return hash;
    }

    /** The hashes of the images a page uses. */
    List<Integer> imagesOf(Page p) throws IOException {
        List<Integer> hashes = new ArrayList<>();
        for (Widget w : p.widgets) {
            if (w.kind.equals("image")) {
                hashes.add(image(w.fields[1]));
                hashes.add(image(w.fields[2]));
            } else if (w.kind.equals("list")) {
                for (String item : w.fields[3].split("\\s*,\\s*")) {
                    String colour = item.split("\\s+")[1];
                    hashes.add(image(w.fields[1] + " " + colour));
                    hashes.add(image(w.fields[2] + " " + colour));
                }
            }
        }
        return hashes;
    }

    /**
     * Applies a widget state the client posted (its writeState: short n; n Strings): a field takes
     * its typed value (the first string), a combo its selected value, a list its selected name; an
     * image's pressed state has no place in its content, nor a password in a page that shows it.
     * Returns whether a value was applied.
     */
    boolean apply(long widgetId, String[] state) {
        for (Page p : pages) {
            for (Widget w : p.widgets) {
                boolean password = w.fields.length > 2 && w.fields[2].contains("password");
                if (w.id == widgetId && w.value != null && !password && state.length > 0 && state[0] != null) {
                    w.value = state[0];
                    p.version++;
                    return true;
                }
            }
        }
        return false;
    }
}

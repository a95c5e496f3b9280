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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import unnamed.DataWriter;

/**
 * Part of the stand-in for the client's server (StandInServer): reads the page-definition file
 * (its format is at the top of stubs/pages.txt), keeps the pages' state (the values clients post)
 * and writes pages, app props and images the way the client reads them (EventDispatcher's class
 * comment: Page, Structure node, Content, Metrics).
 */
final class PageBook {
    int protocol = 19;
    String updateVersion = "0";
    String updateUrl;
    boolean updateMandatory;
    /** Content marker: changes whenever the definition file does. */
    final long marker;
    final Map<Long, String[]> apps = new LinkedHashMap<>();
    final List<Page> pages = new ArrayList<>();
    /** Action id -> {appId, pageId} of the page it opens. */
    final Map<Long, long[]> actions = new HashMap<>();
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
                case "app":
                    apps.put(Long.parseLong(head[1]), f);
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
                    break;
                default:
                    Widget w = new Widget();
                    w.kind = head[0];
                    w.id = Long.parseLong(head[1]);
                    w.x = Integer.parseInt(head[2]);
                    w.y = Integer.parseInt(head[3]);
                    w.w = Integer.parseInt(head[4]);
                    w.h = Integer.parseInt(head[5]);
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
            case "link": return 3;
            case "combo": return 4;
            case "field": return 6;
            case "ticker": return 8;
            case "list": return 12;
            default: return -1;
        }
    }

    /** Metrics: long id; short string name; short string locale; 9 int colours. */
    void writeMetrics(DataWriter out, long appId, String[] app) throws IOException {
        out.writeLong(appId);
        out.writeShortString(app[1]);
        out.writeShortString(app[2]);
        String[] colours = app[3].split("\\s+");
        for (int i = 0; i < 9; i++) {
            out.writeInt(0xFF000000 | Integer.parseInt(colours[i], 16));
        }
    }

    /** Page header, the structure of its nodes, then their content; width x height is the page. */
    void writePage(DataWriter out, Page p, int width, int height) throws IOException {
        out.writeLong(p.appId);
        out.writeLong(p.pageId);
        out.writeLong(p.version);
        out.writeLong(1L);
        out.writeShort(9);
        out.writeLong(p.pageId);
        out.writeString(p.title);
        writeBounds(out, 0, 0, width, height);
        out.writeFlag(true);
        out.writeShort(p.widgets.size());
        for (Widget w : p.widgets) {
            out.writeShort(type(w));
            out.writeLong(w.id);
            out.writeString(null);
            writeBounds(out, w.x, w.y, w.w, w.h);
            out.writeFlag(true);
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
     * items; int delay 0; flag repeating.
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
            a.writeInt(0);
            a.writeFlag(false);
            out.writeShort(1);
            out.writeBytes(bytes.toByteArray());
        }
    }

    private void writeContent(DataWriter out, Widget w) throws IOException {
        String[] f = w.fields;
        writeEvents(out, w.kind.equals("image") && f.length > 3 ? Long.parseLong(f[3]) : 0L);
        switch (w.kind) {
            case "text":
            case "field":
                writeCaption(out, w.value);
                break;
            case "link":
            case "ticker":
                writeCaption(out, w.value);
                boolean link = w.kind.equals("link");
                String[] to = link ? f[2].split("\\s+") : new String[] {"0", "0"};
                out.writeByte(link ? 1 : 0);
                out.writeLong(Long.parseLong(to[0]));
                out.writeLong(Long.parseLong(to[1]));
                out.writeString(null);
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
                writeImage(out, f[1]);
                writeImage(out, f[2]);
                out.writeFlag(true);
                out.writeFlag(true);
                out.writeByte(0);
                out.writeFlag(false);
                out.writeFlag(false);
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

    /** The hash of the solid PNG "<w>x<h> <rrggbb>", made on first use. */
    int image(String spec) throws IOException {
        int hash = spec.hashCode() | 1;
        if (!images.containsKey(hash)) {
            String[] p = spec.split("[x\\s]+");
            BufferedImage img = new BufferedImage(Integer.parseInt(p[0]), Integer.parseInt(p[1]), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(Integer.parseInt(p[2], 16)));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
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
     * image's pressed state has no place in its content. Returns whether a value was applied.
     */
    boolean apply(long widgetId, String[] state) {
        for (Page p : pages) {
            for (Widget w : p.widgets) {
                if (w.id == widgetId && w.value != null && state.length > 0 && state[0] != null) {
                    w.value = state[0];
                    p.version++;
                    return true;
                }
            }
        }
        return false;
    }
}

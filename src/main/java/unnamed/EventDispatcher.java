package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Reads the server's binary records into nodes, fonts, profiles and metrics, and keeps the event
 * table of every node it read. All numbers are big-endian (DataInputStream); a String is
 * readString (int length, -1 = null, then UTF-8 bytes), a short string is readShortString (short
 * length), a flag is one byte (0 = false).
 *
 * <pre>
 * Events (UiNode.readChild, protocol &gt;= 12):
 *   short n; n x { short code; int-len bytes action }      -&gt; getHandler(node, code)
 *
 * Page (readPage):
 *   long majorId; long componentId; long dataVersion; long layoutVersion;
 *   long defaultFocus (Navigator.defaultFocusId: the child focused first, 0 none);
 *   Structure of the root (type 9), then Content = root.readChild(..)
 * Structure node:
 *   short type; long componentId; String label; short x, y, w, h; flag visible (a visible
 *   node is registered with the ScreenManager under its componentId, see WidgetContainer.addChild);
 *   byte key (UiNode.type: the mapped key code that focuses and selects it, 0 none);
 *   String hint (UiNode.text: shown in a tooltip while it is focused and idle, null none);
 *   and for a container type (0 panel, 9 page, 14 media): short n; n x Structure node (pre-order)
 *   types: 0 WidgetContainer, 1 CaptionItem, 2 ScrollableImage, 3 LinkNode, 4 ComboBox,
 *          6 TextInputWidget, 8 Ticker, 9 Navigator, 12 RollingList, 14 MediaStatusScreen
 * Content: each node's readChild in tree order: events first (above), then the type's record:
 *   0, 9 panel/page: the children's content;  2 ScrollableImage, 4 ComboBox: see dispatch;
 *   1 CaptionItem, 6 TextInputWidget: int colour (0 keeps); flag wrapText; flag autoSize;
 *     String caption; int fontId  (CaptionItem.readChild); 6 then: see dispatch;
 *   3 LinkNode, 8 Ticker: the caption record, then byte linkType; long pageMajorId; long pageComponentId;
 *     String url; for linkType 1 the transition: byte kind; byte level; flag enabled
 *     (LinkNode.readChild);
 *   12 RollingList: see dispatchRead;  14 MediaStatusScreen: the children's content, then see
 *     readMediaStatus.
 *
 * Fonts (readCharSpans; /fonts.res and the fonts response body):
 *   short nSpans; nSpans x { byte kind; int start; int length; byte flags; short nVariants;
 *     nVariants x FontVariant { short fontId (-1 fallback); short nSlots;
 *       nSlots x { flag present; if present GlyphStrip { short height; short baseline;
 *         short n; n x short offset; n x short width; n x byte spacing; int-len bytes png } } } }
 *   n equals the span length: glyph i is character start + i.
 *
 * Profile (readProfile): int x, y, w, h; short n; n x { short key; int-len bytes value }
 * Metrics (readMetrics): long id; short string name; short string locale;
 *   int background, text, alert, title, titleBackground, focus, selection, link, disabled
 * </pre>
 */
public final class EventDispatcher {

    private static EventDispatcher instance;

    /** Node -> Hashtable(Short code -> byte[] action). */
    private static Hashtable handlers = new Hashtable();

    public static EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    /** Makes sure the shared dispatcher exists before a static read. */
    public static void reset() {
        getInstance();
    }

    /** The action bytes registered for code on node, or null. */
    public static byte[] getHandler(UiNode node, short code) {
        Hashtable table = (Hashtable) handlers.get(node);
        return table == null ? null : (byte[]) table.get(new Short(code));
    }

    /** Replaces the event table of node with the one in the stream. */
    public static void readEvents(UiNode node, DataStreamReader in) throws IOException {
        short n = in.readShort();
        handlers.remove(node);
        if (n > 0) {
            Hashtable table = new Hashtable();
            for (int i = 0; i < n; i++) {
                short code = in.readShort();
                table.put(new Short(code), in.readIntData());
            }
            handlers.put(node, table);
        }
    }

    /**
     * ComboBox: short n; n x { String text; String value }; String selectedValue;
     * String fallbackText; int lineColor; byte arrowSize; flag pendingRestore; byte orientation.
     * TextInputWidget: flag password; flag loaded (its value is kept in storage).
     * ScrollableImage: image primary; image secondary (image = int index; byte variant;
     * flag lazy); flag useSecondary; flag toggleable; byte drawMode; flag fitToImage;
     * flag pan (panEnabled); flag arrows (arrowsVisible).
     */
    public static void dispatch(UiNode node, DataStreamReader in) throws IOException {
        if (node instanceof ComboBox) {
            ComboBox box = (ComboBox) node;
            short n = in.readShort();
            OptionLabel[] entries = new OptionLabel[n > 0 ? n : 0];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new OptionLabel();
                entries[i].text = in.readString();
                entries[i].value = in.readString();
            }
            box.optionList.entries = entries;
            box.selectedValue = in.readString();
            box.fallbackText = in.readString();
            box.lineColor = in.readInt();
            box.arrowSize = in.readByte();
            box.pendingRestore = in.readFlag();
            box.orientation = in.readByte();
        } else if (node instanceof TextInputWidget) {
            TextInputWidget field = (TextInputWidget) node;
            field.password = in.readFlag();
            field.loaded = in.readFlag();
        } else if (node instanceof ScrollableImage) {
            ScrollableImage image = (ScrollableImage) node;
            readImage(image.primaryImage, in);
            readImage(image.secondaryImage, in);
            image.useSecondary = in.readFlag();
            image.toggleable = in.readFlag();
            image.drawMode = in.readByte();
            image.fitToImage = in.readFlag();
            image.panEnabled = in.readFlag();
            image.arrowsVisible = in.readFlag();
        }
    }

    private static void readImage(ImageSpec spec, DataStreamReader in) throws IOException {
        spec.index = in.readInt();
        spec.variant = in.readByte();
        spec.lazy = in.readFlag();
    }

    /**
     * short n; n x { String name; image front; image back; image reflection; int alpha }
     * (image = int id, 0 none; flag lazy); short itemWidth, itemHeight; short gapWidth, gapHeight;
     * flag fade; flag circular; short reflectionHeight; short reflectionGap; short visibleCount;
     * String selectedName.
     */
    public void dispatchRead(RollingList list, DataStreamReader in) throws IOException {
        short n = in.readShort();
        RollItem[] items = new RollItem[n > 0 ? n : 0];
        for (int i = 0; i < items.length; i++) {
            RollItem item = new RollItem();
            item.name = in.readString();
            item.front = readRollImage(in);
            item.back = readRollImage(in);
            item.reflection = readRollImage(in);
            item.alpha = in.readInt();
            items[i] = item;
        }
        list.items = items;
        list.itemSize = new Point(in.readShort(), in.readShort());
        list.gapSize = new Point(in.readShort(), in.readShort());
        list.fadeEnabled = in.readFlag();
        list.circular = in.readFlag();
        list.reflectionHeight = in.readShort();
        list.reflectionGap = in.readShort();
        list.maxVisible = in.readShort();
        list.selectedName = in.readString();
    }

    private static ImageSpec readRollImage(DataStreamReader in) throws IOException {
        ImageSpec spec = new ImageSpec();
        spec.index = in.readInt();
        spec.lazy = in.readFlag();
        return spec;
    }

    /** long labelId; flag active; String source; flag autoPlay. */
    public void readMediaStatus(MediaStatusScreen screen, DataStreamReader in) throws IOException {
        screen.statusLabelId = in.readLong();
        screen.active = in.readFlag();
        screen.controller.source = in.readString();
        screen.controller.autoPlay = in.readFlag();
    }

    public CharSpan[] readCharSpans(DataStreamReader in) throws IOException {
        CharSpan[] spans = new CharSpan[in.readShort()];
        for (int i = 0; i < spans.length; i++) {
            CharSpan span = new CharSpan();
            span.kind = in.readByte();
            span.start = in.readInt();
            span.length = in.readInt();
            span.flags = in.readByte();
            span.variants = new FontVariant[in.readShort()];
            for (int v = 0; v < span.variants.length; v++) {
                FontVariant variant = new FontVariant();
                variant.fontId = in.readShort();
                variant.slots = new GlyphStrip[in.readShort()];
                for (int s = 0; s < variant.slots.length; s++) {
                    if (in.readFlag()) {
                        variant.slots[s] = readStrip(in);
                    }
                }
                span.variants[v] = variant;
            }
            spans[i] = span;
        }
        return spans;
    }

    private static GlyphStrip readStrip(DataStreamReader in) throws IOException {
        GlyphStrip strip = new GlyphStrip();
        strip.height = in.readShort();
        strip.baseline = in.readShort();
        int n = in.readShort();
        strip.offsets = new int[n];
        strip.widths = new int[n];
        strip.spacing = new int[n];
        for (int i = 0; i < n; i++) {
            strip.offsets[i] = in.readShort();
        }
        for (int i = 0; i < n; i++) {
            strip.widths[i] = in.readShort();
        }
        for (int i = 0; i < n; i++) {
            strip.spacing[i] = in.readByte();
        }
        strip.imageData = in.readIntData();
        return strip;
    }

    public Profile readProfile(DataStreamReader in) throws IOException {
        Profile profile = new Profile();
        profile.bounds = new Rect(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        profile.entries = new Hashtable();
        short n = in.readShort();
        for (int i = 0; i < n; i++) {
            Short key = new Short(in.readShort());
            profile.entries.put(key, in.readIntData());
        }
        return profile;
    }

    public ViewMetrics readMetrics(DataStreamReader in) throws IOException {
        ViewMetrics metrics = new ViewMetrics(in.readLong());
        metrics.name = in.readShortString();
        metrics.locale = in.readShortString();
        metrics.backgroundColor = in.readInt();
        metrics.textColor = in.readInt();
        metrics.alertColor = in.readInt();
        metrics.titleColor = in.readInt();
        metrics.titleBackgroundColor = in.readInt();
        metrics.focusColor = in.readInt();
        metrics.selectionColor = in.readInt();
        metrics.linkColor = in.readInt();
        metrics.disabledColor = in.readInt();
        metrics.commit();
        return metrics;
    }

    public Navigator readPage(DataStreamReader in) throws IOException {
        Navigator page = new Navigator();
        page.majorId = in.readLong();
        page.componentId = in.readLong();
        page.dataVersion = in.readLong();
        page.layoutVersion = in.readLong();
        page.defaultFocusId = in.readLong();
        if (in.readShort() != 9) {
            throw new IOException("page root is not a page");
        }
        readStructure(page, in);
        page.readChild(in);
        return page;
    }

    /** Reads a node's common fields and, for a container, its children. */
    private static void readStructure(UiNode node, DataStreamReader in) throws IOException {
        node.componentId = in.readLong();
        node.label = in.readString();
        node.bounds.setBounds(in.readShort(), in.readShort(), in.readShort(), in.readShort());
        node.visible = in.readFlag();
        node.type = in.readByte();
        node.text = in.readString();
        if (node instanceof WidgetContainer && !(node instanceof ComboBox)) {
            short n = in.readShort();
            for (int i = 0; i < n; i++) {
                UiNode child = createNode(in.readShort(), node);
                readStructure(child, in);
                ((WidgetContainer) node).addChild(child);
            }
        }
    }

    private static UiNode createNode(short type, UiNode parent) throws IOException {
        switch (type) {
            case 0: return new WidgetContainer(parent, true);
            case 1: return new CaptionItem(parent);
            case 2: return new ScrollableImage(parent);
            case 3: return new LinkNode(parent);
            case 4: return new ComboBox(parent);
            case 6: return new TextInputWidget(parent);
            case 8:
                // a page ticker scrolls its text, in its text direction, as TextLayout's rows do
                Ticker ticker = new Ticker(parent);
                ticker.scrollable = true;
                return ticker;
            case 12: return new RollingList(parent);
            case 14: return new MediaStatusScreen(parent);
            default: throw new IOException("unknown node type " + type);
        }
    }
}

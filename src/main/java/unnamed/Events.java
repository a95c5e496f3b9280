package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns node events into action requests (command 6) and applies the actions the server sends
 * back. Event codes: 1 activate, 2 interrupt, 9 pause, 10 resume.
 *
 * <pre>
 * Action (the bytes EventDispatcher keeps per node and event code), read into an Action:
 *   long id; short level; flag oneWay; flag quiet; String label (title);
 *   short n; n x item { short count; short flags; long componentId; int-len bytes payload };
 *   int delaySeconds (0 = send at once); flag repeating
 * Sent (sendActions): one ActionRecord {id, level, hidden = !node.visible, items} for the action,
 *   then one per widget changed since the last send {componentId, 0, hidden, one item
 *   {1, 0, componentId, writeState bytes}}.
 * Applied (onActionsResponse): PacketRecord {componentId; flags; payload = the
 *   widget's content record, read by its readChild}; DataChunk type 1 {long appId; long pageId}
 *   opens that page, type 2 {long componentId; short code} posts that event.
 * </pre>
 */
public final class Events {
    private static Events instance;
    private AppController controller;
    private ScreenManager screenManager;
    private TimedTaskRegistry registry;
    /** Request id (Long) -> Pending. */
    private Hashtable pending = new Hashtable();
    /** Widgets whose state changed since the last send. */
    private Vector changed = new Vector();
    private Navigator activePage;
    /** Link key of the page shown, null when none. */
    private String activeKey;

    public Events(AppController controller, ScreenManager screenManager) {
        this.controller = controller;
        this.screenManager = screenManager;
        this.registry = new TimedTaskRegistry(this);
        instance = this;
    }

    public static Events getInstance() {
        return instance;
    }

    /** The action bytes for code on node, or null when the node has no such handler. */
    public static Object findHandler(UiNode node, short code) {
        return EventDispatcher.getHandler(node, code);
    }

    // page side

    public void register(Navigator page) {
        activePage = page;
        registry.resumeAll();
    }

    public void unregister(Navigator page) {
        if (activePage == page) {
            registry.cancelAll();
            activePage = null;
        }
    }

    public void setActiveKey(String key) {
        activeKey = key;
    }

    public void clearActiveKey() {
        activeKey = null;
    }

    /** Only nodes of the page shown may post, and only events they have a handler for. */
    public boolean canPost(UiNode node, short code) {
        Navigator page = node.findPage();
        return page != null && page.getLinkKey().equals(activeKey) && findHandler(node, code) != null;
    }

    public void post(UiNode node, short code) {
        if (canPost(node, code)) {
            dispatch(node, code);
        }
    }

    public void activate(UiNode node) {
        post(node, (short) 1);
    }

    /** Sends the click (event 1) of node; the caller checked canPost. */
    public void dispatch(UiNode node) {
        dispatch(node, (short) 1);
    }

    /** A timed action is due (TimedTaskRegistry). */
    public void dispatch(Action action, UiNode node) {
        send(action, node);
    }

    public void capture(ToggleButton button) {
        addChanged(button);
    }

    public void notifyChange(RollingList list) {
        addChanged(list);
    }

    /** A combo box or a text field took a new value. */
    public void notifyChanged(UiNode node) {
        addChanged(node);
    }

    private void addChanged(UiNode node) {
        if (!changed.contains(node)) {
            changed.addElement(node);
        }
    }

    private void dispatch(UiNode node, short code) {
        byte[] data = (byte[]) findHandler(node, code);
        if (data == null) {
            return;
        }
        try {
            DataStreamReader in = DataStreamReader.wrap(data);
            Action action = new Action();
            action.id = in.readLong();
            action.level = in.readShort();
            action.oneWay = in.readFlag();
            action.quiet = in.readFlag();
            action.title = in.readString();
            action.items = new EventItem[in.readShort()];
            for (int i = 0; i < action.items.length; i++) {
                EventItem item = new EventItem();
                item.count = in.readShort();
                item.flags = in.readShort();
                item.componentId = in.readLong();
                item.payload = in.readIntData();
                action.items[i] = item;
            }
            int delay = in.readInt();
            boolean repeating = in.readFlag();
            if (delay > 0) {
                registry.schedule(action, node, delay, repeating);
                registry.resumeAll();
            } else {
                send(action, node);
            }
        } catch (IOException e) {
            ScreenManager.logException("Events", "Bad action of event " + code, e);
        }
    }

    private void send(Action action, UiNode node) {
        Vector list = new Vector();
        ActionRecord record = new ActionRecord();
        record.id = action.id;
        record.level = action.level;
        record.hidden = !node.visible;
        record.items = action.items;
        list.addElement(record);
        for (int i = 0; i < changed.size(); i++) {
            UiNode widget = (UiNode) changed.elementAt(i);
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                widget.writeState(new DataWriter(output));
                EventItem item = new EventItem();
                item.count = 1;
                item.componentId = widget.componentId;
                item.payload = output.toByteArray();
                ActionRecord state = new ActionRecord();
                state.id = widget.componentId;
                state.hidden = !widget.visible;
                state.items = new EventItem[] {item};
                list.addElement(state);
            } catch (IOException e) {
            }
        }
        Navigator page = node.findPage();
        Pending p = new Pending();
        p.action = action;
        p.node = node;
        p.pageId = page != null ? page.componentId : 0L;
        p.appId = page != null ? page.majorId : 0L;
        p.list = list;
        // the widgets stay with the request until it is answered
        p.widgets = changed;
        changed = new Vector();
        request(p);
    }

    /** Synchronized with endRequest, so an answer that comes at once finds the request pending. */
    private synchronized void request(Pending p) {
        short id = controller.sendActions(p.pageId, p.appId, p.list, p.action.quiet,
                                          p.action.oneWay, p.action.title, true);
        if (id != 0) {
            pending.put(new Long(id), p);
        }
    }

    // request side

    /**
     * Forgets the pending requests (of page, or all when page is null) and the changed widgets;
     * the timers stop too unless keepTasks.
     */
    public void reset(Object page, boolean keepTasks) {
        Enumeration keys = pending.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Pending p = (Pending) pending.get(key);
            if (page == null || (p != null && p.node.findPage() == page)) {
                pending.remove(key);
            }
        }
        changed.removeAllElements();
        if (!keepTasks) {
            registry.cancelAll();
        }
    }

    public boolean isPending(short id) {
        return pending.containsKey(new Long(id));
    }

    /** Ends request id unanswered (it failed). */
    public boolean endRequest(long id) {
        return endRequest(id, false);
    }

    /**
     * Ends request id; a repeating timed action is armed again. Unless answered, the widgets it
     * carried go with the next send. False only for a quiet action, so the errors of every other
     * request (login, pages, ...) are shown blocking.
     */
    public synchronized boolean endRequest(long id, boolean answered) {
        Pending p = (Pending) pending.remove(new Long(id));
        if (p == null) {
            return true;
        }
        registry.cancel(p.action.id, false);
        for (int i = 0; !answered && i < p.widgets.size(); i++) {
            addChanged((UiNode) p.widgets.elementAt(i));
        }
        return !p.action.quiet;
    }

    public void applyActions(short id, PacketRecord[] records, DataChunk[] rows) {
        for (int i = 0; records != null && i < records.length; i++) {
            UiNode node = screenManager.findWidget(records[i].componentId);
            if (node != null && records[i].payload != null) {
                try {
                    node.readChild(DataStreamReader.wrap(records[i].payload));
                    // laid out again so the new content is what gets drawn
                    node.onLayout();
                } catch (IOException e) {
                    ScreenManager.logException("Events", "Bad action content", e);
                }
            }
        }
        for (int i = 0; rows != null && i < rows.length; i++) {
            DataStreamReader in = DataStreamReader.wrap(rows[i].payload);
            if (in == null) {
                continue;
            }
            try {
                if (rows[i].type == 1) {
                    controller.requestPage(in.readLong(), in.readLong());
                } else if (rows[i].type == 2) {
                    UiNode node = screenManager.findWidget(in.readLong());
                    if (node != null) {
                        post(node, in.readShort());
                    }
                }
            } catch (IOException e) {
                ScreenManager.logException("Events", "Bad action row", e);
            }
        }
        screenManager.refreshForRequest(id);
    }

    /** Sends the request id again (the server asked for a retry). */
    public synchronized void retry(short id) {
        Pending p = (Pending) pending.remove(new Long(id));
        if (p != null) {
            request(p);
        }
    }

    public boolean hasPending() {
        return !pending.isEmpty();
    }

    public void dispose() {
        registry.cancelAll();
        pending.clear();
        changed.removeAllElements();
        activePage = null;
    }

    // timed

    /** The timers of id stopped: its pending requests are forgotten. */
    public void cancelTask(long id) {
        Enumeration keys = pending.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Pending p = (Pending) pending.get(key);
            if (p != null && p.action.id == id) {
                pending.remove(key);
            }
        }
    }

    /** True while a request of the action id is pending, so its timer does not fire again. */
    public boolean hasTask(long id) {
        Enumeration values = pending.elements();
        while (values.hasMoreElements()) {
            if (((Pending) values.nextElement()).action.id == id) {
                return true;
            }
        }
        return false;
    }

    private static final class Pending {
        Action action;
        UiNode node;
        long pageId;
        long appId;
        Vector list;
        Vector widgets;
    }
}

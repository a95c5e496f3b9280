package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * In-memory cache of pages (keyed "major.minor"), resources (keyed by hash), view metrics (by app
 * id) and named keys. Its size is the bytes of the cached resource payloads.
 */
public final class ResourceCache {
    /** Byte budget set by AppController.configureMemory. */
    public long capacity;

    private AppController controller;
    private Hashtable pages = new Hashtable();
    /** Page keys, least recently used first. */
    private Vector pageOrder = new Vector();
    private Hashtable resources = new Hashtable();
    private Hashtable metrics = new Hashtable();
    private Hashtable keys = new Hashtable();
    private int size;

    public ResourceCache(AppController controller) {
        this.controller = controller;
    }

    public final void addPage(Navigator page) {
        String key = Navigator.formatKey(page.majorId, page.componentId);
        pages.put(key, page);
        pageOrder.removeElement(key);
        pageOrder.addElement(key);
    }

    public final void putPage(Navigator page, Slot[] slots) {
        addPage(page);
        putResources(slots);
    }

    public final void putPages(Navigator[] newPages) {
        for (int i = 0; i < newPages.length; i++) {
            addPage(newPages[i]);
        }
    }

    public final void putResources(Slot[] slots) {
        if (slots == null) {
            return;
        }
        for (int i = 0; i < slots.length; i++) {
            Integer key = new Integer(slots[i].hash);
            Slot old = (Slot) resources.put(key, slots[i]);
            size -= payloadSize(old);
            size += payloadSize(slots[i]);
        }
    }

    /** With touch the page becomes the most recently used one. */
    public final Navigator getPage(long major, long minor, boolean touch) {
        String key = Navigator.formatKey(major, minor);
        Navigator page = (Navigator) pages.get(key);
        if (page != null && touch) {
            pageOrder.removeElement(key);
            pageOrder.addElement(key);
        }
        return page;
    }

    public final void removePage(long major, long minor) {
        String key = Navigator.formatKey(major, minor);
        Navigator page = (Navigator) pages.remove(key);
        pageOrder.removeElement(key);
        if (page != null) {
            AppController.logRemovedPage(page);
        }
    }

    /** Removes every cached page with this page id, whatever its application. */
    public final void discardPage(long pageId) {
        Navigator[] all = getAllPages();
        for (int i = 0; i < all.length; i++) {
            if (all[i].componentId == pageId) {
                removePage(all[i].majorId, all[i].componentId);
            }
        }
    }

    /** Pages in use order, least recently used first. */
    public final Navigator[] getAllPages() {
        Navigator[] all = new Navigator[pageOrder.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = (Navigator) pages.get(pageOrder.elementAt(i));
        }
        return all;
    }

    public final void retainPages(Navigator[] keep) {
        Navigator[] all = getAllPages();
        for (int i = 0; i < all.length; i++) {
            boolean kept = false;
            for (int j = 0; j < keep.length && !kept; j++) {
                kept = keep[j] == all[i];
            }
            if (!kept) {
                removePage(all[i].majorId, all[i].componentId);
            }
        }
    }

    /** Drops all pages and resources. Metrics and named keys stay. */
    public final void clearAll() {
        Navigator[] all = getAllPages();
        for (int i = 0; i < all.length; i++) {
            removePage(all[i].majorId, all[i].componentId);
        }
        resources.clear();
        size = 0;
    }

    public final void clearNamed() {
        keys.clear();
    }

    public final void close() {
        clearAll();
        metrics.clear();
        keys.clear();
    }

    /**
     * Ids of the cached pages, sent with a pages request so the server can skip them. With
     * recentFirst the most recently used page comes first.
     */
    public final LongPair[] getPageKeys(boolean recentFirst) {
        Navigator[] all = getAllPages();
        LongPair[] result = new LongPair[all.length];
        for (int i = 0; i < all.length; i++) {
            Navigator page = all[recentFirst ? all.length - 1 - i : i];
            result[i] = new LongPair(page.majorId, page.componentId);
        }
        return result;
    }

    /** Hashes of the cached resources; with dirtyLast the changed ones come last. */
    public final int[] getResourceKeys(boolean dirtyLast) {
        int[] result = new int[resources.size()];
        int n = 0;
        for (int pass = 0; pass < 2; pass++) {
            Enumeration e = resources.elements();
            while (e.hasMoreElements()) {
                Slot slot = (Slot) e.nextElement();
                boolean wanted = dirtyLast ? (slot.dirty == (pass == 1)) : pass == 0;
                if (wanted) {
                    result[n++] = slot.hash;
                }
            }
        }
        return result;
    }

    /** The cached resource with this hash, or null. */
    public final Slot getResource(int hash) {
        return (Slot) resources.get(new Integer(hash));
    }

    /** Resources changed on the client since they were received. */
    public final Slot[] getChangedResources() {
        Vector changed = new Vector();
        Enumeration e = resources.elements();
        while (e.hasMoreElements()) {
            Slot slot = (Slot) e.nextElement();
            if (slot.dirty) {
                changed.addElement(slot);
            }
        }
        Slot[] result = new Slot[changed.size()];
        changed.copyInto(result);
        return result;
    }

    public final int getSize() {
        return size;
    }

    public final boolean isFull() {
        return size >= capacity;
    }

    /** The key stored under name, 0 when there is none. */
    public final long getKey(String name) {
        Long value = (Long) keys.get(name);
        return (value != null) ? value.longValue() : 0L;
    }

    public final void setKey(String name, long value) {
        keys.put(name, new Long(value));
    }

    public final ViewMetrics getMetrics(long appId) {
        return (ViewMetrics) metrics.get(new Long(appId));
    }

    public final void putMetrics(ViewMetrics m) {
        metrics.put(new Long(m.id), m);
    }

    private static int payloadSize(Slot slot) {
        return (slot != null && slot.payload != null) ? slot.payload.length : 0;
    }
}

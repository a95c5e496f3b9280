/*
 * Persists client state in MIDP RMS record stores as key/value records, each record holding a UTF
 * key followed by the raw value bytes. Public getters and setters serialize a value through Value,
 * a DataOutputStream over a byte buffer, and pass it to putBytes, which overwrites the record with
 * the same key or adds a new one; get and getBytes find the record by scanning record ids and
 * return what follows the key. Every access opens its store and closes it in a finally block, so
 * no RecordStore handle is kept between calls. The log store holds unkeyed chunks instead: append
 * adds one and trims the oldest, and readAll joins them in record-id order. pageSaving decides
 * whether fonts, the current page and the session are written, and whether the saved page and
 * resources are read back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * RMS storage. Each record of a store holds a UTF key followed by its value.
 * <ul>
 * <li>"sys": version, expiry flag, last launch and skipped update versions. No wipe touches it,
 * so an expired client stays expired.</li>
 * <li>"data": snapshot, marker, profile, fonts, client keys, saved page and node states.
 * deleteTables, clearContent and rebuild empty it.</li>
 * <li>"log": the log sink, one record per flushed chunk.</li>
 * </ul>
 */
public final class Storage {
    /**
     * Store names passed to RecordStore.openRecordStore; keys only have to be unique within one
     * store.
     */
    private static final String SYS = "sys";
    private static final String DATA = "data";
    private static final String LOG = "log";

    /**
     * Set by each constructor call, so getInstance returns the Storage built most recently.
     */
    private static Storage instance;

    /**
     * When false, saveFonts, saveCurrentPage and saveSession do nothing, loadLastPage returns null
     * and loadResources returns an empty array.
     */
    private boolean pageSaving;
    /** Age in ms after which a saved page is no longer restored. */
    private int pageExpiry;
    /**
     * Set only by setMarker and not persisted, so it is false on each run until setMarker stores a
     * marker.
     */
    private boolean updated;

    public Storage(boolean pageSaving, int pageExpiry) {
        this.pageSaving = pageSaving;
        this.pageExpiry = pageExpiry;
        instance = this;
    }

    public static Storage getInstance() {
        return instance;
    }

    /** Deletes the content store (not "sys"). */
    public static void deleteTables() throws RecordStoreException {
        // deleteStore ignores RecordStoreNotFoundException, so deleting a store that does not
        // exist succeeds; other RecordStoreExceptions reach the caller.
        deleteStore(DATA);
    }

    /**
     * Same deletion as deleteTables, but a failure is printed instead of thrown.
     */
    public final void clearContent() {
        try {
            deleteStore(DATA);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** Empties content and log; version, expiry flag and last launch stay. */
    public final void rebuild() throws RecordStoreException {
        // DATA goes first; if deleting it throws, LOG is left as it was.
        deleteStore(DATA);
        deleteStore(LOG);
    }

    /** Stores are opened per call, so there is nothing left open. */
    public final void close() {
        // The check leaves a newer registered instance in place when an older Storage is closed
        // after it.
        instance = (instance == this) ? null : instance;
    }

    // version / licence

    public final String getVersion() throws IOException, RecordStoreException {
        // Returns null when no version was ever stored; readUTF matches the writeUTF in
        // setVersion.
        DataInputStream in = get(SYS, "version");
        return (in != null) ? in.readUTF() : null;
    }

    public final void setVersion(String version) throws IOException, RecordStoreException {
        Value out = newValue();
        out.writeUTF(version);
        put(SYS, "version", out);
    }

    public final boolean isExpired() throws IOException, RecordStoreException {
        DataInputStream in = get(SYS, "expired");
        // A missing record counts as not expired; markExpired writes only true and nothing here
        // removes the record.
        return in != null && in.readBoolean();
    }

    public final void markExpired() throws IOException, RecordStoreException {
        Value out = newValue();
        out.writeBoolean(true);
        put(SYS, "expired", out);
    }

    public final long getLastLaunch() throws IOException, RecordStoreException {
        DataInputStream in = get(SYS, "launch");
        // 0 means no launch has been recorded.
        return (in != null) ? in.readLong() : 0L;
    }

    public final void setLastLaunch(long time) {
        try {
            // Failures are printed, not thrown, unlike the getter.
            putLong(SYS, "launch", time);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // server marker

    public final long loadMarker() throws IOException, RecordStoreException {
        DataInputStream in = get(DATA, "marker");
        return (in != null) ? in.readLong() : 0L;
    }

    /**
     * isUpdated then tells whether a nonzero stored marker was replaced by a different one.
     */
    public final void setMarker(long marker) {
        try {
            // loadMarker returns 0 when nothing is stored, so the first marker leaves updated
            // false. Old 5, new 5 gives false; old 5, new 7 gives true. If loadMarker throws,
            // updated keeps its earlier value and the new marker is not written.
            long old = loadMarker();
            updated = old != 0L && old != marker;
            putLong(DATA, "marker", marker);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final boolean isUpdated() {
        return updated;
    }

    public final boolean isVersionSkipped(String version) throws IOException, RecordStoreException {
        // Only the presence of the record matters; the time stored by skipVersion is never read
        // here.
        return get(SYS, "skip:" + version) != null;
    }

    public final void skipVersion(String version) {
        try {
            // One SYS record per skipped version, keyed by the exact version string.
            putLong(SYS, "skip:" + version, System.currentTimeMillis());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // client key per server URL

    public final long loadClientKey(String url) throws IOException, RecordStoreException {
        // 0 means no key has been saved for that exact URL string.
        DataInputStream in = get(DATA, "key:" + url);
        return (in != null) ? in.readLong() : 0L;
    }

    /** Returns the error, or null when the key was saved. */
    public final Throwable saveClientKey(String url, long key) {
        // The exception is returned rather than printed, so the caller decides how to report it.
        try {
            putLong(DATA, "key:" + url, key);
            return null;
        } catch (Throwable e) {
            return e;
        }
    }

    // device snapshot

    public final SnapshotFrame loadSnapshot() throws IOException, RecordStoreException {
        // Fields are read in exactly the order saveSnapshot writes them; a change to either method
        // must be made in both, or every later field is misread.
        DataInputStream in = get(DATA, "snapshot");
        if (in == null) {
            return null;
        }
        SnapshotFrame s = new SnapshotFrame();
        // Values go into the windowedSize and fullScreenSize objects the new ProbeResult holds,
        // while DeviceType's two points are created below.
        ProbeResult r = new ProbeResult();
        r.windowedSize.x = in.readInt();
        r.windowedSize.y = in.readInt();
        r.fullScreenSize.x = in.readInt();
        r.fullScreenSize.y = in.readInt();
        r.flushTime = in.readInt();
        r.decodeTime = in.readInt();
        r.jpgSupported = in.readBoolean();
        r.gifTransparent = in.readBoolean();
        r.lineDrawTime = in.readInt();
        r.fillTime = in.readInt();
        r.imageMemory = in.readInt();
        r.imageDrawTime = in.readInt();
        s.result = r;
        DeviceType d = new DeviceType();
        // Java evaluates arguments left to right, so x is read before y, as written.
        d.screenSize = new Point(in.readInt(), in.readInt());
        d.canvasSize = new Point(in.readInt(), in.readInt());
        d.hasTouch = in.readBoolean();
        d.hasPointer = in.readBoolean();
        d.leftSoftKey = in.readInt();
        d.rightSoftKey = in.readInt();
        d.middleSoftKey = in.readInt();
        d.backKey = in.readInt();
        d.numColors = in.readInt();
        d.numAlphaLevels = in.readInt();
        s.device = d;
        // Value size: 42 bytes of probe result (10 ints, 2 booleans), 42 bytes of device (10 ints,
        // 2 booleans), then 8 + 8 + 4, giving 104 bytes after the key.
        s.totalMemory = in.readLong();
        s.storageSize = in.readLong();
        s.recordSize = in.readInt();
        return s;
    }

    /**
     * A null part such as s.result or s.device throws inside the try, which prints the error, and
     * no record is written.
     */
    public final void saveSnapshot(SnapshotFrame s) {
        try {
            Value out = newValue();
            ProbeResult r = s.result;
            out.writeInt(r.windowedSize.x);
            out.writeInt(r.windowedSize.y);
            out.writeInt(r.fullScreenSize.x);
            out.writeInt(r.fullScreenSize.y);
            out.writeInt(r.flushTime);
            out.writeInt(r.decodeTime);
            out.writeBoolean(r.jpgSupported);
            out.writeBoolean(r.gifTransparent);
            out.writeInt(r.lineDrawTime);
            out.writeInt(r.fillTime);
            out.writeInt(r.imageMemory);
            out.writeInt(r.imageDrawTime);
            DeviceType d = s.device;
            out.writeInt(d.screenSize.x);
            out.writeInt(d.screenSize.y);
            out.writeInt(d.canvasSize.x);
            out.writeInt(d.canvasSize.y);
            out.writeBoolean(d.hasTouch);
            out.writeBoolean(d.hasPointer);
            out.writeInt(d.leftSoftKey);
            out.writeInt(d.rightSoftKey);
            out.writeInt(d.middleSoftKey);
            out.writeInt(d.backKey);
            out.writeInt(d.numColors);
            out.writeInt(d.numAlphaLevels);
            out.writeLong(s.totalMemory);
            out.writeLong(s.storageSize);
            out.writeInt(s.recordSize);
            put(DATA, "snapshot", out);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // profile and fonts

    /** Layout: int x, y, w, h of the bounds; short n; n times (short key, int-length bytes). */
    public final Profile loadProfile() throws IOException, RecordStoreException {
        DataInputStream in = get(DATA, "profile");
        if (in == null) {
            return null;
        }
        Profile p = new Profile();
        // Four ints, in the order saveProfile writes position.x, position.y, size.x and size.y.
        p.bounds = new Rect(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        p.entries = new java.util.Hashtable();
        // A profile saved with no entries gives n 0 and an empty table, never a null one.
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            short key = in.readShort();
            byte[] value = new byte[in.readInt()];
            in.readFully(value);
            // Keys are boxed as Short, the type saveProfile casts them back to.
            p.entries.put(new Short(key), value);
        }
        return p;
    }

    public final void saveProfile(Profile p) {
        try {
            Value out = newValue();
            // Missing bounds are written as a default Rect, so loadProfile can always read four
            // ints.
            Rect b = (p.bounds != null) ? p.bounds : new Rect();
            out.writeInt(b.position.x);
            out.writeInt(b.position.y);
            out.writeInt(b.size.x);
            out.writeInt(b.size.y);
            // A null table is stored as count 0 and loads back as an empty Hashtable.
            int n = (p.entries != null) ? p.entries.size() : 0;
            out.writeShort(n);
            if (n > 0) {
                // Hashtable enumeration order is unspecified, so entry order can change between
                // saves; loading into a table makes the order irrelevant.
                Enumeration keys = p.entries.keys();
                while (keys.hasMoreElements()) {
                    Short key = (Short) keys.nextElement();
                    byte[] value = (byte[]) p.entries.get(key);
                    out.writeShort(key.shortValue());
                    out.writeInt(value.length);
                    out.write(value);
                }
            }
            put(DATA, "profile", out);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** The saved fonts response body, read as char spans; null when none is saved. */
    public final CharSpan[] loadFonts() throws IOException, RecordStoreException {
        // The raw response bytes are stored as they are and parsed again on each load.
        byte[] raw = getBytes(DATA, "fonts");
        if (raw == null) {
            return null;
        }
        return EventDispatcher.getInstance().readCharSpans(DataStreamReader.wrap(raw));
    }

    public final void saveFonts(byte[] raw) {
        // Only saving is gated; loadFonts does not check pageSaving, so fonts saved earlier can
        // still be read.
        if (pageSaving) {
            try {
                putBytes(DATA, "fonts", raw);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // saved page and session

    /** Remembers the page on screen, with the time, for the next start. */
    public final void saveCurrentPage(long major, long minor) {
        if (pageSaving) {
            try {
                Value out = newValue();
                // The time comes first; loadLastPage compares it with pageExpiry.
                out.writeLong(System.currentTimeMillis());
                out.writeLong(major);
                out.writeLong(minor);
                put(DATA, "page", out);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the session: per page its ids, the page record as sent (Navigator.source) and its node
     * state (writeState), the history size and the resources (hash, payload).
     */
    public final void saveSession(Navigator[] pages, Vector history, Slot[] resources) {
        if (!pageSaving) {
            return;
        }
        try {
            Value out = newValue();
            out.writeLong(System.currentTimeMillis());
            out.writeShort(pages.length);
            for (int i = 0; i < pages.length; i++) {
                // Per page: two longs of ids (16 bytes), then source and state, each prefixed with
                // its int length; loadLastPage and loadResources skip pages by this layout.
                ByteArrayOutputStream state = new ByteArrayOutputStream();
                pages[i].writeState(new DataWriter(state));
                out.writeLong(pages[i].majorId);
                out.writeLong(pages[i].componentId);
                // A null source is stored with length 0, and loadLastPage never restores a page
                // whose source is empty.
                byte[] source = (pages[i].source != null) ? pages[i].source : new byte[0];
                out.writeInt(source.length);
                out.write(source);
                out.writeInt(state.size());
                out.write(state.toByteArray());
            }
            // Only the history count is stored, not its entries; loadResources reads it and
            // discards it.
            out.writeShort(history != null ? history.size() : 0);
            int n = (resources != null) ? resources.length : 0;
            out.writeShort(n);
            for (int i = 0; i < n; i++) {
                out.writeInt(resources[i].hash);
                byte[] payload = (resources[i].payload != null) ? resources[i].payload : new byte[0];
                out.writeInt(payload.length);
                out.write(payload);
            }
            // Replaces the whole previous session record.
            put(DATA, "session", out);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The page saved by saveCurrentPage, if it is younger than the page expiry and its page is in
     * the saved session: rebuilt from its record. Its data is from an earlier run, so it counts as
     * expired (needsRefresh: AppController.requestPageWithTitle reloads it when it is asked for again).
     */
    public final Navigator loadLastPage() {
        if (!pageSaving) {
            return null;
        }
        try {
            DataInputStream in = get(DATA, "page");
            // The age is in ms. With pageExpiry 3600000, a page saved two hours ago has age
            // 7200000 > 3600000, so null is returned; an age exactly equal to pageExpiry is still
            // restored.
            if (in == null || System.currentTimeMillis() - in.readLong() > pageExpiry) {
                return null;
            }
            long major = in.readLong();
            long minor = in.readLong();
            // Both the page record and the session record must exist.
            DataInputStream session = get(DATA, "session");
            if (session == null) {
                return null;
            }
            // The session time is skipped; only the time in the page record decides expiry.
            session.readLong();
            // Pages are walked in saved order; each state block is skipped, since only the source
            // record is used to rebuild the page.
            for (int i = session.readShort(); i > 0; i--) {
                long pageMajor = session.readLong();
                long pageMinor = session.readLong();
                byte[] source = new byte[session.readInt()];
                session.readFully(source);
                session.skipBytes(session.readInt());
                if (pageMajor == major && pageMinor == minor && source.length > 0) {
                    Navigator page = EventDispatcher.getInstance().readPage(DataStreamReader.wrap(source));
                    // The source is kept on the page, so a later saveSession can write it again.
                    page.source = source;
                    page.expired = true;
                    return page;
                }
            }
        } catch (Throwable e) {
            // Any read error, such as a truncated record, ends in the null below.
            e.printStackTrace();
        }
        return null;
    }

    /** The resources of the saved session (images of its pages); none when nothing is saved. */
    public final Slot[] loadResources() {
        try {
            DataInputStream in = get(DATA, "session");
            if (!pageSaving || in == null) {
                return new Slot[0];
            }
            in.readLong();
            for (int i = in.readShort(); i > 0; i--) {
                // 16 bytes are the two id longs; the source and state blocks are then skipped by
                // their int length prefixes.
                in.skipBytes(16);
                in.skipBytes(in.readInt());
                in.skipBytes(in.readInt());
            }
            // History count, not needed here.
            in.readShort();
            Slot[] slots = new Slot[in.readShort()];
            for (int i = 0; i < slots.length; i++) {
                // Each slot is built from its stored hash and then given its payload.
                slots[i] = new Slot(in.readInt());
                slots[i].payload = new byte[in.readInt()];
                in.readFully(slots[i].payload);
            }
            return slots;
        } catch (Throwable e) {
            e.printStackTrace();
            return new Slot[0];
        }
    }

    // node states (UiNode.loadState/saveState)

    public final byte[] read(String key) {
        try {
            // The "ui:" prefix keeps node keys apart from the other DATA keys: read("x") looks up
            // "ui:x".
            return getBytes(DATA, "ui:" + key);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void write(String key, byte[] value) {
        try {
            putBytes(DATA, "ui:" + key, value);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // log sink

    public final void reset() {
        try {
            // The next append recreates the store, because it opens LOG with create set to true.
            deleteStore(LOG);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** Adds a chunk, then drops the oldest chunks while the log is larger than capacity bytes. */
    public final void append(byte[] chunk, int capacity) {
        // Static synchronized methods such as putBytes, getBytes and deleteStore also lock
        // Storage.class, so log access and key/value access exclude each other.
        synchronized (Storage.class) {
            appendChunk(chunk, capacity);
        }
    }

    private static void appendChunk(byte[] chunk, int capacity) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(LOG, true);
            rs.addRecord(chunk, 0, chunk.length);
            // RMS ids start at 1 and rise, so next - 1 is the chunk just added.
            int next = rs.getNextRecordID();
            int size = 0;
            // Sums every remaining record, the new one included; deleted ids throw
            // InvalidRecordIDException and are skipped.
            for (int id = 1; id < next; id++) {
                try {
                    size += rs.getRecordSize(id);
                } catch (InvalidRecordIDException e) {
                }
            }
            // Stops before next - 1, so the newest chunk is kept even when it alone exceeds
            // capacity. Capacity 100 with records of 60, 50 and 40 bytes: 150 > 100 deletes the
            // first, 90 ends the loop.
            for (int id = 1; id < next - 1 && size > capacity; id++) {
                try {
                    size -= rs.getRecordSize(id);
                    rs.deleteRecord(id);
                } catch (InvalidRecordIDException e) {
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    /** All chunks in order, or null when the log is empty. */
    public final byte[] readAll() {
        synchronized (Storage.class) {
            return readChunks();
        }
    }

    private static byte[] readChunks() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(LOG, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int next = rs.getNextRecordID();
            // Ascending ids follow append order, so the chunks are joined oldest first.
            for (int id = 1; id < next; id++) {
                try {
                    byte[] rec = rs.getRecord(id);
                    if (rec != null) {
                        out.write(rec);
                    }
                } catch (InvalidRecordIDException e) {
                }
            }
            return (out.size() > 0) ? out.toByteArray() : null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            close(rs);
        }
    }

    // key/value records

    /** A value being written. */
    private static final class Value extends DataOutputStream {
        /**
         * Writes into its own ByteArrayOutputStream, which toByteArray reads through the inherited
         * out field.
         */
        Value() {
            super(new ByteArrayOutputStream());
        }

        byte[] toByteArray() throws IOException {
            // The flush makes sure everything written so far is in the buffer before it is copied.
            flush();
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    private static Value newValue() {
        return new Value();
    }

    private static void put(String store, String key, Value value) throws IOException, RecordStoreException {
        putBytes(store, key, value.toByteArray());
    }

    private static void putLong(String store, String key, long value) throws IOException, RecordStoreException {
        Value out = newValue();
        out.writeLong(value);
        put(store, key, out);
    }

    private static DataInputStream get(String store, String key) throws IOException, RecordStoreException {
        byte[] value = getBytes(store, key);
        return (value != null) ? new DataInputStream(new ByteArrayInputStream(value)) : null;
    }

    private static synchronized void putBytes(String store, String key, byte[] value) throws IOException, RecordStoreException {
        // Record layout: writeUTF key (2-byte length plus modified UTF-8), then the value with no
        // length, which ends at the end of the record. Key "launch" with a long gives 2 + 6 + 8 =
        // 16 bytes.
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(rec);
        out.writeUTF(key);
        out.write(value);
        out.flush();
        byte[] data = rec.toByteArray();
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // Overwriting in place keeps at most one record per key.
            int id = find(rs, key);
            if (id > 0) {
                rs.setRecord(id, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } finally {
            close(rs);
        }
    }

    private static synchronized byte[] getBytes(String store, String key) throws IOException, RecordStoreException {
        // Opened with create set to true, so reading a store that does not exist creates an empty
        // one and returns null.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            int id = find(rs, key);
            if (id <= 0) {
                return null;
            }
            byte[] rec = rs.getRecord(id);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
            in.readUTF();
            // On a ByteArrayInputStream, available() is the number of bytes left, so everything
            // after the key becomes the value.
            byte[] value = new byte[in.available()];
            in.readFully(value);
            return value;
        } finally {
            close(rs);
        }
    }

    /** Record id holding key, or 0. */
    private static int find(RecordStore rs, String key) throws IOException, RecordStoreException {
        // Linear scan that reads every record id below next; deleted ids throw
        // InvalidRecordIDException and are skipped, so the first record with a matching key wins.
        int next = rs.getNextRecordID();
        for (int id = 1; id < next; id++) {
            try {
                byte[] rec = rs.getRecord(id);
                if (rec != null && key.equals(new DataInputStream(new ByteArrayInputStream(rec)).readUTF())) {
                    return id;
                }
            } catch (InvalidRecordIDException e) {
            }
        }
        return 0;
    }

    /**
     * The static lock on Storage.class keeps a delete from running in the middle of a putBytes,
     * getBytes or log access.
     */
    private static synchronized void deleteStore(String name) throws RecordStoreException {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        }
    }

    /**
     * Errors on close are dropped, so they never replace the result or exception of the work done
     * before.
     */
    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable e) {
            }
        }
    }
}

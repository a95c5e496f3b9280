package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * Collects request frames and POSTs them, one flush per body, through MessageSender and
 * HttpEngine; reads the response frames and hands each one to AppController.
 *
 * A flush sends the TYPE_LOGIN frames first, then the TYPE_REGULAR ones, each group in queue
 * order. The batch id is the request id of the first frame queued into the batch; it is what
 * flush, getLastRequestId and (while the batch is in flight) getActiveRequestId return.
 *
 * Response body: one response frame per request frame, in the order of the request frames,
 * big-endian (DataOutputStream), the mirror of the request frame:
 * <pre>
 * long   -1                 frame marker (StreamWriter.NONE); end of body before it = done
 * short  requestId          PacketHeader.requestId = the request id echoed
 * int    command            PacketHeader.command   = the command answered (1,2,4,5,6,7,8,10)
 * short  protocolVersion    PacketHeader.protocolVersion = server protocol version
 * long   appKey             PacketHeader.appKey    = session key, nonzero when OK
 * long   sequence           PacketHeader.sequence  = content marker, 0 = none
 * int    code               ResponseHeader.code    = 0 OK, else the error code
 * short-len UTF-8 message   ResponseHeader.message (-1 = null)
 * body by command, always present (zeros and empty lists when code != 0):
 *   1  long appId; long pageId; byte kind; flag retryable; flag fatal (StatusMessage);
 *      short n + n * page (EventDispatcher.readPage); resources;
 *      short h (-1 = no history) + h * (long appId; long pageId)
 *   2  long clientKey; long appId; long pageId; flag profileRequired
 *   4  profile (EventDispatcher.readProfile)
 *   5  fonts (EventDispatcher.readCharSpans); the raw bytes are kept for storage
 *   6  long pageId; short n + n * (long componentId; short flags; int-len bytes) PacketRecord;
 *      short n + n * (short type; int-len bytes) DataChunk; resources; flag oneWay
 *   7  nothing
 *   8  flag updateExists; short-len string version; short-len string url; flag mandatory
 *   10 view metrics (EventDispatcher.readMetrics)
 *   other: nothing, reported as a fatal error
 *   resources = short n + n * (int hash; int-len bytes payload) Slot
 * long   0                  frame end (mirror of StreamWriter.writeZeroLong)
 * </pre>
 * A protocol mismatch (checkResponseVersion false) stops the parsing; a malformed frame goes to
 * AppController.onResponseError and also stops it.
 */
public final class ConnectionManager {
    public static final short TYPE_REGULAR = 0;
    public static final short TYPE_LOGIN = 1;

    public String serverUrl;

    private AppController controller;
    private HttpEngine engine;
    private MessageSender sender;
    private Vector loginFrames = new Vector();
    private Vector regularFrames = new Vector();
    private short pendingId = 0;
    private short lastId = 0;
    /** Bumped by setCancelled(true); a body being read stops when it changes. */
    private int generation = 0;
    private int lastPercent = -1;

    public ConnectionManager(AppController controller) {
        this.controller = controller;
        engine = new HttpEngine();
        sender = new MessageSender(this, engine);
        engine.listener = sender;
    }

    /**
     * Queues a frame for the next flush; flushNow flushes at once. Returns false only when
     * memory runs out.
     */
    public final boolean enqueue(byte[] frame, boolean flushNow, short type) {
        try {
            if (type == TYPE_LOGIN) {
                loginFrames.addElement(frame);
            } else {
                regularFrames.addElement(frame);
            }
            if (pendingId == 0) {
                // the request id follows the 8-byte marker
                pendingId = (short) (((frame[8] & 0xFF) << 8) | (frame[9] & 0xFF));
            }
        } catch (OutOfMemoryError e) {
            return false;
        }
        if (flushNow) {
            flush();
        }
        return true;
    }

    /**
     * Sends all queued frames in one body to serverUrl. Returns the batch id, or 0 when nothing
     * was queued or the batch could not be handed to the sender.
     */
    public final short flush() {
        short id = pendingId;
        if (id == 0) {
            return 0;
        }
        byte[] body;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int i = 0; i < loginFrames.size(); i++) {
                output.write((byte[]) loginFrames.elementAt(i));
            }
            for (int i = 0; i < regularFrames.size(); i++) {
                output.write((byte[]) regularFrames.elementAt(i));
            }
            body = output.toByteArray();
        } catch (Throwable e) {
            return 0;
        } finally {
            loginFrames.removeAllElements();
            regularFrames.removeAllElements();
            pendingId = 0;
        }
        if (!sender.enqueue(id, body, serverUrl)) {
            return 0;
        }
        lastId = id;
        return id;
    }

    public final short getLastRequestId() {
        return pendingId != 0 ? pendingId : lastId;
    }

    /** The batch being sent or read, 0 when none (also while offline pages are read). */
    public final short getActiveRequestId() {
        return sender.peekRequestId();
    }

    public final boolean isQueueEmpty() {
        return pendingId == 0 && sender.peekRequestId() == 0;
    }

    /**
     * Drops the queued frames and batches, and the rest of the body being read.
     */
    public final void setCancelled(boolean cancelled) {
        if (cancelled) {
            generation++;
            loginFrames.removeAllElements();
            regularFrames.removeAllElements();
            pendingId = 0;
            sender.clear();
        }
    }

    public final void setHeaders(NameValuePair[] headers) {
        engine.requestHeaders = headers;
    }

    public final void setConnected(boolean connected) {
        sender.useCookie = connected;
    }

    public final void setCookies(String cookies) {
        sender.cookie = cookies;
    }

    public final void send(TappedInputStream in) throws IOException {
        readResponses(in);
    }

    public final void sendCode(byte code) {
        controller.onRequestChange(code);
    }

    /** True resends the batch. */
    public final boolean handleResult(byte status, Throwable error) {
        return controller.onConnectionError(status, error);
    }

    public final void onProgress(int count, int limit) {
        if (limit > 0) {
            int percent = (int) ((long) count * 100 / limit);
            if (percent != lastPercent) {
                lastPercent = percent;
                ScreenManager.getInstance().setProgress(percent);
            }
        }
    }

    /**
     * Reads response frames until the body ends (see the class comment).
     */
    public final void readResponses(TappedInputStream in) throws IOException {
        int gen = generation;
        in.listener = this;
        lastPercent = -1;
        DataStreamReader r = new DataStreamReader(in);
        try {
            while (gen == generation && !in.reachedLimit()) {
                int start = in.count;
                long marker;
                try {
                    marker = r.readLong();
                } catch (EOFException e) {
                    if (in.count == start) {
                        break;
                    }
                    throw e;
                }
                if (marker != StreamWriter.NONE) {
                    throw new IOException("Bad response frame marker " + marker);
                }
                PacketHeader h = new PacketHeader();
                h.requestId = r.readShort();
                h.command = r.readInt();
                h.protocolVersion = r.readShort();
                h.appKey = r.readLong();
                h.sequence = r.readLong();
                ResponseHeader rs = new ResponseHeader();
                rs.code = r.readInt();
                rs.message = r.readShortString();
                if (!controller.checkResponseVersion(h)) {
                    break;
                }
                readFrame(h, rs, r, in, gen);
            }
        } catch (Throwable e) {
            if (gen == generation) {
                controller.onResponseError(e);
            }
        }
    }

    /**
     * Reads one body and the frame end, then calls the callback unless the read was cancelled.
     */
    private void readFrame(PacketHeader h, ResponseHeader rs, DataStreamReader r,
                           TappedInputStream in, int gen) throws IOException {
        switch (h.command) {
            case 1: {
                long appId = r.readLong();
                long pageId = r.readLong();
                byte kind = r.readByte();
                boolean retryable = r.readFlag();
                boolean fatal = r.readFlag();
                StatusMessage st = new StatusMessage(kind, retryable, fatal);
                Navigator[] pages = new Navigator[r.readShort()];
                for (int i = 0; i < pages.length; i++) {
                    in.startCapture();
                    pages[i] = EventDispatcher.getInstance().readPage(r);
                    pages[i].source = in.stopCapture(true);
                }
                Slot[] resources = readSlots(r);
                Vector history = null;
                short n = r.readShort();
                if (n >= 0) {
                    history = new Vector();
                    for (int i = 0; i < n; i++) {
                        history.addElement(new LongPair(r.readLong(), r.readLong()));
                    }
                }
                if (endFrame(r, gen)) {
                    controller.onPagesResponse(h, appId, pageId, st, pages, resources, history, rs);
                }
                break;
            }
            case 2: {
                long clientKey = r.readLong();
                long appId = r.readLong();
                long pageId = r.readLong();
                boolean profileRequired = r.readFlag();
                if (endFrame(r, gen)) {
                    controller.onLoginResponse(h, clientKey, appId, pageId, profileRequired, rs);
                }
                break;
            }
            case 4: {
                Profile profile = EventDispatcher.getInstance().readProfile(r);
                if (endFrame(r, gen)) {
                    controller.onProfileResponse(h, profile, rs);
                }
                break;
            }
            case 5: {
                in.startCapture();
                CharSpan[] spans = EventDispatcher.getInstance().readCharSpans(r);
                byte[] raw = in.stopCapture(true);
                if (endFrame(r, gen)) {
                    controller.onFontsResponse(h, spans, raw, rs);
                }
                break;
            }
            case 6: {
                long pageId = r.readLong();
                PacketRecord[] records = new PacketRecord[r.readShort()];
                for (int i = 0; i < records.length; i++) {
                    records[i] = new PacketRecord();
                    records[i].componentId = r.readLong();
                    records[i].flags = r.readShort();
                    records[i].payload = r.readIntData();
                }
                DataChunk[] rows = new DataChunk[r.readShort()];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = new DataChunk();
                    rows[i].type = r.readShort();
                    rows[i].payload = r.readIntData();
                }
                Slot[] resources = readSlots(r);
                boolean oneWay = r.readFlag();
                if (endFrame(r, gen)) {
                    controller.onActionsResponse(h, pageId, records, rows, resources, oneWay, rs);
                }
                break;
            }
            case 7: {
                if (endFrame(r, gen)) {
                    controller.onLogResponse(h, rs);
                }
                break;
            }
            case 8: {
                boolean updateExists = r.readFlag();
                String version = r.readShortString();
                String url = r.readShortString();
                boolean mandatory = r.readFlag();
                if (endFrame(r, gen)) {
                    controller.onUpdateResponse(h, updateExists, version, url, mandatory, rs);
                }
                break;
            }
            case 10: {
                ViewMetrics metrics = EventDispatcher.getInstance().readMetrics(r);
                if (endFrame(r, gen)) {
                    controller.onMetricsResponse(h, metrics, rs);
                }
                break;
            }
            default: {
                if (endFrame(r, gen)) {
                    controller.onFatalError(h, rs);
                }
                break;
            }
        }
    }

    private boolean endFrame(DataStreamReader r, int gen) throws IOException {
        long end = r.readLong();
        if (end != 0L) {
            throw new IOException("Bad response frame end " + end);
        }
        return gen == generation;
    }

    private static Slot[] readSlots(DataStreamReader r) throws IOException {
        Slot[] slots = new Slot[r.readShort()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot(r.readInt());
            slots[i].payload = r.readIntData();
        }
        return slots;
    }
}

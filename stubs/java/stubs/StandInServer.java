package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.DataStreamReader;
import unnamed.DataWriter;

/**
 * Stand-in for the client's server: an HTTP server on 127.0.0.1 that takes the client's POSTed
 * request frames (RequestBuilder: long -1; short requestId; short command; long session key;
 * short type; short protocol; body by command; long 0) and answers each with one response frame,
 * in order, in the format ConnectionManager's class comment gives. Its answers come from its own
 * state: the sessions it issued, the profiles clients posted, the log it received, and the pages
 * of the definition file (PageBook, stubs/pages.txt) with the values clients posted.
 *
 * A body holding a login (command 2) is a login batch: the login opens a new session and every
 * frame of that body is answered under it. Any other frame must carry a session key this server
 * issued, else it gets code 1002 (invalid session); a frame of another protocol version gets code
 * 1001. Usage: StandInServer [port (default 8090)] [definition file (default stubs/pages.txt)]
 * [options]; the options (see OPTIONS) change what it answers, to try the client's checks.
 */
public final class StandInServer {
    private final HttpServer http;
    private final PageBook book;
    private final SecureRandom random = new SecureRandom();
    /** Session key -> session. */
    private final Map<Long, Session> sessions = new HashMap<>();
    /** Client key -> the profile values it posted (key -> value). */
    private final Map<Long, Map<Short, byte[]>> profiles = new HashMap<>();
    /** The client logs received (command 7). */
    public final List<byte[]> log = new ArrayList<>();
    /** The client keys this server issued. */
    private final Set<Long> clientKeys = new HashSet<>();
    private int sessionSeconds, delaySeconds, cachePages = -1;
    private boolean strictKeys;
    private Path offline;

    static final String OPTIONS = "--update=VERSION[,mandatory] --marker=N --protocol=N --session-seconds=N"
            + " --delay=SECONDS --cache-pages=N --strict-keys --offline=FILE";

    private static final class Session {
        long key, clientKey, used;
    }

    /** One decoded request frame; the fields hold what its command carries. */
    private static final class Frame {
        short id, command, protocol;
        long key;
        long a, b;
        String text;
        byte[] data;
        Map<Short, byte[]> values;
        Set<Integer> hashes;
        long action;
        /** The number of pages the client holds in its cache (actions request). */
        int cached;
        /** Posted widget states: widget id -> its writeState strings. */
        Map<Long, String[]> states;
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        List<String> plain = new ArrayList<>(), options = new ArrayList<>();
        for (String a : args) {
            (a.startsWith("--") ? options : plain).add(a);
        }
        int port = plain.size() > 0 ? Integer.parseInt(plain.get(0)) : 8090;
        Path file = Paths.get(plain.size() > 1 ? plain.get(1) : "stubs/pages.txt");
        StandInServer s = start(port, file, options.toArray(new String[0]));
        System.out.println("Stand-in server on http://127.0.0.1:" + s.port() + "/gwservlet");
    }

    /**
     * Starts the server on 127.0.0.1:port (0 takes a free port). Options: --update offers that
     * client version (mandatory: refusing exits); --marker sets the content sequence (a new one
     * tells a client the application was updated); --protocol answers as that protocol version;
     * --session-seconds forgets a session unused that long (code 1002); --delay holds answers to
     * requests after login that long; --cache-pages answers actions with code 1004 while the
     * client holds more pages than that; --strict-keys refuses a login with a client key it did not
     * issue (code 1003); --offline writes each login answer, with all pages and an action opening
     * the first one, to FILE (the client's /offline_pages.res).
     */
    public static StandInServer start(int port, Path definitions, String... options) throws IOException {
        StandInServer s = new StandInServer(port, new PageBook(definitions));
        try {
            for (String o : options) {
                s.set(o);
            }
        } catch (RuntimeException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    /** Applies one option (see start) from now on. */
    public synchronized void set(String option) {
        String[] kv = option.substring(2).split("=", 2);
        switch (kv[0]) {
            case "update":
                String[] v = kv[1].split(",");
                book.updateVersion = v[0];
                book.updateMandatory = v.length > 1 && v[1].equals("mandatory");
                break;
            case "marker": book.marker = Long.parseLong(kv[1]); break;
            case "protocol": book.protocol = Integer.parseInt(kv[1]); break;
            case "session-seconds": sessionSeconds = Integer.parseInt(kv[1]); break;
            case "delay": delaySeconds = Integer.parseInt(kv[1]); break;
            case "cache-pages": cachePages = Integer.parseInt(kv[1]); break;
            case "strict-keys": strictKeys = true; break;
            case "offline": offline = Paths.get(kv[1]); break;
            default:
                throw new IllegalArgumentException("unknown option " + option + "; options: " + OPTIONS);
        }
    }

    private StandInServer(int port, PageBook book) throws IOException {
        this.book = book;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets every session, as a restarted server would. */
    public synchronized void endSessions() {
        sessions.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        try {
            answer = answer(ex.getRequestBody().readAllBytes());
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, answer.length);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            answer = String.valueOf(e).getBytes();
            ex.sendResponseHeaders(400, answer.length);
        }
        OutputStream out = ex.getResponseBody();
        out.write(answer);
        out.close();
    }

    private synchronized byte[] answer(byte[] body) throws IOException {
        List<Frame> frames = decode(body);
        Session batch = null;
        long refused = 0L;
        for (Frame f : frames) {
            if (f.command == 2 && strictKeys && f.a != 0 && !clientKeys.contains(f.a)) {
                refused = f.a;
            } else if (f.command == 2) {
                batch = new Session();
                batch.key = random.nextLong() | 1;
                sessions.put(batch.key, batch);
            }
        }
        if (batch == null && delaySeconds > 0) {
            try {
                Thread.sleep(delaySeconds * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        long now = System.currentTimeMillis();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWriter out = new DataWriter(bytes);
        for (Frame f : frames) {
            Session s = batch != null ? batch : sessions.get(f.key);
            if (s != null && sessionSeconds > 0 && s != batch && now - s.used > sessionSeconds * 1000L) {
                sessions.remove(s.key);
                s = null;
            }
            if (s != null) {
                s.used = now;
            }
            if (refused != 0L) {
                error(out, f, 1003, "Unknown client key " + refused);
            } else if (f.protocol != book.protocol) {
                error(out, f, 1001, "Protocol version " + f.protocol + " is not " + book.protocol);
            } else if (s == null) {
                error(out, f, 1002, "Invalid session key");
            } else {
                reply(out, f, s);
            }
        }
        if (batch != null && offline != null) {
            writeOffline(batch);
        }
        out.flush();
        System.out.println("stand-in: " + frames.size() + " frames, " + body.length + " bytes in, " + bytes.size() + " out");
        return bytes.toByteArray();
    }

    /**
     * The offline pages file: the answers to a login, to the profile the client posted (if any) and
     * to fonts, a pages answer for every page, then an actions answer whose row opens the first page
     * (with no request in flight, the client shows pages only when an action opens them). No frame
     * carries a session key, so a client that reads it logs in with its first request.
     */
    private void writeOffline(Session s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWriter out = new DataWriter(bytes);
        PageBook.Page first = book.pages.get(0);
        Session keyless = new Session();
        keyless.clientKey = s.clientKey;
        for (short command : new short[] {2, 4, 5}) {
            Frame f = new Frame();
            f.command = command;
            f.a = s.clientKey;
            f.values = profiles.get(s.clientKey);
            if (command != 4 || f.values != null) {
                reply(out, f, keyless);
            }
        }
        for (PageBook.Page p : book.pages) {
            Frame f = new Frame();
            f.command = 1;
            f.protocol = (short) book.protocol;
            f.a = p.appId;
            f.b = p.pageId;
            f.hashes = new HashSet<>();
            reply(out, f, keyless);
        }
        Frame f = new Frame();
        f.command = 6;
        header(out, f, 0L, 0, null);
        out.writeLong(0L);
        out.writeShort(0);
        writeOpen(out, new long[] {first.appId, first.pageId});
        out.writeShort(0);
        out.writeFlag(false);
        out.writeLong(0L);
        out.flush();
        java.nio.file.Files.write(offline, bytes.toByteArray());
        System.out.println("stand-in: offline pages written to " + offline + " (" + bytes.size() + " bytes)");
    }

    /** The action rows: one row of type 1 {long appId; long pageId} opening that page, or none. */
    private static void writeOpen(DataWriter out, long[] to) throws IOException {
        boolean go = to != null && (to[0] != 0 || to[1] != 0);
        out.writeShort(go ? 1 : 0);
        if (go) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataWriter chunk = new DataWriter(bytes);
            chunk.writeLong(to[0]);
            chunk.writeLong(to[1]);
            out.writeShort(1);
            out.writeBytes(bytes.toByteArray());
        }
    }

    /** Decodes the body's frames (RequestBuilder's formats). */
    private static List<Frame> decode(byte[] body) throws IOException {
        DataStreamReader in = new DataStreamReader(new ByteArrayInputStream(body));
        List<Frame> frames = new ArrayList<>();
        while (true) {
            long marker;
            try {
                marker = in.readLong();
            } catch (EOFException end) {
                return frames;
            }
            if (marker != -1L) {
                throw new IOException("bad frame marker " + marker);
            }
            Frame f = new Frame();
            f.id = in.readShort();
            f.command = in.readShort();
            f.key = in.readLong();
            in.readShort();
            f.protocol = in.readShort();
            switch (f.command) {
                case 1:
                    f.a = in.readLong();
                    f.b = in.readLong();
                    for (int i = 0; i < 4; i++) {
                        in.readLong();
                    }
                    in.readShort();
                    in.readInt();
                    for (int i = in.readShort(); i > 0; i--) {
                        in.readLong();
                        in.readLong();
                    }
                    f.hashes = new HashSet<>();
                    for (int i = in.readShort(); i > 0; i--) {
                        f.hashes.add(in.readInt());
                    }
                    break;
                case 2:
                    f.a = in.readLong();
                    f.b = in.readLong();
                    f.text = in.readShortString();
                    break;
                case 4:
                    f.values = new LinkedHashMap<>();
                    for (int i = in.readShort(); i > 0; i--) {
                        short key = in.readShort();
                        short n = in.readShort();
                        byte[] value = new byte[Math.max(n, 0)];
                        in.readFully(value);
                        f.values.put(key, value);
                    }
                    break;
                case 6:
                    in.readInt();
                    f.a = in.readLong();
                    f.b = in.readLong();
                    f.states = new LinkedHashMap<>();
                    for (int i = in.readShort(), first = i; i > 0; i--) {
                        long id = in.readLong();
                        if (i == first) {
                            f.action = id;
                        }
                        in.readShort();
                        in.readFlag();
                        for (int j = in.readShort(); j > 0; j--) {
                            in.readShort();
                            in.readShort();
                            long widget = in.readLong();
                            DataStreamReader st = DataStreamReader.wrap(in.readIntData());
                            if (st != null) {
                                String[] state = new String[st.readShort()];
                                for (int k = 0; k < state.length; k++) {
                                    state[k] = st.readString();
                                }
                                f.states.put(widget, state);
                            }
                        }
                    }
                    for (int i = in.readShort(); i > 0; i--, f.cached++) {
                        in.readLong();
                        in.readLong();
                    }
                    for (int i = in.readShort(); i > 0; i--) {
                        in.readInt();
                    }
                    break;
                case 7:
                    f.data = in.readIntData();
                    break;
                case 8:
                    f.text = in.readShortString();
                    f.data = in.readIntData();
                    break;
                default:
                    break;
            }
            if (in.readLong() != 0L) {
                throw new IOException("bad frame end in command " + f.command);
            }
            frames.add(f);
        }
    }

    private void header(DataWriter out, Frame f, long key, int code, String message) throws IOException {
        out.writeLong(-1L);
        out.writeShort(f.id);
        out.writeInt(f.command);
        out.writeShort(book.protocol);
        out.writeLong(key);
        out.writeLong(book.marker);
        out.writeInt(code);
        out.writeShortString(message);
    }

    /** An error frame: the header, then the command's body with zeros and empty lists. */
    private void error(DataWriter out, Frame f, int code, String message) throws IOException {
        header(out, f, 0L, code, message);
        switch (f.command) {
            case 1:
                out.writeLong(0L);
                out.writeLong(0L);
                out.writeByte(0);
                out.writeFlag(false);
                out.writeFlag(false);
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(-1);
                break;
            case 2:
                out.writeLong(0L);
                out.writeLong(0L);
                out.writeLong(0L);
                out.writeFlag(false);
                break;
            case 4:
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
                out.writeShort(0);
                break;
            case 5:
                out.writeShort(0);
                break;
            case 6:
                out.writeLong(f.a);
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(0);
                out.writeFlag(false);
                break;
            case 8:
                out.writeFlag(false);
                out.writeShortString(null);
                out.writeShortString(null);
                out.writeFlag(false);
                break;
            default:
                break;
        }
        out.writeLong(0L);
    }

    private void reply(DataWriter out, Frame f, Session s) throws IOException {
        switch (f.command) {
            case 1: {
                PageBook.Page p = f.a == 0 && f.b == 0 ? book.pages.get(0) : book.find(f.a, f.b);
                if (p == null) {
                    error(out, f, 1001, "No page " + f.a + "." + f.b);
                    return;
                }
                header(out, f, s.key, 0, null);
                out.writeLong(p.appId);
                out.writeLong(p.pageId);
                out.writeByte(0);
                out.writeFlag(false);
                out.writeFlag(false);
                out.writeShort(1);
                int[] size = screenSize(s);
                book.writePage(out, p, size[0], size[1]);
                writeImages(out, book.imagesOf(p), f.hashes);
                // the start request (0 0) restores the session: its history names the page shown
                out.writeShort(f.a == 0 && f.b == 0 ? 1 : -1);
                if (f.a == 0 && f.b == 0) {
                    out.writeLong(p.appId);
                    out.writeLong(p.pageId);
                }
                break;
            }
            case 2: {
                s.clientKey = f.a != 0 ? f.a : random.nextLong() | 1;
                clientKeys.add(s.clientKey);
                PageBook.Page first = book.pages.get(0);
                header(out, f, s.key, 0, null);
                out.writeLong(s.clientKey);
                out.writeLong(first.appId);
                out.writeLong(first.pageId);
                out.writeFlag(!profiles.containsKey(s.clientKey));
                break;
            }
            case 4: {
                profiles.put(s.clientKey, f.values);
                int[] size = screenSize(s);
                header(out, f, s.key, 0, null);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(size[0]);
                out.writeInt(size[1]);
                out.writeShort(f.values.size());
                for (Map.Entry<Short, byte[]> e : f.values.entrySet()) {
                    out.writeShort(e.getKey());
                    out.writeBytes(e.getValue());
                }
                break;
            }
            case 5:
                header(out, f, s.key, 0, null);
                FontEncoder.write(out, 12);
                break;
            case 6: {
                if (cachePages >= 0 && f.cached > cachePages) {
                    error(out, f, 1004, "The client holds " + f.cached + " pages, more than " + cachePages);
                    System.out.println("stand-in: action refused, the client holds " + f.cached + " pages");
                    return;
                }
                int applied = 0;
                for (Map.Entry<Long, String[]> e : f.states.entrySet()) {
                    applied += book.apply(e.getKey(), e.getValue()) ? 1 : 0;
                }
                long[] to = book.actions.get(f.action);
                PageBook.Widget changed = book.run(f.action);
                header(out, f, s.key, 0, null);
                out.writeLong(f.a);
                // the widget the action changed, with its new content
                out.writeShort(changed != null ? 1 : 0);
                if (changed != null) {
                    out.writeLong(changed.id);
                    out.writeShort(0);
                    out.writeBytes(book.content(changed));
                }
                writeOpen(out, to);
                out.writeShort(0);
                out.writeFlag(false);
                System.out.println("stand-in: action " + f.action + (to != null ? " opens " + to[0] + "." + to[1] : " unknown")
                        + ", " + applied + " posted values applied"
                        + (changed != null ? ", widget " + changed.id + " now \"" + changed.value + "\"" : ""));
                break;
            }
            case 7:
                log.add(f.data);
                System.out.println("stand-in: client log of " + (f.data != null ? f.data.length : 0) + " bytes kept:");
                printLog(f.data);
                header(out, f, s.key, 0, null);
                break;
            case 8: {
                boolean newer = compareVersions(book.updateVersion, f.text) > 0;
                header(out, f, s.key, 0, null);
                out.writeFlag(newer);
                out.writeShortString(newer ? book.updateVersion : null);
                out.writeShortString(newer ? "http://127.0.0.1:" + port() + book.updateUrl : null);
                out.writeFlag(newer && book.updateMandatory);
                break;
            }
            default:
                error(out, f, 1001, "Unknown command " + f.command);
                return;
        }
        out.writeLong(0L);
    }

    /** Resources: the images the client does not hold yet (short n; n x {int hash; int-len png}). */
    private void writeImages(DataWriter out, List<Integer> hashes, Set<Integer> held) throws IOException {
        List<Integer> send = new ArrayList<>();
        for (Integer h : hashes) {
            if (!held.contains(h) && !send.contains(h)) {
                send.add(h);
            }
        }
        out.writeShort(send.size());
        for (Integer h : send) {
            out.writeInt(h);
            out.writeBytes(book.images.get(h));
        }
    }

    /**
     * The full screen size from the client's posted profile (key 2: short w, short h; the client
     * draws on a full-screen canvas), else 176x208.
     */
    private int[] screenSize(Session s) throws IOException {
        Map<Short, byte[]> values = profiles.get(s.clientKey);
        byte[] v = values != null ? values.get((short) 2) : null;
        if (v == null || v.length < 4) {
            return new int[] {176, 208};
        }
        DataStreamReader in = DataStreamReader.wrap(v);
        return new int[] {in.readShort(), in.readShort()};
    }

    /** Prints the log entries (Logger: long time; byte level; short module; String; short code). */
    private static void printLog(byte[] data) throws IOException {
        DataStreamReader in = DataStreamReader.wrap(data);
        while (in != null && in.available() > 0) {
            long time = in.readLong();
            byte level = in.readByte();
            short module = in.readShort();
            String message = in.readString();
            System.out.println("  " + new java.util.Date(time) + " level " + level + " module " + module
                    + " code " + in.readShort() + (message != null ? " " + message : ""));
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = (b != null ? b : "0").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}

package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the sign-in service in front of the client's server (what WebSealClient talks to):
 * an HTTP server on 127.0.0.1 with a login form, a credential check against the accounts of a
 * file (stubs/accounts.txt), session cookies, a logout, and a junction that passes the requests
 * of signed-in sessions on to the client's server.
 *
 *   GET  /login.html    the login form; Set-Cookie of a new session when the request has none;
 *                       shows the session's last sign-in error, or who is signed in
 *   POST /login         form username, password [, aidtype, aidvalue]: right -> the session is
 *                       signed in under a new cookie (Set-Cookie), 302 to the form; wrong ->
 *                       200, the form with the error (HPDIA0202W unknown user, HPDIA0200W wrong
 *                       password, a plain text for a wrong id code), no cookie. GET = the form
 *   GET  /logout        ends the session
 *   /internal/...       signed-in sessions only (else the form): a POST goes on to the server
 *                       URL and its answer comes back; a GET gets the gateway's "GET method is
 *                       not supported" (the gateway takes POSTs only)
 *
 * Usage: SignInStandIn [port (default 8190)] [server URL (default
 * http://127.0.0.1:8090/gwservlet)] [accounts file (default stubs/accounts.txt)].
 */
public final class SignInStandIn {
    static final String COOKIE = "SIGNIN-SESSION";

    private final HttpServer http;
    private final String serverUrl;
    private final Path accounts;
    private final SecureRandom random = new SecureRandom();
    /** Cookie value -> session. */
    private final Map<String, Session> sessions = new HashMap<>();

    private static final class Session {
        /** The signed-in user, null while not signed in. */
        String user;
        /** The last sign-in error, shown with the form. */
        String error;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8190;
        String server = args.length > 1 ? args[1] : "http://127.0.0.1:8090/gwservlet";
        Path file = Paths.get(args.length > 2 ? args[2] : "stubs/accounts.txt");
        SignInStandIn s = start(port, server, file);
        System.out.println("Sign-in stand-in on http://127.0.0.1:" + s.port() + "/ for " + server);
    }

    /** Starts the service on 127.0.0.1:port (0 takes a free port), passing on to serverUrl. */
    public static SignInStandIn start(int port, String serverUrl, Path accounts) throws IOException {
        return new SignInStandIn(port, serverUrl, accounts);
    }

    private SignInStandIn(int port, String serverUrl, Path accounts) throws IOException {
        this.serverUrl = serverUrl;
        this.accounts = accounts;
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

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = ex.getRequestMethod().equals("POST");
        byte[] body = ex.getRequestBody().readAllBytes();
        String id = cookie(ex);
        Session s = id != null ? sessions.get(id) : null;
        System.out.println("sign-in: " + ex.getRequestMethod() + " " + path + " session " + id
                + (s == null ? " (none)" : s.user != null ? " of " + s.user : " (not signed in)"));
        if (path.startsWith("/internal/") && s != null && s.user != null) {
            if (post) {
                forward(ex, body);
            } else {
                send(ex, 200, "text/plain", "The GET method is not supported by this URL.");
            }
        } else if (path.equals("/login") && post) {
            login(ex, id, s, form(new String(body, StandardCharsets.UTF_8)));
        } else if (path.equals("/logout")) {
            sessions.remove(id);
            send(ex, 200, "text/html", page("Signed out."));
        } else {
            if (s == null) {
                s = new Session();
                newCookie(ex, s);
            }
            send(ex, 200, "text/html", page(s.user != null ? "Signed in as " + s.user + "." : s.error));
        }
    }

    /** Checks the posted credentials against the accounts file. */
    private void login(HttpExchange ex, String id, Session s, Map<String, String> form) throws IOException {
        String user = form.get("username"), password = form.get("password"), aid = form.get("aidvalue");
        String[] account = null;
        for (String line : Files.readAllLines(accounts, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s*\\|\\s*");
            if (!line.trim().isEmpty() && !line.startsWith("#") && f[0].equals(user)) {
                account = f;
            }
        }
        String error = account == null ? "HPDIA0202W An unknown user name was presented."
                : !account[1].equals(password) ? "HPDIA0200W Authentication failed: wrong password."
                : aid != null && !(account.length > 2 && account[2].equals(aid)) ? "The id code does not match."
                : null;
        if (error != null) {
            if (s != null) {
                s.error = error;
            }
            send(ex, 200, "text/html", page(error));
            return;
        }
        sessions.remove(id);
        Session signed = new Session();
        signed.user = user;
        newCookie(ex, signed);
        // an absolute URL: the client opens the Location as it is
        ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + "/login.html");
        send(ex, 302, "text/html", page("Signed in."));
    }

    /** Passes the request body on to the server URL and its answer back. */
    private void forward(HttpExchange ex, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            c.setRequestProperty("Content-Type", type);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        byte[] answer = in != null ? in.readAllBytes() : new byte[0];
        String answerType = c.getContentType();
        if (answerType != null) {
            ex.getResponseHeaders().set("Content-Type", answerType);
        }
        ex.sendResponseHeaders(code, answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    private void newCookie(HttpExchange ex, Session s) {
        String id = Long.toHexString(random.nextLong());
        sessions.put(id, s);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
    }

    /** The session cookie of the request, or null. */
    private static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String c : header.split(";\\s*")) {
                if (c.startsWith(COOKIE + "=")) {
                    return c.substring(COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String page(String message) {
        return "<html><body>" + (message != null ? "<p>" + message + "</p>" : "")
                + "<form method=\"post\" action=\"/login\">"
                + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                + "<input name=\"aidvalue\"><input type=\"hidden\" name=\"login-form-type\" value=\"pwd\">"
                + "<input type=\"submit\"></form></body></html>";
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}

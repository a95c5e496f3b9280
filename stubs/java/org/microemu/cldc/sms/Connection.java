package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS device: MicroEmulator's own class of this name opens nothing.
 * Put ahead of the emulator jars on the classpath, it is what Connector.open("sms://...") gives.
 * Each sent text message is appended to a plain text file a user can read: the path is the
 * system property sms.outbox (default target/sms-outbox.txt under the working directory).
 * It only sends; receiving fails with an IOException.
 */
public class Connection implements MessageConnection, ClosedConnection {
    private String url;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.url = name;
        return c;
    }

    public Message newMessage(String type) {
        // A server connection (sms://:port) gives messages without an address, a client one
        // (sms://number) gives messages addressed to its number.
        return newMessage(type, url != null && !url.startsWith("sms://:") ? url : null);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text m = new Text();
        m.address = address;
        return m;
    }

    /** Segments of 160 characters, at least one. */
    public int numberOfSegments(Message msg) {
        String text = ((Text) msg).text;
        int n = text == null ? 0 : text.length();
        return Math.max(1, (n + 159) / 160);
    }

    public Message receive() throws IOException {
        throw new IOException("the SMS stand-in only sends");
    }

    public void setMessageListener(MessageListener l) throws IOException {
        throw new IOException("the SMS stand-in only sends");
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (msg == null || msg.getAddress() == null || !msg.getAddress().startsWith("sms://")) {
            throw new IllegalArgumentException("message without an sms:// address");
        }
        Text m = (Text) msg;
        m.sent = new Date();
        String file = System.getProperty("sms.outbox", "target/sms-outbox.txt");
        synchronized (Connection.class) {
            try (Writer w = new FileWriter(file, true)) {
                w.write(m.sent + "  to " + m.address + "\n" + (m.text == null ? "" : m.text) + "\n\n");
            }
        }
    }

    public void close() throws IOException {
        closed = true;
    }

    private static final class Text implements TextMessage {
        String address;
        String text;
        Date sent;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return sent;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}

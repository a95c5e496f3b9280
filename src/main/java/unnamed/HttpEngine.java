/*
 * Runs one blocking HTTP POST at a time. send waits on a lock, opens the connection with the
 * configured headers, writes the body, checks the status and content type, and hands the response
 * stream to the listener. The lock is then released when the streams are closed. Progress goes to
 * the listener as codes 1 to 5. Once the closed check passes, failures are recorded in the
 * caller's SendResult rather than thrown. If close arrives while a send is in progress, cleanup
 * runs on a separate thread.
 */
package unnamed;

import com.velteto.client.Client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpEngine {
    public HttpListener listener;
    private HttpConnection connection = null;
    /**
     * closeStreams parks a finished connection here instead of closing it; closeConnections closes
     * it at the start of the next send or on close.
     */
    private HttpConnection oldConnection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Taken in awaitAndClose at the start of send and released in closeStreams; isBusy reports it.
     */
    private MonitorLock gate = new MonitorLock();
    private Thread worker;
    private String contentType = Client.getInstance().getAppProperty("Client-HTTPContentType");
    private String expectedContentType = "text/plain";
    /**
     * Overwritten by every construction with that engine's content type.
     */
    public static String defaultContentType;
    public NameValuePair[] requestHeaders;
    /**
     * These stay "N/A" until a response passes the status check.
     */
    public String contentLength = "N/A";
    public String receivedContentType = "N/A";
    public boolean closed;

    public HttpEngine() {
        // If the application property is absent or empty, form-urlencoded is used.
        if (AlphaRenderer.isEmpty(this.contentType)) {
            this.contentType = "application/x-www-form-urlencoded";
        }

        defaultContentType = this.contentType;
        Client.getDeviceName();
    }

    public final boolean isBusy() {
        return this.gate.locked;
    }

    private void awaitAndClose() {
        try {
            // Blocks until the previous send has released the lock, then closes the connection
            // that send left parked.
            this.gate.lock();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        this.closeConnections();
    }

    public final void send(String url, byte[] body, String cookie, MessageSender.SendResult result) {
        if (this.closed) {
            throw new IllegalStateException("Can't execute HttpEngine.send(). The Http Engine [" + this.hashCode() + "] is already in the closed state.");
        }

        this.awaitAndClose();

        // Status codes: a SecurityException while opening gives 1 and any other failure there
        // gives 2; on writing, ConnectionNotFoundException gives 2 and other failures give 3; any
        // read failure gives 4. Each stage runs only while status is still 0, so result.status
        // must be 0 on entry.
        try {
            NetworkSetup.prepare();
            String resolvedUrl = ClientConfig.identity(url);
            System.out.println("HttpEngine (1): openning iConnection to " + resolvedUrl);
            this.listener.sendCode((byte)1);
            this.connection = (HttpConnection)Connector.open(resolvedUrl, Connector.READ_WRITE);
            this.listener.sendCode((byte)2);

            for(int i = 0; this.requestHeaders != null && i < this.requestHeaders.length; ++i) {
                this.connection.setRequestProperty(this.requestHeaders[i].name, this.requestHeaders[i].value);
            }

            // The content type and Keep-Alive are set after the caller's headers.
            this.connection.setRequestProperty("content-type", this.contentType);
            this.connection.setRequestProperty("Connection", "Keep-Alive");
            if (cookie != null) {
                // The cookie value itself is not logged.
                System.out.println("Sending Cookie: XXX");
                this.connection.setRequestProperty("Cookie", cookie);
            }

            this.connection.setRequestMethod("POST");
        } catch (SecurityException e) {
            result.error = e;
            result.status = 1;
        } catch (Throwable e) {
            result.error = e;
            result.status = 2;
        }

        if (result.status == 0) {
            try {
                System.out.println("HttpEngine (2): sending " + body.length + " bytes");
                this.listener.sendCode((byte)3);
                this.outputStream = this.connection.openOutputStream();
                this.outputStream.write(body);
                this.outputStream.close();
                this.outputStream = null;
            } catch (ConnectionNotFoundException e) {
                result.error = e;
                result.status = 2;
            } catch (Throwable e) {
                result.error = e;
                result.status = 3;
            }
        }

        if (result.status == 0) {
            try {
                this.listener.sendCode((byte)4);
                this.inputStream = this.connection.openInputStream();
                int responseCode;
                // A non-200 code is thrown as a ConnectionException carrying the code, and the
                // catch below records it as status 4.
                if ((responseCode = this.connection.getResponseCode()) != HttpConnection.HTTP_OK) {
                    System.out.println("HttpEngine (3): HTTP response code error: " + responseCode);
                    throw new ConnectionException("HTTP response code: " + responseCode + " " + this.connection.getResponseMessage(), responseCode);
                }

                // HttpConnection.getLength gives -1 when the server sends no length.
                int length = (int)this.connection.getLength();
                this.contentLength = "" + length;
                System.out.println("HttpEngine (3): recv " + this.contentLength + " bytes");
                this.receivedContentType = this.connection.getHeaderField("Content-Type");
                // On a content-type mismatch this may consume up to 4096 body bytes for the error
                // message before throwing.
                this.checkContentType(length);
                this.connection.getHeaderField("Set-Cookie");
                // The listener reads the response here, on this thread, before the streams are
                // closed.
                this.listener.send(new TappedInputStream(this.inputStream, length));
            } catch (Throwable e) {
                // Once close has run, the streams may be torn down mid-read, and those errors are
                // not printed.
                if (!this.closed) {
                    e.printStackTrace();
                }

                result.error = e;
                result.status = 4;
            }
        }

        // close nulls the listener, so it may be gone by this point.
        if (this.listener != null) {
            this.listener.sendCode((byte)5);
        }

        this.finishSend(result);
    }

    public final void close() {
        if (!this.closed) {
            this.closed = true;
            this.listener = null;
            // When a send holds the lock, cleanup runs on a new thread instead of the caller's.
            if (this.isBusy()) {
                this.worker = new Thread(new Runnable() {
                    public final void run() {
                        closeStreams();
                        closeConnections();
                    }
                });
                this.worker.start();
            } else {
                this.closeStreams();
                this.closeConnections();
            }
        }

    }

    private void finishSend(MessageSender.SendResult result) {
        // A send interrupted by close is reported as status 0 with no error. Its streams are then
        // closed by close's own cleanup, not here.
        if (this.closed) {
            result.status = 0;
            result.error = null;
        } else {
            this.closeStreams();
        }

    }

    private void closeStreams() {
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e) {
            }

            this.outputStream = null;
        }

        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e) {
            }

            this.inputStream = null;
        }

        // The connection is parked rather than closed; see oldConnection.
        if (this.connection != null) {
            this.oldConnection = this.connection;
            this.connection = null;
        }

        System.gc();
        // Releasing the lock lets a waiting send proceed.
        this.gate.unlock();
    }

    private void closeConnections() {
        if (this.oldConnection != null) {
            try {
                this.oldConnection.close();
            } catch (Throwable e) {
            }
        }

        // Skips the close when both fields point to the same connection, so it is never closed
        // twice.
        if (this.connection != null && this.connection != this.oldConnection) {
            try {
                this.connection.close();
            } catch (Throwable e) {
            }
        }

        this.oldConnection = null;
        this.connection = null;
    }

    private void checkContentType(int length) throws IOException {
        String headerType;
        // A missing header passes. Otherwise the lower-cased type must contain the expected type
        // or application/octet-stream: "Text/Plain; charset=UTF-8" passes and "text/html" fails.
        if (this.connection != null && (headerType = this.connection.getHeaderField("Content-Type")) != null && headerType.toLowerCase().indexOf(this.expectedContentType) == -1 && headerType.toLowerCase().indexOf("application/octet-stream") == -1) {
            System.out.println("HttpEngine (3): Recv wrong content type: " + headerType);
            String data = "";
            // A 0 length reports "None.", lengths up to 4096 include the readable body, and longer
            // bodies leave the data empty.
            if (length == 0) {
                data = "None.";
            } else if (length <= 4096) {
                try {
                    DataInputStream dataStream = new DataInputStream(this.inputStream);
                    data = AlphaRenderer.readPrintable(dataStream, length, 4096);
                } catch (Throwable e) {
                    data = "Not printable data.";
                }
            }

            throw new IOException("Wrong HTTP content type: " + headerType + " is not " + this.expectedContentType + "\r\n" + "Len: " + length + "\r\n" + "Data:\r\n" + data);
        }
    }
}

package unnamed;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

public final class MessageSender implements Runnable, HttpListener {

    private ConnectionManager connectionManager;

    public HttpEngine handler;

    private Vector queue;

    private Thread  worker;

    public boolean  useCookie;
    public String   cookie;


    public MessageSender(ConnectionManager connectionManager, HttpEngine handler) {
        this.connectionManager = connectionManager;
        this.handler = handler;

        queue = new Vector();

        cookie = null;
        useCookie = false;
    }

    /**
     * Returns false only when memory runs out. The first enqueue also starts the worker.
     */
    public final synchronized boolean   enqueue(short requestId, byte[] payload, String url) {
        // return status
        boolean iStatus = false;

        try {
            queue.addElement(new QueuedMessage(requestId, payload, url));

            // check to start the worker thread (if needed)
            if (worker == null) {
                worker = new Thread(this);
                worker.start();
            }

            iStatus = true;
        } catch (OutOfMemoryError iOOM) {
            // the caller handles the failed status
        }

        return iStatus;
    }

    public final void send(TappedInputStream pStream) throws IOException {
        connectionManager.send(pStream);
    }

    public final void sendCode(byte code) {
        connectionManager.sendCode(code);
    }

    public final void   run() {
        // The front message stays queued and is resent whenever handleResult returns true for a
        // non-zero status. A null or closed handler is polled every 100 ms, so the loop ends only
        // once the queue is empty.
        while (queue.size() > 0) {
            QueuedMessage iFront = (QueuedMessage)queue.firstElement();

            if (handler == null || handler.closed) {
                // conn break-down
                AlphaRenderer.sleep(100);
            } else {
                // a fresh result for each send: HttpEngine.send needs status 0 on entry
                SendResult iResult = new SendResult();
                handler.send(iFront.url, iFront.payload, (useCookie ? cookie : null), iResult);

                if (iResult.status == 0 ||
                        !connectionManager.handleResult(iResult.status, iResult.error)) {
                    queue.removeElement(iFront);
                }
            }
        }

        // clear worker, under enqueue's lock; a message queued after the loop's last check is
        // sent by a new one
        synchronized (this) {
            worker = null;
            if (queue.size() > 0) {
                worker = new Thread(this);
                worker.start();
            }
        }
    }

    public final short  peekRequestId() {
        // return status
        short iStatus = 0;

        // Returns 0 when there is no worker or the queue is empty. The catch covers the queue
        // being emptied between the check and the read.
        if (worker != null && !queue.isEmpty()) {
            try {
                QueuedMessage iFront = (QueuedMessage)queue.firstElement();
                iStatus = iFront.requestId;
            } catch (NoSuchElementException iNSEE) {
                iStatus = 0;
            }
        }

        return iStatus;
    }

    public final void   clear() {
        queue.removeAllElements();
    }

    private static final class QueuedMessage {
        public short requestId;
        public byte[] payload;
        public String url;

        QueuedMessage(short requestId, byte[] payload, String url) {
            this.requestId = requestId;
            this.payload = payload;
            this.url = url;
        }
    }

    public static final class SendResult {
        public byte status;
        public Throwable error;
    }

}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * WebSeal client that provides the required functionality for performing HTTP GET and POST operations.
 * Makes GET requests by calling {@see doGet} method. Logs in to the WebSeal server using
 * {@see login} method. Once the client has been logged in to the WebSeal server,
 * you can logout by calling {@see logout} method.
 * Assign progress listener through {@see WebSealClient} construction process.
 * Progress listener will receive notifications while making HTTP requests (login, get, post and logout).
 * The client can also detect when a server connection becomes idle for a netwrok timeout
 * period after login.
 */
public final class WebSealClient {

    /**
     * <code>true</code> only if the client has been logged in to the WebSeal server.
     */
    public boolean loggedIn;
    
    /**
     * Last used cookie in parsed strings format, i.e.: "JSESSIONID=1234567890".
     */
    public String cookies;
    
    /**
     * Cookies on our website. Consists cookie name as the key and cookie value as the value.
     */
    private Hashtable cookieJar;
    
    /**
     * Last used headers in array of name-value pairs format, i.e.: Set-Cookie: JSESSIONID=1234567890.
     */
    public NameValuePair[] headers;
    
    /**
     * WebSeal login and password.
     */
    public String username, password;
    
    /**
     * <code>aidvalue</code> parameter for WebSeal HTTP POST request.
     */
    public String aidValue = null;
    
    /**
     * Client's progress listener.
     */
    private AppController progressListener;
    
    
    /**
     * Timer for tracking connection timeouts.
     */
    private Timer timeoutTimer;
    
    
    /**
     * Connection timeout for tracking idle connections. Value 0 means no timeouts.
     */
    private int timeoutMillis;
    
    /**
     * Timestamp of last activity (non-zero only when operations in progress).
     * Used by the timer task to determine when to abort a connection.
     */
    private long lastActivityTime;
    
    
    /**
     * The current connection to WebSeal server.
     */
    private HttpConnection currentConnection;
    
    /**
     * The I/O streams of the current conection.
     */
    private DataInputStream inputStream;
    /**
     * Both stream fields and currentConnection are shared with closeConnections, which the timeout
     * task calls from the timer thread. Each is set while a request uses it and nulled after a
     * successful close.
     */
    private DataOutputStream outputStream;
    
    /**
     * Last body received in GET and POST responses.
     */
    private String responseBody;

    /**
     * Constructs the client.
     */
    public WebSealClient(AppController progressListener, int timeoutMillis) {
        this.progressListener = progressListener;
        this.timeoutMillis = timeoutMillis;
        cookieJar = new Hashtable();
        // reset() clears cookieJar, so the jar has to be created before this call.
        reset();
    }
    
    /**
     * Logs in to the WebSeal server.
     *
     * @param getUrl The first URL the client connects to to prepare for the
     * second connection.
     * @param loginUrl The login URL for WebSeal verification
     * @param serverTestURL Internal server page used to verify access after a
     * three fields login
     * @param username WebSeal user name
     * @param password WebSeal password
     * @param aidvalue Optional <code>aidvalue</code> parameter; selects the three fields login
     * @return the cookies of the session
     */
    public String login(String getUrl,
                               String loginUrl,
                               String serverTestURL,
                               String username,
                               String password,
                               String aidvalue) throws IOException, MessageException, ConnectionException {
        
        // A second login without logout or reset is refused. loggedIn is set only after a whole
        // login sequence returns without throwing.
        if (loggedIn) {
            throw new IllegalStateException("Can't login. The client is already logged in");
        }
        
        // Only the login URL and the credentials must be non-empty here; getUrl and serverTestURL
        // are not checked.
        if (loginUrl == null || loginUrl.length() == 0) {
            throw new IllegalArgumentException("Can't login. URL is empty");
        }
        if (username == null || username.length() == 0) {
            throw new IllegalArgumentException("Can't login. Username is empty");
        }       
        if (password == null || password.length() == 0) {
            throw new IllegalArgumentException("Can't login. Password is empty.");
        }
        
        try {
            if (aidvalue != null) {
                // If the aidvalue parameter is not null, then the log in process
                // uses three fields and verifies access to the test server page.
                loginThreeFields(getUrl,
                                 loginUrl,
                                 serverTestURL,
                                 username,
                                 password,
                                 aidvalue);
            } else {
                // If the aidvalue parameter is null, then the log in process
                // uses two fields only (username and password).
                loginTwoFields(getUrl,
                              loginUrl,
                              username,
                              password);
            }
        } finally {
            // The requests that returned only zeroed the activity time, and a request or check
            // that fails after them finds it zero, so this call is what cancels the still
            // running timer, whether the login passed or failed.
            stopTimeoutWatch();
        }
        
        // Set the WebSeal login properties
        this.username = username;
        this.password = password;
        aidValue = aidvalue;
        
        // Reached only when every request of the chosen login path returned normally. Any
        // exception skips this flag and the credential fields above, leaving the previous values.
        loggedIn = true;
         
        // This is the Cookie header string built by the last storeCookies call, entries joined by
        // "; ".
        return cookies;
    }
    
    /**
     * Logs out from the WebSeal server.
     */
    public void logout(String logoutUrl) throws IOException, MessageException, ConnectionException {
        if (logoutUrl == null || logoutUrl.length() == 0) {
            throw new IllegalArgumentException("Can't logout. URL is empty");
        }
        
        if (!loggedIn) {
            throw new IllegalStateException("Can't logout. The client is not logged in");
        }
        
        // Errors from the logout request are printed and swallowed, so the client is always marked
        // logged out locally. Cookies and credentials stay until reset() is called.
        try {
            doGet(logoutUrl, true /* storeCookies */, false /* retry */);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        stopTimeoutWatch();
        
        // Set the login flag to false
        loggedIn = false;
    }

    /**
     * Verifies that the server can be accessed in the current session.
     * If something goes wrong with the session (i.e: the session ID doesn't exist
     * in the current request or the is a problem with the session),
     * a {@see MessageException} is thrown.
     * @param serverTestURL - Internal BB server page that can be accessed through
     * webseal under normal conditions (i.e: WebSealTestServlet)
     */
    private void verifyAccess(String serverTestURL) throws IOException, MessageException, ConnectionException
    {   
        // The login body is saved so that a failed check reports it, not the test page's body.
        String temp = responseBody;
        responseBody = "";
        
        // Redirects are followed here, but cookies from the test page are not stored.
        doGet(serverTestURL, false /* storeCookies */, true /* retry */);
        
        // Access counts as verified only when the final body contains this text. Any other body,
        // including an empty one, leads to the exception below.
        if (responseBody != null &&
                responseBody.indexOf("GET method is not supported")!=-1)    {
            return;
        }
        else    {
            String errStr = "WebSeal Err: Unable to access to the test server " +
                    "page  - \"http://XXX\"\n";
            System.out.println(errStr);
        }

        responseBody = temp;

        throw new MessageException("Error in webseal authentication", responseBody);

    }  

    /**
     * Resets the client. Prepares it for a new round of login-get-logout sequence.
     */
    public void reset() {
        // The connection and timer are left alone; disconnect() is what aborts a request in
        // progress.
        loggedIn = false;
        cookies = null;
        cookieJar.clear();
        headers = null;
        
        username = "";
        password = "";
        
        aidValue = null;
    }
    
    /**
     * Aborts current connection (including streams and HttpConnection object). 
     * Suppresses exceptions. Stops timeout watching. Can be called explicitly
     * or by timeout.
     */
    public void disconnect() {
        // The timer is cancelled first so no further timeout checks are scheduled while the
        // connection is being closed.
        stopTimeoutWatch();
        closeConnections();
    }
    
    /**
     * Makes a HTTP GET request.
     * @param getUrl URL of the GET request
     * @param storeCookies Optional flag, determines whether cookies received from the
     * back-end server should be de facto stored by the client and sent back to the back-end
     * server in all future requests. Specify <code>true</code> when you are making the initial
     * GET request while preparing a web session with the back-end server (mainly get / login).
     * @param activateRetry Optional flag, determines whether to handle 'HTTP 302 - Redirect' before returning
     * the result.
     * @return http redirect URL (in case of 302)
     */
    private String doGet(String getUrl, boolean storeCookies, boolean activateRetry) throws IOException, MessageException, ConnectionException {
        HttpConnection httpConn = null;
        DataInputStream dataInStr = null;

        // Counts the 302 responses followed in this call. With the limit below, one call issues at
        // most five requests.
        int redirectCount = 0;
        boolean retry = false;

        String urlLocation = "";

        do {
            retry = false;
                
            try {
                // Open the HTTP connection with the back-end server
                progressListener.onRequestChange((byte) 1);
                
                // Each pass opens a new connection. getUrl is replaced by the Location value on a
                // followed redirect, and its final value is returned.
                httpConn = (HttpConnection)Connector.open(getUrl, Connector.READ_WRITE);
                currentConnection = httpConn;
     
                progressListener.onRequestChange((byte) 2);
     
                // Prepare the GET request while adding the dynamic cookies that were received from
                // our session-responsible servlet
               progressListener.onRequestChange((byte) 3);
                
                httpConn.setRequestMethod(HttpConnection.GET);
                
                // With timeoutMillis 0 this does nothing.
                startTimeoutWatch();
                
                // Attach the session ID (if there is one) to the request
                if (cookies != null) {
                    httpConn.setRequestProperty("Cookie", cookies);
                    System.out.println("Send cookie: XXX");
                }
         
                // Send the GET request to the server
                progressListener.onRequestChange((byte) 4);
                // Calling getResponseCode sends the request, so cookies can only be stored after
                // it. GET does not check the status: an error response still returns normally with
                // its body stored.
                httpConn.getResponseCode();
             
     
                // Store any new cookies (session responsible + load balance/cluster)
                if (storeCookies) {
                    storeCookies(httpConn);
                }
                
                dataInStr = httpConn.openDataInputStream();
                inputStream = dataInStr;
                // getLength() is -1 when the server sends no Content-Length, which makes
                // readStream read until end of stream.
                responseBody = readBody(dataInStr, httpConn.getLength());
                               
                String msgbody = "BODY GET *************************\n\n\n\n\n" +
                        responseBody;
                System.out.println(msgbody);

                // A zero activity time makes the timer task skip its check. The timer itself keeps
                // running until stopTimeoutWatch.
                resetActivity();

                // If requested (activateRetry == true) then make the end result
                // be according to the response code.
                if (activateRetry &&
                        currentConnection.getResponseCode() ==
                            HttpConnection.HTTP_MOVED_TEMP) {
                    // Only a 302 is followed, and only when activateRetry is set. Any other status
                    // ends the loop.
                    urlLocation = currentConnection.getHeaderField("Location");
                    redirectCount++;
                    System.out.println("Got HTTP 302" + " #" + redirectCount +
                            " to: " + "XXX");
                    if (urlLocation != null) {
                        // With a limit of 5, the fifth 302 is not followed and getUrl keeps the
                        // last requested URL.
                        if (redirectCount < 5) {
                            getUrl = urlLocation;
                            retry = true;
                        } else {
                            System.out.println("Number of redirects came " +
                                    "up to the maximum. Aborting GET request.");
                        }                    
                    } else {
                        System.out.println("WebSeal Warnning: \"Location\" " +
                                "field is null!");
                    }              
                } else {
                    System.out.println("Got HTTP " +
                                currentConnection.getResponseCode() + " - " +
                                currentConnection.getResponseMessage());
                }
            
            } finally {
                // clear timeout state as we don't need to abort anymore
                if (lastActivityTime != 0) {
                    // Normally only a request that failed after watching started gets here with a
                    // non-zero activity time. A failed request therefore cancels the timer, while
                    // a successful one leaves it running idle.
                    stopTimeoutWatch();
                }
                
                progressListener.onRequestChange((byte) 5);
                
                // The fields are cleared only when close does not throw, so closeConnections may
                // try again later.
                if (dataInStr != null) {
                    try {
                        dataInStr.close();
                        inputStream = null;
                    } catch (Throwable t) {}
                }
                    
                if (httpConn != null) {
                    try {
                        httpConn.close();
                        currentConnection = null;
                    } catch (Throwable t) {}
                }
            }
        } while (retry);

        return getUrl;
    }

    /**
     * Makes a HTTP POST request.
     * @param postUrl URL of the POST request.
     * @param params Request parameters string to use in the body of the POST request
     * @param requireCookies If <code>true</code>, a response without any cookie fails the request
     * @return url Successful post request is the URL that follows all
     * redirects (invoked automaticly).
     */
    private String doPost(String postUrl, String params, boolean requireCookies) throws IOException, MessageException, ConnectionException {
        HttpConnection httpConn = null;
        DataOutputStream dataOutStr = null;
        DataInputStream dataInStr = null;

        try {
            // Open the HTTP connection with the back-end server
            progressListener.onRequestChange((byte) 1);
            
            httpConn = (HttpConnection)Connector.open(postUrl, Connector.READ_WRITE);
             currentConnection = httpConn;
            progressListener.onRequestChange((byte) 2);

            startTimeoutWatch();
            
            if (cookies != null)
            {
                httpConn.setRequestProperty("Cookie", cookies);
                System.out.println("Send cookie: XXX");
            }

            // Content-Length is the UTF-8 byte count, not params.length(). For example "é" is one
            // char but two bytes. formEncode keeps the login params ASCII.
            byte[] paramBytes = params.getBytes("UTF-8");
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConn.setRequestProperty("Content-Length", "" + paramBytes.length);
            
            httpConn.setRequestMethod(HttpConnection.POST);
     
            // Prepare the POST data to send to the server
            progressListener.onRequestChange((byte) 3);
     
            dataOutStr = httpConn.openDataOutputStream();
            outputStream = dataOutStr;
            
            dataOutStr.write(paramBytes);
           
            // Closing finishes the request body before the response is requested. The locals are
            // nulled so the finally block does not close the stream a second time.
            dataOutStr.close();

            dataOutStr = null;
            outputStream = null;
     
            // Send the POST request to the server
            progressListener.onRequestChange((byte) 4);
            
            int responseCode = httpConn.getResponseCode();
            // Unlike doGet, a status of 400 or above throws ConnectionException before the body is
            // read. A 3xx status passes.
            checkResponseCode(responseCode, httpConn.getResponseMessage());
     
            dataInStr = httpConn.openDataInputStream();
            inputStream = dataInStr;
            responseBody = readBody(dataInStr, httpConn.getLength());

             String msgbody = "BODY POST *************************\n\n\n\n\n" +
                    responseBody;
            System.out.println(msgbody);
     
            // Read response headers and update local headers collection
            headers = readHeaders(httpConn, true);
            
            // Store any new cookies (session responsible + load balance/cluster)
            boolean gotNewCookies = storeCookies(httpConn);
            // With requireCookies set, a response without any Set-Cookie header fails with the
            // response body. The two-field login sets it; the three-field login does not.
            if (!gotNewCookies && requireCookies)
            {
                throw new MessageException("Error in webseal authentication", responseBody);
            }

            resetActivity();

            // Only the Location of a 302 is returned; the redirect is not requested here. When
            // Location is missing, postUrl is returned as given.
            if (currentConnection.getResponseCode() ==
                    HttpConnection.HTTP_MOVED_TEMP) {                
                String urlLocation = currentConnection.getHeaderField("Location");
                System.out.println("Got (during POST) HTTP 302 - redirect " +
                        "to location: XXX");

                if(urlLocation != null)
                    postUrl = urlLocation;
            }

        } finally {
            // clear timeout state as we don't need to abort anymore
            if (lastActivityTime != 0) {
                stopTimeoutWatch();
            }
            
            progressListener.onRequestChange((byte) 5);
            
            if (dataInStr != null) {
                try {
                    dataInStr.close();
                    inputStream = null;
                } catch (Throwable t) {
                }
            }
            
            if (dataOutStr != null) {
                try {
                    dataOutStr.close();
                    outputStream = null;
                } catch (Throwable t) {
                }
            }
            
            if (httpConn != null) {
                try {
                    httpConn.close();
                    currentConnection = null;
                } catch (Throwable t) {
                }
            }
        }        
        return postUrl;
    }

    /**
     * Reads the headers of the HTTP respons from the specified connection.
     * @param includeCookies If <code>true</code> all headers are read, otherwise
     * only the headers with the "ff-" prefix.
     * @return An array of <name,value>-pair headers.
     */
    private static NameValuePair[] readHeaders(HttpConnection httpConn, boolean includeCookies) throws IOException {
        Vector headersVector = new Vector();
        
        String name = "";
        String value = null;
        
        // Indexes are read from 0 until getHeaderFieldKey returns null.
        for (int i = 0; name != null; i++) {
            name = httpConn.getHeaderFieldKey(i);
            if (name != null) {
                // With includeCookies false only "ff-" headers are kept. The prefix is removed in
                // both modes, so "ff-Foo" is stored as "Foo".
                if (includeCookies || name.startsWith("ff-")) {
                    if (name.startsWith("ff-")) {
                        name = name.substring("ff-".length());
                    }
                    
                    value = httpConn.getHeaderField(i);
                    headersVector.addElement(new NameValuePair(name, value));
                }
            }
        }
            
        NameValuePair[] headers = new NameValuePair[headersVector.size()];
        headersVector.copyInto(headers);
        
        return headers;
    }

    /**
     * Reads the body of the HTTP response.
     */
    private String readBody(DataInputStream dataInStr, long bytesCount) throws IOException {
        return readStream(dataInStr, bytesCount);
    }

    /**
     * Retrieves cookie headers ("Set-Cookie") from the specified connection
     * and stores them in the client's internal collection. Those cookies
     * will be sent in all future requests during the single client's life. 
     * @return <code>true</code> if any cookie was read in the HTTP response,
     * <code>false</code> otherwise.
     */
    private boolean storeCookies(HttpConnection httpConn) throws IOException {
        // This counts Set-Cookie headers, not distinct cookies; a header with a null value still
        // counts.
        int foundNewCookieHeadersCount = 0;
        
        if (httpConn != null) {
            NameValuePair[] headers = readHeaders(httpConn, true);
            
            for (int i = 0; i < headers.length; i++) {
                if (headers[i].name.equalsIgnoreCase("Set-Cookie")) {
                    foundNewCookieHeadersCount++;
                    
                    String singleCookie, key, value;
                    singleCookie =  headers[i].value;

                    if( singleCookie != null)
                    {
                        // Attributes after the first ';' are dropped, so "A=1; Path=/" becomes
                        // "A=1". A ';' at index 0 is kept.
                        if (singleCookie.indexOf(";") > 0)
                            singleCookie = singleCookie.substring(0, singleCookie.indexOf(";"));
                    
                        int equalSignLoc;
                        // The cookie is split at the first '=': "A=b=c" gives key "A" and value
                        // "b=c", and "A=" gives an empty value.
                        if ((equalSignLoc = singleCookie.indexOf("=")) != -1) {
                            key = singleCookie.substring(0, equalSignLoc);
                            value = "";
                            if (equalSignLoc + 1 < singleCookie.length()) {
                                value = singleCookie.substring(equalSignLoc+1);   
                            }
                          
                            // Put the cookie into the cookie-jar
                            cookieJar.put(key, value);
                       } else {
                          // Put the cookie into the cookie-jar
                          cookieJar.put(singleCookie, singleCookie);
                       }
                    }
                }
            }
            
            // Reset the cookies collection
            cookies = "";
            
            // Build the cookie collection string
            if (!cookieJar.isEmpty()) {
                // The string is rebuilt from the whole jar. A later cookie with the same name
                // replaces the value, and older cookies are still sent. An entry whose key equals
                // its value, as stored for a cookie without '=', is written as the bare name.
                Enumeration keysEnum = cookieJar.keys();
                Enumeration valuesEnum = cookieJar.elements();
                while (keysEnum.hasMoreElements()) {
                    String key = (String)keysEnum.nextElement();
                    String value = (String)valuesEnum.nextElement();
                    if (!key.equals(value)) {
                        cookies += key +"=" + value;
                    } else {
                        cookies += key;
                    }
                    // Separators go only between entries, so two cookies give "A=1; B=2".
                    if (keysEnum.hasMoreElements()) {
                        cookies += "; ";
                    }
                }
            }

            if (foundNewCookieHeadersCount > 0) {
                System.out.println("Recv new cookie: XXX");
            } else {
                System.out.println("Recv empty cookie.");
            }
        }
        
        return foundNewCookieHeadersCount > 0;
    }

    /**
     * Parses the HTTP response code and does any necessary handling.
     *
     * @param responseCode The HTTP response code received from the back-end server
     * @throws ConnectionException if the response code is 400 or above
     */
    private static void checkResponseCode(int responseCode, String responseMessage) throws ConnectionException {
            System.out.println("HTTP response code: " + responseCode + " " + responseMessage);
        // Only 400 and above fail; 3xx codes pass through.
        if (responseCode >= 400) {
                System.out.println("Bad HTTP response code!");
                throw new ConnectionException("HTTP response code: " + responseCode + " " + responseMessage,
                        responseCode);
        }
    }

    /**
     * Reads all data in the stream and returns it as a String.
     *
     * @param streamToRead The DataInputStream to read from
     * @return The String response
     * @throws java.io.IOException
     */
    private static String readStream(DataInputStream streamToRead, long bytesCount) throws IOException {
        byte[] responseData = null;

        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        
        //
        // If we know the amount of bytes to read,
        // read exactly that many bytes, growing the buffer as data arrives
        //
        if (bytesCount >= 0) {
            // A known length is read in chunks of up to 4096 bytes, so 10000 bytes take at least
            // three reads (4096, 4096, 1808). A length of 0 gives "". A stream that ends early
            // throws EOFException rather than returning a short body.
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            long remaining = bytesCount;
            while (remaining > 0) {
                int toRead = remaining < chunk.length ? (int) remaining : chunk.length;
                int count = streamToRead.read(chunk, 0, toRead);
                if (count == -1) {
                    throw new EOFException();
                }
                received.write(chunk, 0, count);
                remaining -= count;
            }
            responseData = received.toByteArray();
         } else {
            // Initialise the data streams
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);

                // Read each byte from the stream and write it to the output data stream
                int newByte = 0;
                // An unknown length (-1) is read byte by byte until end of stream.
                do {
                    newByte = streamToRead.read();
                    if (newByte != -1) {
                        dataOutputStream.write((byte)newByte);
                    }
                } while (newByte != -1);
                responseData = byteArrayOutputStream.toByteArray();
            } finally {
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (Throwable t) {}
                }
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (Throwable t) {}
                }
            }
        }
        
        // Convert the raw data to a string
        return (responseData != null ? new String(responseData, "UTF-8") : "");
    }
    
     /**
      * Starts tracking idle connection timeouts with a Timer.
      * The associated TimerTask fires every second and if it detects that
      * the network connection has not had any activity for the maximum time 
      * allowed, it aborts the connection.
      */
     private void startTimeoutWatch() {
         // timeoutMillis 0 disables watching entirely, and lastActivityTime stays 0.
         if (this.timeoutMillis != 0) {
            lastActivityTime = System.currentTimeMillis();

            // One Timer serves all requests until stopTimeoutWatch cancels it. A cancelled
            // java.util.Timer cannot be reused, so the next start creates a new one.
            if (timeoutTimer == null) {
                timeoutTimer = new Timer();
                TimerTask timeoutTracker = new TimerTask() {
                    public final void run() {
                        if (lastActivityTime != 0) {
                            long elapsed = System.currentTimeMillis() - lastActivityTime;
                            if (elapsed > WebSealClient.this.timeoutMillis) {
                                // Reset the activity timer
                                lastActivityTime = 0;
                                
                                // Timeout and abort connection
                                handleTimeout();
                            }
                        }
                    }
                };
                // The first check runs one second after start and then every second, on the
                // timer's own thread.
                timeoutTimer.scheduleAtFixedRate(timeoutTracker, 1000, 1000);
            }
         }
     }
     
    /**
     * Resets the last activity time to zero marking to the timer task that no
     * timeouts are being checked.
     */
    private void resetActivity() {
        lastActivityTime = 0;
    }

    /**
     * Stops the timer task from tracking timeouts.
     */
    private void stopTimeoutWatch() {
        // reset the activity timer
        lastActivityTime =  0;
        // stop the timeout timer
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }            
    }

    /**
     * Called when connection has timed out. Aborts all connections.
     */
    private void handleTimeout() {
        String msg = "Info: Webseal client connection timeout! Aborting current connectivity.";
        System.out.println(msg);
        
        // This runs on the timer thread, not on the thread making the request.
        closeConnections();
    }
    
    /**
     * Suppressing error version of connection closing.
     */
    private void closeConnections() {
        // Each field is nulled even when close throws, so a second call does nothing.
        if (currentConnection != null) {
            try {
                currentConnection.close();
            } catch (IOException e) {}
            currentConnection = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {}
            outputStream = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {}
            inputStream = null;
        }
        
    }

    /**
     * Encodes a value for an application/x-www-form-urlencoded body.
     */
    private static String formEncode(String value) throws IOException {
        // Each UTF-8 byte outside a-z, A-Z, 0-9 and "-_.*" is percent-encoded. A space becomes
        // "%20", not '+', and "é" (bytes C3 A9) becomes "%C3%A9".
        byte[] bytes = value.getBytes("UTF-8");
        StringBuffer encoded = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9'
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                encoded.append((char) b);
            } else {
                // The high nibble comes first, then the low nibble: byte 0x2F gives "%2F".
                encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4))
                        .append("0123456789ABCDEF".charAt(b & 0xf));
            }
        }
        return encoded.toString();
    }

    /**
     * Perform the first slightly different login process - with only two fields:
     * (username and password) by both GET and POST
     */
    private void loginTwoFields(String getUrl,
                                String loginUrl,
                                String username,
                                String password) throws IOException, MessageException, ConnectionException
    {
        System.out.println("WebSeal Info: Two fields login ***");
        ScreenManager.log("WebSeal Info: Two fields login ***");


        String params;
        String url;

        // Build the WebSeal login params
        params = "username=" + formEncode(username) +
                 "&password=" + formEncode(password) +
                 "&login-form-type=pwd";
        // Do the authentication process
        try
        {
            System.out.println("Do get...");
            // The first GET stores the session cookies that the POST then sends; its returned URL
            // is not used.
            url = doGet(getUrl, true, false);
            System.out.println("Get succeed.");

            System.out.println("Do post...");
            // requireCookies is true here, so a login response without Set-Cookie throws
            // MessageException.
            url = doPost(loginUrl, params, true);
            System.out.println("Post succeed. Cookie is: XXX");

            System.out.println("Do get...");
            // The same getUrl is requested again, not the POST redirect target, and redirects are
            // not followed.
            url = doGet(getUrl, true, false);
            System.out.println("Get succeed.");
        }
        catch(IOException e)
        {
            // The catches rethrow unchanged, so every failure reaches login(), which then leaves
            // loggedIn false.
            throw e;
        }
        catch(MessageException msgEx)
        {
            throw msgEx;
        }
        catch(ConnectionException connEx)
        {
            throw connEx;
        }
    }

    /**
     * Performs the login process of three fields:
     * First field: predefined - login-form-type=pwd
     * Second and third fields: username and password.
     * The aid value is sent as well, and access to the test server page is verified.
     */
    private void loginThreeFields(String getUrl,
                                  String loginUrl,
                                  String serverTestURL,
                                  String username,
                                  String password,
                                  String aidvalue) throws IOException, MessageException, ConnectionException {
        System.out.println("WebSeal Info: Three fields login ***");
        ScreenManager.log("WebSeal Info: Three fields login ***");
        
        String params;
        String url;

        // Build the WebSeal login params

        params = "login-form-type=pwd" +
                         "&username=" + formEncode(username) +
                         "&password=" + formEncode(password) +
                         "&aidtype=" + "aid" +
                         "&aidvalue=" + formEncode(aidvalue);

        // Do the authentication process
        try {
            System.out.println("Do get...");
            url = doGet(getUrl, true, false);
            System.out.println("Get succeed.");

            System.out.println("Do post...");
            // A response without new cookies is accepted here; access is checked afterwards by
            // verifyAccess.
            url = doPost(loginUrl, params, false);
            System.out.println("Post succeed. Cookie is: XXX");

            System.out.println("Do get...");
            // The URL from doPost (the 302 Location, or loginUrl) is requested with redirects
            // followed.
            url = doGet(url, true, true);
            System.out.println("Get succeed.");

            // Try to perform a request asking  for a page
            // which meant to be accessed only after successfull sign in through
            // the specified WebSeal serve page
            System.out.println("Verifing access to the internal server via - XXX");
            // Throws MessageException unless the test page body contains the expected text.
            verifyAccess(serverTestURL);
            System.out.println("Verification succeed.");
        }
        catch(IOException e)
        {
            throw e;
        }
        catch(MessageException msgEx)
        {
            throw msgEx;
        }
        catch(ConnectionException connEx)
        {
            throw connEx;   
        }
    }
}

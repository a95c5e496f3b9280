/*
 * Signs a user in and out through a WebSealClient on a background thread, taking the sign-in URLs
 * and a header forwarding flag from application properties. startLogin finds the username,
 * password, optional id code, button and error nodes on a page, then validates and reformats the
 * input. On success it switches the session's store key to the internal URL and hands the client's
 * cookies, and optionally its headers, to the ConnectionManager. onStateChanged, notifyFinished
 * and onTaskDone switch the store key back to the server URL, and onTaskDone also signs out. Only
 * one worker runs at a time, and mode tells run which job to do.
 */
package unnamed;

import com.velteto.client.Client;

public final class WebSealLoginTask implements Runnable {

    /**
     * Session URL captured at construction; the store key returns to it once the sign-in page is
     * finished with.
     */
    private String serverUrl;

    /**
     * The constructor fills these fields from app properties. The fallback it passes to valueOr
     * and parseBoolean is the field's own value, which is still null, or false for
     * wsForwardHeaders, when the constructor runs.
     */
    private String wsInternalUrl;
    private String wsLoginPage;
    private String wsLoginUrl;
    private String wsLogoutUrl;
    private boolean wsForwardHeaders;

    private WebSealClient webSeal;
    private ConnectionManager connectionManager;
    private AppController session;

    /**
     * Page given to the last startLogin; onStateChanged and onTaskDone match against it.
     */
    private Navigator loginPage;

    /**
     * Found by doLogin's scan and reused by continueSigningIn; each scan first resets it to null.
     */
    private UiNode loginButton;

    /**
     * Non-null while a sign-in or sign-out thread runs; run clears it when its job returns.
     */
    private Thread worker;

    /**
     * A value of 1 runs doLogin and 2 runs doLogout; it is set just before the worker starts.
     */
    private byte mode;

    /**
     * True only while webSeal.login is in progress; the finally block clears it on every outcome.
     */
    private boolean loggingIn;

    public WebSealLoginTask(AppController session, ConnectionManager connectionManager) {
        this.session = session;
        this.connectionManager = connectionManager;

        Client client = Client.getInstance();
        this.serverUrl = session.serverUrl;

        this.wsInternalUrl = AlphaRenderer.valueOr(client.getAppProperty("Client-WSInternalURL"), this.wsInternalUrl);
        this.wsLoginPage = AlphaRenderer.valueOr(client.getAppProperty("Client-WSLoginPage"), this.wsLoginPage);
        this.wsLoginUrl = AlphaRenderer.valueOr(client.getAppProperty("Client-WSLoginURL"), this.wsLoginUrl);
        this.wsLogoutUrl = AlphaRenderer.valueOr(client.getAppProperty("Client-WSLogoutURL"), this.wsLogoutUrl);
        this.wsForwardHeaders = AlphaRenderer.parseBoolean(client.getAppProperty("Client-WSForwardHeaders"), this.wsForwardHeaders);

        this.webSeal = new WebSealClient(session, 20000);
    }

    /**
     * @return a text description of the WebSeal configuration
     */
    public final String  describeConfig() {
        // Lines are joined with CRLF, and unset values print as null through string concatenation.
        String  sRet = "";

        sRet += "WSInternalURL: " + wsInternalUrl;

        sRet += "\r\nWSLoginPageUrl: " + wsLoginPage;

        sRet += "\r\nWSLoginUrl: " + wsLoginUrl;

        sRet += "\r\nWSLogoutUrl: " + wsLogoutUrl;

        sRet += "\r\nWSForwardHeaders: " + wsForwardHeaders;

        return sRet;
    }

    /** True when no sign-in or sign-out is running. */
    public final boolean    isIdle() {
        return worker == null;
    }

    public final boolean    isLoggedIn() {
        return webSeal.loggedIn;
    }

    public final void   startLogin(Navigator loginPage) {
        // A null page or a busy worker makes this call a no-op.
        if (worker == null && loginPage != null) {
            this.loginPage = loginPage;
            this.mode = 1;

            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Reached only from onTaskDone, and ignored if a worker is already running.
     */
    private void   startLogout() {
        if (worker == null) {
            this.mode = 2;

            worker = new Thread(this);
            worker.start();
        }
    }

    public final void   disconnect() {
        webSeal.disconnect();
    }

    public final void   onStateChanged(long major, long minor) {
        // Navigation happens only for the state change whose ids match the page that started the
        // login.
        if (loginPage != null && loginPage.majorId == major && loginPage.componentId == minor) {
            session.setStoreKey(serverUrl);
        }
    }

    /**
     * Switches the store key back to serverUrl without any check, unlike onStateChanged.
     */
    public final void   notifyFinished() {
        session.setStoreKey(serverUrl);
    }

    public final void   run() {
        if (mode == 1) doLogin(loginPage);
        else if (mode == 2) doLogout();

        // clear worker thread
        worker = null;
    }

 /*
  * Service method
  * This utility method is used to perform the login to the WebSeal
  * system
  */
    private void  doLogin(Navigator loginPage) {
        // local variable(s)
        UiNode[] iChildren = loginPage.getChildren();
        TextInputWidget iTxtUsername = null, iTxtPwd = null, iTxtIDCode = null;
        UiNode iNetworkError = null, iResponseError = null, iGeneralRespError = null;


        loginButton = null;

        // try to find webseal objects on the current viewing screen
        for (int i=0; i<iChildren.length; i++) {

            // Nodes are picked by label, ignoring case, or by component id; the id code and
            // general error nodes match by label only. Each child matches at most one branch, and
            // a later match overwrites an earlier one.
            if ("WebSealUsername".equalsIgnoreCase(iChildren[i].label) ||
                iChildren[i].componentId == 3211297L) {
                // The matched node is cast, so it must be a TextInputWidget.
                iTxtUsername = (TextInputWidget)iChildren[i];
            } else if ("WebSealPassword".equalsIgnoreCase(iChildren[i].label) ||
                    iChildren[i].componentId == 3211298L) {
                iTxtPwd = (TextInputWidget)iChildren[i];
            } else if ("WebSealIdCode".equalsIgnoreCase(iChildren[i].label)) {
                iTxtIDCode = (TextInputWidget)iChildren[i];
            } else if ("WebSealLoginButton".equalsIgnoreCase(iChildren[i].label) ||
                    iChildren[i].componentId == 3211299L) {
                loginButton = iChildren[i];
            } else if ("WebSealNetworkError".equalsIgnoreCase(iChildren[i].label) ||
                    iChildren[i].componentId == 3211303L) {
                iNetworkError = iChildren[i];
            } else if ("WebSealResponseError".equalsIgnoreCase(iChildren[i].label) ||
                    iChildren[i].componentId == 3211304L) {
                iResponseError = iChildren[i];
            } else if ("WebSealGeneralResponseError".equalsIgnoreCase(iChildren[i].label) ) {
               /* in case we have a webseal error we get diffrent message */
               iGeneralRespError = iChildren[i];
            }
        }

        // check required webseal objects
        if (iTxtUsername == null) {
            // A missing username box, password box or button, or a blank username or password,
            // aborts with a console message only, and no error node is posted.
            System.out.println("WebSeal Error: Unable to find the Username text box!");
            return;
        }

        if (iTxtPwd == null) {
            System.out.println("WebSeal Error: Unable to find the Password text box!");
            return;
        }

        if (loginButton == null) {
            System.out.println("WebSeal Error: Unable to find the Login button!");
            return;
        }

        // validate user's input
        if (AlphaRenderer.isBlank(iTxtUsername.input)) {
            System.out.println("WebSeal Error: Username is empty!");
            return;
        }

        if (AlphaRenderer.isBlank(iTxtPwd.input)) {
            System.out.println("WebSeal Error: Password is empty!");
            return;
        }

        // The id code box is optional; without it the sign-in sends a null id code.
        if (iTxtIDCode == null) {
            System.out.println("WebSeal Warnning: Unable to find the Id Code text box! - "
                    + "(tag is \"WebSealIdCode\"). Fall back to \"2 fields\" login.");
        } else {
            System.out.println("WebSeal Info: 3 fields Logging in...");
        }

        // prepare parameters
        StringBuffer iNewUsernameBuff = new StringBuffer(iTxtUsername.input);
        // Usernames that are not exactly 10 characters long are left-padded with zeros to at least
        // 9 characters and then prefixed with 00001, so 12345 becomes 00001000012345, while a
        // 12-character name gets only the prefix. A 10-character name starting with 9 gets a 0000
        // prefix, so 9123456789 becomes 00009123456789; any other 10-character name is unchanged.
        if (iNewUsernameBuff.length() != 10) {
            while (iNewUsernameBuff.length() < 9) {
                iNewUsernameBuff.insert(0, '0');
            }
            iNewUsernameBuff.insert(0, "00001");
        } else if (iNewUsernameBuff.length() == 10) {
            if (iNewUsernameBuff.charAt(0) == '9') {
                iNewUsernameBuff.insert(0, "0000");
            }
        }

        String  iUser = iNewUsernameBuff.toString();
        // The password is sent upper-cased, and the stored password is compared with this same
        // form below.
        String  iPwd = iTxtPwd.input.toUpperCase();
        // The id code is null when there is no id code box and empty when the box is blank.
        String  iIDCode = (iTxtIDCode == null ? null :
                ((AlphaRenderer.isBlank(iTxtIDCode.input) ? "" :
                    iTxtIDCode.input)));

        boolean needLogin = true;

        // check for user difference
        if (webSeal.loggedIn) {
            // If the username, password and id code all match, the sign-in is skipped and the code
            // goes straight to the connection setup below. Any difference signs out first, and a
            // failed sign-out resets the client instead.
            if (webSeal.username.equals(iUser) && webSeal.password.equals(iPwd) &&
                AlphaRenderer.sameIdCode(iIDCode, webSeal.aidValue, false)) {
                // the same user is already logged in
                System.out.println("WebSeal Info: The webseal all ready logged in with the same user. "
                        + "skiping web seal login part.");
                needLogin = false;
            } else {
                // The webseal all ready logged in with different username
                System.out.println("WebSeal Warnning: The webseal all ready logged in with different username. "
                        + "The WebSeal will perform logout and then login...");
                if (doLogout()) {
                    // logged out, need to relog now
                    needLogin = true;
                } else {
                    // failed to log off, so reset the client
                    System.out.println("WebSeal Info: Reseting web seal client and trying to login");
                    webSeal.reset();
                    needLogin = true; // log in with the reset client
                }
            }
        }

        // now do login
        if (needLogin && !webSeal.loggedIn) {
            // The sign-in runs only if the client is not still marked signed in after the steps
            // above.
            try {
                System.out.println("WebSeal Info: Logging in...");
                ScreenManager.getInstance().showLoading(Localizer.getString("CONNECTING"), 30, false);

                loggingIn = true;

                webSeal.login(wsLoginPage, wsLoginUrl, wsInternalUrl, iUser, iPwd, iIDCode);
                System.out.println("WebSeal Info: Login success.");
                needLogin = false;
            } catch (MessageException res) {
                System.out.println("WebSeal Error: Unable to login!");
                res.printStackTrace();

                ScreenManager.getInstance().hideLoading();
                /* in case we have a webseal error*/
                boolean webSealError = true;
                // A MessageException whose detail contains either of the two codes posts the
                // response error node; one without them, or with a blank detail, posts the general
                // error node. Any other failure posts the network error node. Every failure hides
                // the loading screen, logs the error and returns without touching the connection.
                if (!AlphaRenderer.isBlank(res.detail)) {
                    String iCodeTmp = res.detail.toUpperCase();
                    if ((iCodeTmp.indexOf("HPDIA0200W") != -1) ||
                        (iCodeTmp.indexOf("HPDIA0202W") != -1)) {
                        System.out.println("HPDIA0200W or HPDIA0202W... found.");
                        webSealError = false;
                    } else {
                        System.out.println("HPDIA0200W or HPDIA0202W... NOT found.");
                    }
                }


                if (webSealError) {
                    if (iGeneralRespError != null) {
                        Events.getInstance().post(iGeneralRespError, (short) 1);
                    }
                } else {
                    if (iResponseError != null) {
                        Events.getInstance().post(iResponseError, (short) 1);
                    }
                }

                ScreenManager.logException("WebSealClient Err", "The exception is:", res);
                return;
            }catch (Throwable t) {
                System.out.println("WebSeal Error: Unable to login!");
                t.printStackTrace();

                ScreenManager.getInstance().hideLoading();

                if (iNetworkError != null) {
                    Events.getInstance().post(iNetworkError, (short) 1);
                }

                ScreenManager.logException("WebSeal Conn. Err", "The exception is:", t);
                return;
            } finally {
                loggingIn = false;
            }
        }

        // From here the session stores under the internal URL until one of the callbacks switches
        // it back to serverUrl.
        session.setStoreKey(wsInternalUrl);
        // The connection is marked connected, then it receives the client's cookies, and its
        // headers too when wsForwardHeaders is set.
        connectionManager.setConnected(true);

        // set cookies
        connectionManager.setCookies(webSeal.cookies);

        if (wsForwardHeaders) connectionManager.setHeaders(webSeal.headers);

        // register this object to listen state changes
        session.setLoginTask(this);
    }

    /**
     * Returns true only when webSeal.logout completes; any Throwable is printed and gives false.
     * finishProgress runs on both paths, after the three progress steps on success.
     */
    private boolean doLogout() {
        // return status
        boolean iSuccess = false;

        try {
            ScreenManager.getInstance().showLoading(Localizer.getString("DICONNECTING"), 30, false);
            System.out.println("WebSeal Info: Loggin out...");
            webSeal.logout(wsLogoutUrl);
            System.out.println("WebSeal Info: Logout success.");
            ScreenManager.getInstance().setProgress(50);
            ScreenManager.getInstance().setProgress(75);
            ScreenManager.getInstance().setProgress(100);
            return true;
        } catch (Throwable t) {
            System.out.println("WebSeal Error: Unable to logout!");
            t.printStackTrace();
        } finally {
            ScreenManager.getInstance().finishProgress();
        }

        return iSuccess;
    }

    /**
     * Needs the button found by the last doLogin. It returns true only when event 1 can be posted
     * to that button and the button is dispatched.
     */
    public final boolean   continueSigningIn() {
        // return status
        boolean iSuccess = false;

        System.out.println("WebSeal Info: Continue signing in...");
        if (loginButton == null) {
            System.out.println("WebSeal Error: iBtnLogin == null at onContinueSigningIn()");
            return false;
        }

        // click on which button
        Events events = Events.getInstance();

        if (events.canPost(loginButton, (short) 1)) {
            events.dispatch(loginButton);
            iSuccess = true;
        }

        return iSuccess;
    }

    public final void   onTaskDone(Navigator page) {
        // Acts only when the finished page belongs to the sign-in page: it signs out in the
        // background if signed in, then switches the store key back.
        if (loginPage != null && loginPage.isMainContainer(page)) {
            if (webSeal.loggedIn) startLogout();

            session.setStoreKey(serverUrl);
        }
    }

}

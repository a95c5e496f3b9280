/*
 * Coordinates a client that talks to a server in numbered request packets. It reads settings from
 * the application properties and builds the storage, connection, cache, screen and event engines,
 * then drives start-up, login and page fetching. Requests get an id from newRequestId and the
 * current appKey, go to connectionManager through sendRequestWithType, and come back through the
 * on...Response callbacks. On success those callbacks refresh appKey and the session timer; on
 * failure they route the code through handleResponseCode and showError. init must run before
 * start. Shared flags such as marker, fontsLoaded and profileRequired decide which requests login
 * sends and which page is shown.
 */
package unnamed;

import com.velteto.client.Client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * The AppController class controlling the different engines and components of
 * the application.
 */
public final class AppController
{
    private Client mainApp;

    private ScreenManager screenManager;
    private Events events;
    public ConnectionManager connectionManager;

    public Storage storage;

    private Logger logger;

    public ResourceCache resourceCache;

    private RequestBuilder requestBuilder;
    private String baseStoreKey;

    /**
     * Session key sent with every request. 0 means there is no session yet. In that state a
     * regular awaited request is only queued while login runs, and the session timer stays off.
     */
    private long appKey;
    /**
     * Last id handed out by newRequestId. All request kinds share this one counter, so ids differ
     * across kinds until the short wraps.
     */
    private short requestId;
    private String updateUrl;
    /**
     * Id of the latest page request sent by requestPageWithTitle or refreshPage. onPagesResponse
     * calls showPage directly only while this is the active request.
     */
    private short lastPageRequestId;
    /**
     * True when no stored profile was found or a login answer asked for new properties.
     * fetchAfterLogin then asks for the profile, and start and reload show a saved page only while
     * this is false.
     */
    private boolean profileRequired;
    /**
     * Set when fonts come from storage or from a fonts answer. While false, login queues a fonts
     * request, and no saved page is shown directly.
     */
    private boolean fontsLoaded;

    /**
     * Set true by start once the snapshot and memory are configured, and reset by every
     * constructor call.
     */
    private static boolean running = false;
    public static WebSealLoginTask webSeal;
    private WebSealLoginTask loginTask;

    /**
     * Start time of a request, set outside this class. onRequestChange(3) turns the span since it
     * into initPeriod and clears it.
     */
    public static long requestTime;
    /**
     * Milliseconds between requestTime and the start of sending. onPagesResponse reports it once
     * and then sets it back to 0.
     */
    private static long initPeriod;

    /**
     * Time the current page request started. A nonzero value makes onPagesResponse write
     * timingReport.
     */
    public static long pageReqTime;
    /**
     * Time of the last progress event (onRequestChange 5 or 6). A new send within 2000 ms of it
     * keeps the earlier pageReqTime.
     */
    public static long lastTime;
    public static long pageEndTime;
    public static String timingReport;
    public static int alphaColor = 0xff000000;

    public static boolean ready;
    public boolean notActive = true;

    public static short currentProtocol;
    public short protocolVersion;
    public int snapshotInterval;
    public int clientTimeout;
    public long executeDate;
    public int pagesAmount;
    public long downloadId;
    public String downloadUrl;
    public int logMaxSize;

    public static boolean roomyMemory;

    public boolean usePageSaving;
    /**
     * When true, login queues the profile, fonts and first page requests behind the login packet
     * and flushes them all at once. When false, those requests follow from onLoginResponse through
     * fetchAfterLogin.
     */
    private boolean useSingleRequestLogin = true;

    public long memorySize;
    public NameValuePair[] customHeaders;
    public boolean forceBrowser;
    public static boolean defaultProps;
    public static boolean offlineAllowed;
    public boolean timeTableOption;
    public boolean wsEnbaledDefault;
    public boolean networkUp;
    public SnapshotFrame snapshot;

    public String appName;
    public String midletName;
    public String appVersion;
    public String serverUrl;
    public String lastError;

    public long currentMajor;
    public long currentMinor;

    private Timer sessionTimer;
    /**
     * Time of the last successful response while the timer runs. 0 pauses the expiry check.
     */
    private long sessionMark;

    /**
     * While a regular request waits for login, this holds its title so the login requests show it.
     * An empty string lets login requests keep their own title.
     */
    private String loadingLabel = "";
    public short pagesRequestId;
    /**
     * Request id recorded by onRequestChange(6). onPagesResponse shows no page when this request
     * is the active one.
     */
    private short progressRequestId;
    /**
     * Last server sequence seen, also kept in storage by start and checkResponseVersion. When it
     * changes, storage is asked whether the application was updated.
     */
    private long marker;

    public static boolean isRunning()
    {
    	return running;
    }

    public AppController(Client cl)
    {
    	running = false;
        mainApp = cl;
        // A log size of 0 or less makes init clear the stored log once storage exists.
        logMaxSize = (int)AlphaRenderer.parseLong(Client.getInstance().getAppProperty("Client-LogMaxSize"), 0);
        logger = new Logger(logMaxSize, AlphaRenderer.parseBoolean(mainApp.getAppProperty("Client-ShowLogErrors"), false));
        // The protocol version, 19 by default, is copied to the static currentProtocol and to
        // Settings.version. Code that has no reference to this controller then sees the same
        // value.
        protocolVersion = (short)AlphaRenderer.parseLong(Client.getInstance().getAppProperty("QA-ClientServerProtocolVersion"), 19);
        currentProtocol = protocolVersion;
        Settings.version = currentProtocol;
        if (useSingleRequestLogin)
        {
            // the single packet login needs protocol 19 or newer
            useSingleRequestLogin = currentProtocol >= 19;
        }
        // These resets run for every new controller, since the statics outlive a single instance.
        offlineAllowed = false;
        lastError = "";
        baseStoreKey = "";
        timingReport = "";
    }

    public short connectionStatus()
    {
        // This is the id of the last request the connection manager handled, not a status code.
        return connectionManager.getLastRequestId();
    }

    public void resetSession()
    {
        // The stored marker and the field are both zeroed, so the next nonzero sequence from the
        // server counts as new. reload(true) then clears the cache and session key and starts
        // over.
        storage.clearContent();
        storage.setMarker(0L);
        marker = 0L;
        reload(true);
    }

    /**
     * A header of command 8 skips the protocol check. A nonzero sequence different from marker is
     * stored. If storage then reports an update, the user is told, the session is reset and false
     * is returned. A protocol mismatch also returns false.
     */
    public boolean checkResponseVersion(PacketHeader pc)
    {
    	boolean result=true;
        if (pc.command != 8 && pc.protocolVersion != protocolVersion)
        {
        	// The loading screen is cancelled first, so the user is not left waiting on an answer
        	// that is being thrown away.
        	screenManager.cancelLoading();
			ScreenManager.logError("Protocol Mismatch", "The client protocol "+protocolVersion+"v doesn't match to the server protocol "+pc.protocolVersion+"v.", 3);
			result = false;
        }

        // The sequence check runs only when the protocol check passed. Example: marker 5 and
        // sequence 7 make marker 7 in memory and in storage. Storage then decides whether that
        // counts as an update. A sequence equal to marker, or 0, changes nothing.
        if (result && pc.sequence != 0L && marker != pc.sequence)
        {
            marker = pc.sequence;
            storage.setMarker(marker);
            if (storage.isUpdated())
            {
                screenManager.cancelLoading();
                Dialog.showAndGetResult(Localizer.get("APPLICATION_UPDATED"), Localizer.get("APPLICATION_UPDATED_MSG"), (byte)1);
                resetSession();
                result = false;
            }
        }

        return(result);
    }

    /**
     * Initializes the controller from the application properties, opens the
     * record store and creates the different engines.
     * @throws Throwable Containing the exception by which the method failed.
     */
    public void init()
        throws Throwable
    {
    	// The built-in default is set first so that Client-URL can replace it on the next lines.
    	setDefaultUrl();

        appName = Localizer.get("APP_NAME");
        midletName = mainApp.getAppProperty("MIDlet-Name");
        appVersion = mainApp.getAppProperty("MIDlet-Version");

        // valueOr keeps the default when the property is absent.
        serverUrl = AlphaRenderer.valueOr(mainApp.getAppProperty("Client-URL"), serverUrl);
        mainApp.getAppProperty("Client-SecuredURL");

        downloadUrl = mainApp.getAppProperty("Client-DownloadURL");
        downloadId = AlphaRenderer.parseLong(mainApp.getAppProperty("Client-DownloadID"), 0);
        // This value is in minutes; 1440 is one day. openStorage turns it into milliseconds.
        snapshotInterval = (int)AlphaRenderer.parseLong(mainApp.getAppProperty("Client-ExpiredValuesMinutes"), 1440);
        pagesAmount = (int)AlphaRenderer.parseLong(mainApp.getAppProperty("Client-GetPagesAmount"), 20);

        // Headers are read once here and handed to the connection manager after it is created
        // below.
        customHeaders = parseHeaders();
        // clientTimeout is in seconds, and startSessionTimer checks it against the last response
        // time. Without the property the field keeps its current value.
        clientTimeout = (int)AlphaRenderer.parseLong(mainApp.getAppProperty("Client-SessionTimeout"), clientTimeout);

        // Page saving defaults to on for protocol 19 and newer. The property can override that
        // either way.
        usePageSaving = AlphaRenderer.parseBoolean(Client.getInstance().getAppProperty("Client-EnabelPageSaving"), currentProtocol >= 19);

        timeTableOption = AlphaRenderer.parseBoolean(Client.getInstance().getAppProperty("Client-TimeTableOption"), timeTableOption);

        ready = true;
        defaultProps = true;
        System.out.println("Client Version: " + appVersion);
        System.out.println("Protocol Version: " + currentProtocol);
        System.out.println("Enable Page-Saving: " + usePageSaving);
		System.out.println("One Packet-Login: " + useSingleRequestLogin);

        // Storage opens only after usePageSaving and snapshotInterval are known, because
        // openStorage passes both to the Storage constructor.
        storage = openStorage();
        // Until now the logger had no sink, so anything logged before this line is not stored.
        logger.sink = storage;
        // With logging disabled the stored log is cleared here, as the logger had no sink before.
        if (logMaxSize <= 0)
        {
            logger.clear();
        }

        // Order matters below. The resource cache receives the default metrics under key 0, which
        // selectApp falls back to. setStoreKey needs both the resource cache and the connection
        // manager to exist.
        connectionManager = new ConnectionManager(this);
        connectionManager.setHeaders(customHeaders);

        resourceCache = new ResourceCache(this);
        resourceCache.putMetrics(buildViewMetrics());

        requestBuilder = new RequestBuilder(protocolVersion);
        screenManager = new ScreenManager(this);
        events = new Events(this, screenManager);

        // setStoreKey looks up the session key cached for serverUrl, so a previous session's
        // appKey is reused if one is stored.
        setStoreKey(serverUrl);

        // The sign-in task is also kept in the static webSeal and in Settings. requestPage, reload
        // and the session timer look it up there.
        if (AlphaRenderer.parseBoolean(mainApp.getAppProperty("Client-WSEnabled"), wsEnbaledDefault))
        {
        	webSeal = new WebSealLoginTask(this, connectionManager);
    	Settings.webSealHandler = webSeal;
        }

        screenManager.show();
    }

    public void shutdown()
    {
    	try
    	{
    		// The stop code is logged before the logger closes below.
    		logger.logCode((byte)3, (short)2);
	        // The timer is cancelled first so its task cannot fire on closed engines. All steps
	        // share one try block, so a failure skips the steps after it and is only printed.
	        if (sessionTimer != null)
	        {
	        	sessionTimer.cancel();
	        	sessionTimer = null;
	        	sessionMark = 0L;
	        }
	        screenManager.dispose();
	        events.dispose();
	        resourceCache.close();
	        storage.close();
	        logger.close();
	        if (loginTask != null)
	        {
	        	loginTask.disconnect();
	        }
	    }
	    catch (Throwable t)
	    {
	    	t.printStackTrace();
	    }
    }

    public void start()
    {
        // The loading message appears before the storage reads, which may take time.
        screenManager.loadingScreen.showMessage(Localizer.get("LOADING"), true);
        try
        {
            // The snapshot is read before configureMemory, which sizes the cache from
            // snapshot.totalMemory. A read failure leaves snapshot null, and reload then probes
            // the device.
            snapshot = storage.loadSnapshot();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }

        configureMemory();

        running = true;
        logger.logCode((byte)3, (short)1);

        try
        {
        	// The marker is loaded before any request goes out, so checkResponseVersion compares
        	// against the stored sequence and not 0.
        	marker = storage.loadMarker();
        }
        catch (Throwable ex)
        {
        	ex.printStackTrace();
        }

        Profile profile = null;
        try
        {
            profile = storage.loadProfile();
        }
        catch (Throwable t)
        {
        	t.printStackTrace();
        }

        // Fonts are read from storage only with page saving. Otherwise fontsLoaded stays false,
        // and login asks the server for fonts.
        fontsLoaded = false;
        if (usePageSaving)
        {
        	try
            {
        		CharSpan[] charSet = storage.loadFonts();
        		if (charSet != null)
        		{
        			System.out.println("Languages been loaded.");
        			screenManager.setFonts(charSet);
        			fontsLoaded = true;
        		}
            }
            catch (Throwable t)
            {
            	t.printStackTrace();
            }
        }

        if (profile != null)
        {
            screenManager.setProfile(profile);
            profileRequired = false;
        }
        else
        {
            profileRequired = true;
        }

        // A failure reading the expiry flag, or an expired client, ends start with an alert. This
        // happens before the launch time is stored and before any page or request.
        boolean expired;
        try
        {
            expired = checkExpired();
        }
        catch (Throwable t)
        {
            ScreenManager.logException("Storage error", "Exception while trying to read the client expiration flag.", t);
            ScreenManager.showAlert(Localizer.get("STORAGE_ERROR"), Localizer.get("STORAGE_ERROR_CLIENT_EXPIRED"), (byte)3);
            return;
        }

        if (expired)
        {
            ScreenManager.showAlert(Localizer.get("CLIENT_EXPIRED"), Localizer.get("EXPIRED_CLIENT_MSG"), (byte)1);
            return;
        }

        // checkExpired compares this stored time with the clock at the next start.
        storage.setLastLaunch(System.currentTimeMillis());
        // Applies the default look (key 0) before anything is shown.
        selectApp(0L);

        Navigator start;
        // A saved page is shown directly only when the profile and fonts are also present.
        // Otherwise reload(false) takes the offline-pages or device-probe path.
        if ((start=loadStartPage()) != null && !profileRequired && fontsLoaded)
        {
        	currentMajor = start.majorId;
        	currentMinor = start.componentId;
            screenManager.showPage(start);
        }
        else
        {
            reload(false);
        }
    }

    public void onResume()
    {
        screenManager.resume();
        appName = Localizer.get("APP_NAME");
    }

    public short selectApp(long key)
    {
        // Returns 0 when cached metrics were applied. Otherwise it returns the id of the
        // app-properties request sent with a wait.
        short id = 0;

        ViewMetrics p = resourceCache.getMetrics(key);
        // With defaultProps, a miss falls back to key 0. Example: key 7 is not cached but key-0
        // metrics exist, so the defaults are applied and 0 is returned.
        if (defaultProps && p == null)
        {
        	key = 0L;
        	p = resourceCache.getMetrics(0L);
        }

        if (p != null)
        {
        	Client.chooseLocale(p.locale);
        	screenManager.applyMetrics(p);
        }
        else
        {
        	id = applyAppProps(key, true);
        }
        return(id);
    }

    private boolean checkExpired()
        throws Throwable
    {
        // No check runs when executeDate is 0. A stored expired flag is returned as it is, without
        // looking at the clock.
        boolean expired = false;
        if (executeDate != 0L && !(expired = storage.isExpired()))
        {
            long now = System.currentTimeMillis();
            // a last launch in the future means the clock was turned back
            if (storage.getLastLaunch() > System.currentTimeMillis())
            {
                expired = true;
            }
            else if (now > executeDate)
            {
                expired = true;
            }
            if (expired)
            {
                // The flag is stored so later starts stay expired even after the clock is
                // corrected.
                storage.markExpired();
            }
        }
        return expired;
    }

    public void reload(boolean isAppStart)
    {
        // With isAppStart true, the steps below clear pending events, cached pages, named
        // resources and appKey. The next login then starts a new session.
        Logger.getInstance().logEntry((byte)3, (short)4, null, 0);
        Navigator result = null;
        if (isAppStart)
        {
        	events.reset(null, false);
            resourceCache.clearAll();
            resourceCache.clearNamed();

            appKey = 0L;
            screenManager.clearPages();
            // The saved start page is reloaded into the now empty cache and kept to be shown
            // below.
            result = loadStartPage();

            if (webSeal != null)
            {
            	// Any sign-in task is told that the restart has finished.
            	webSeal.notifyFinished();
            }
        }

        if (snapshot != null)
        {
            // Bundled offline pages, when present, are read through the connection manager as
            // responses. Only when there are none is the saved page shown or login started.
            if (!loadOfflinePages())
            {
                screenManager.loadingScreen.hide(true);
                if (result != null && !profileRequired && fontsLoaded)
                {
                    currentMajor = result.majorId;
                    currentMinor = result.componentId;
                    screenManager.showPage(result);
                }
                else
                {
                    // clearLoginTask drops any sign-in task and calls ClientConfig.login.
                    clearLoginTask();
                }
            }
        }
        else
        {
            // Without a snapshot the device is probed first. setSnapshot calls reload(false) again
            // once the probe delivers its result.
            screenManager.loadingScreen.showMessage(Localizer.get("DETECTING_DEVICE"), true);
            DeviceProbe.ProbeLauncher launcher = new DeviceProbe.ProbeLauncher();
            launcher.submit(this);
        }
    }

    public void setLoginTask(WebSealLoginTask task)
    {
        // The task is set before login is triggered. login then leaves the final flush to the task
        // whenever continueSigningIn returns true.
        loginTask = task;
        NetworkSetup.reset();
        ClientConfig.login(this);
    }

    private void clearLoginTask()
    {
        loginTask = null;
        NetworkSetup.reset();
        ClientConfig.login(this);
    }

    public void login()
    {
    	long key;
        try
        {
        	// A failure to read the stored key shows an alert and sends nothing.
        	key = readClientKey();
        }
        catch (Throwable e)
        {
            ScreenManager.logException("Storage error", "Failed to read client key.", e);
            ScreenManager.showAlert(Localizer.get("STORAGE_ERROR"), Localizer.get("FAILED_TO_READ_CLIENT_KEY"), (byte)3);
            return;
        }

        // With showErrors false this request has no loading title and is only queued, not flushed.
        sendClientUpdates(false);

    	String msg = Localizer.get("LOGGING_IN");
        // The login packet carries the client key, downloadId and appVersion.
        byte[] data = requestBuilder.buildStringRequest(newRequestId(), (short)0, key, downloadId, appVersion);
        // Without single-request login the login packet is flushed now. Otherwise it waits in the
        // queue for the packets added below.
        sendRequestWithType(msg, "Login", data, ConnectionManager.TYPE_LOGIN, !useSingleRequestLogin);
        if (useSingleRequestLogin)
        {
            // Request profile within login
            data = buildProfileRequest();
            sendRequestWithType(msg, "Get profile", data, ConnectionManager.TYPE_LOGIN, false);

            if (!fontsLoaded)
            {
                data = requestBuilder.buildEmptyRequest(newRequestId(), appKey, (short)0);
                sendRequestWithType(msg, "Get fonts", data, ConnectionManager.TYPE_LOGIN, false);
            }

            // The first page is added only when no sign-in task is running. With a task, the queue
            // is flushed here only when continueSigningIn returns false.
            if (loginTask == null)
            {
            	Navigator nav = screenManager.getCurrentPage(false);
            	if (nav == null)
            	{
            		// Ids 0 and 0 are sent because no page is known yet. onLoginResponse later
            		// sets currentMajor and currentMinor from the answer.
            		data = buildPageRequest(0L, 0L, pagesAmount);
                    msg = Localizer.get("DOWNLOADING_APPLICATION_PAGES");
            		sendRequestWithType(msg, "Get pages", data, ConnectionManager.TYPE_LOGIN, false);
                    if (usePageSaving)
                    {
                    	// requestId here is the id buildPageRequest has just taken, so
                    	// pagesRequestId names this page request.
                    	pagesRequestId = requestId;
                    }
            	}
            	// The whole queue goes out in one flush, with the login packet first.
            	flushQueue();
            }
            else if (!loginTask.continueSigningIn())
            {
            	flushQueue();
            }
        }
        // The end-of-login code is logged whether or not a flush happened.
        Logger.getInstance().logEntry((byte)3, (short)11, null, 0);
    }

    /**
     * Summons a page-request powered by the connection manager.
     */
    public void requestPage(long appId, long pageId)
    {
        requestPageWithTitle(appId, pageId, null);
    }
    /**
     * The same as {@link AppController#requestPage(long, long)}
     * , with an extra title string.
     *
     * @param appId The page's application id.
     * @param pageId The page id.
     * @param title Customized title for the page request.
     */
    public void requestPageWithTitle(long appId, long pageId, String title)
    {
        if (pageId == 0L)
        {
            // avoid unnecessary server requests
            System.out.println("avoiding request page id 0");
            return;
        }

        System.out.println("requesting page: (" + appId + "," + pageId + ")");
        Logger.getInstance().logEntry((byte)3, (short)5, "page id " + pageId + " of app id " + appId, 0);
        // check if the requested page exists in the local cache

		Navigator page = targetRefreshed(appId, pageId, true);
        // When the last request is no longer pending and a page is on screen, events are reset
        // before the next page is handled.
        if (!events.isPending(connectionManager.getLastRequestId()) && screenManager.getCurrentPage(false) != null)
        {
        	events.reset(null, true);
        }
        if (page != null)
        {
	        // Back on the sign-in page the sign-in task signs out (a page asked of the server
	        // gets onStateChanged below).
	        if (webSeal != null)
	        {
	        	webSeal.onTaskDone(page);
	        }
	        // A cached page that needs a refresh is reloaded from the server only while the
	        // network is up. The cached copy is shown either way.
	        if (networkUp && page.needsRefresh())
	        {
	        	screenManager.reloadPage(page.majorId, page.componentId, false);
	        }
        	screenManager.showPage(page);
	        return;
        }
        // For an app without cached metrics, its properties are requested without waiting, unless
        // defaultProps lets the defaults serve.
        if (resourceCache.getMetrics(appId) == null)
        {
        	if (defaultProps)
        	{
                System.out.println("Patch - Prevent rquesting missing app " + appId + " proprties. Using default props instead. (1)");
        	}
        	else
        	{
        		applyAppProps(appId, false);
        	}
        }
        if (webSeal != null)
        {
        	webSeal.onStateChanged(appId, pageId);
        }
        byte[] data = buildPageRequest(appId, pageId, pagesAmount);
        // The literal "null" counts as no title. A title built from an unset string therefore
        // still shows the APPLYING text.
        if (title == null || title.length() == 0 || title.equals("null"))
        {
        	title = Localizer.get("APPLYING");
        }
        // onPagesResponse compares the active request with lastPageRequestId to tell this answer
        // from others.
        lastPageRequestId = sendRequest(title, "Get pages", data, true);
    }

    // get a client side cached page, using application and page id
    public Navigator target(long appId, long pageId, boolean touch)
    {
        // touch is passed on to the cache unchanged.
        return(resourceCache.getPage(appId, pageId, touch));
    }

    // like target(), but an expired page that is not loaded is dropped and fetched again from the cache
    public Navigator targetRefreshed(long appId, long pageId, boolean touch)
    {
    	Navigator nav;
    	// Only a page that is both expired and not loaded is dropped. The second lookup returns
    	// whatever the cache then holds, which may be null.
    	if ((nav = resourceCache.getPage(appId, pageId, touch)) != null && !nav.loaded && nav.expired)
    	{
    		resourceCache.removePage(nav.majorId, nav.componentId);
    		nav = resourceCache.getPage(appId, pageId, touch);
    	}
       	return(nav);
    }

    // delete pages and their resources from the client side cache
    public void removePages(long pageAmount, long[] appIds, long[] pageIds)
    {
    	// The first pageAmount entries of both arrays are used, so each array needs at least that
    	// many. A page is removed by app and page id, and its resources are discarded by page id
    	// alone.
    	for (int i=0; i<pageAmount; i++)
    	{
    		resourceCache.removePage(appIds[i], pageIds[i]);
    		resourceCache.discardPage(pageIds[i]);
    	}
    }

    public void clearCache()
    {
        resourceCache.clearAll();
    }

    public void flushPending()
    {
        screenManager.flush();
    }

    public short refreshPage(long appId, long pageId)
    {
    	System.out.println("***********Refreshing page: ("+appId+","+pageId+")");

        // Asks for one page only.
        byte[] data = buildPageRequest(appId, pageId, 1);

        int pt = pagesAmount;
        // pagesAmount is 1 while sendRequest runs and is restored afterwards. The id becomes
        // lastPageRequestId, so onPagesResponse shows the answer with showPage.
        pagesAmount = 1;
        lastPageRequestId = sendRequest(Localizer.get("APPLYING"), "refresh", data, true);
        pagesAmount = pt;
        return(lastPageRequestId);
    }

    public short refreshDynamicPage(long appId, long pageId, boolean bootPolling)
    {
    	// Like refreshPage, but with no loading title. The id is not stored in lastPageRequestId,
    	// so when this request is active onPagesResponse passes the page to showResponsePage.
    	System.out.println("***********Refreshing dynamic page: ("+appId+","+pageId+")");

    	byte[] data = buildPageRequest(appId, pageId, 1);

        // bootPolling first puts the screen manager into its refresh state.
        if (bootPolling)
        {
        	screenManager.beginRefresh();
        }
        int pt = pagesAmount;
        pagesAmount = 1;
        short id = sendRequest(null, "refresh", data, true);
        pagesAmount = pt;
        return(id);
    }

    private void sendClientUpdates(boolean showErrors)
    {
        // The request carries appVersion.
        byte[] data = requestBuilder.buildNamedDataRequest(newRequestId(), appKey, (short)0, appVersion, null);
        // A loading title and a flush happen only when errors are to be shown.
        String msg = (showErrors) ? Localizer.get("UPDATING") : null;
        sendRequestWithType(msg, "Client updates", data, ConnectionManager.TYPE_LOGIN, showErrors);
    }

    private short applyAppProps(long appId, boolean awaitResponse)
    {
    	// The id is taken here and returned, so the caller gets it even when sendRequest fails and
    	// returns 0.
    	short id = newRequestId();
        byte[] data = requestBuilder.buildLongRequest(id, appKey, (short)0, appId);
        String msg = Localizer.get("APPLYING");
        sendRequest(msg, "Get app props", data, awaitResponse);
        return(id);
    }

    /**
     * The client key is saved only after setAppKey. A save failure shows an alert and skips the
     * follow-up requests. profileRequired is or-ed, so a profile still missing stays required.
     */
    public void onLoginResponse(PacketHeader c, long clientKey, long appId, long pageId, boolean updateProps, ResponseHeader rs)
    {
        if (rs.isOk())
        {
            // Every successful answer updates the session key and restarts the session timer
            // before the client key is saved.
            setAppKey(c.appKey);
            Throwable e;
            if ( (e = saveClientKey(clientKey)) == null)
            {
                currentMajor = appId;
                currentMinor = pageId;

                // OR keeps an earlier need. Example: false with updateProps true gives true; true
                // stays true even when updateProps is false.
                profileRequired |= updateProps;
                Logger.getInstance().logEntry((byte)3, (short)10, null, 0);
                // Without single-request login the profile, fonts and first page are requested
                // now.
                if (!useSingleRequestLogin)
                {
                    fetchAfterLogin();
                }
            }
            else
            {
                ScreenManager.logException("Storage error", "Failed to save client key.", e);
                ScreenManager.showAlert(Localizer.get("STORAGE_ERROR"), Localizer.get("FAILED_TO_SAVE_CLIENT_KEY"), (byte)3);
            }
        }
        else
        {
            // With blocking true, an error opens a dialog instead of resuming the request.
            boolean blocking = true;
            if (!handleResponseCode(c.requestId, rs, blocking))
            {
                handleResponseError(c.requestId, "Login", rs, blocking);
            }
        }
    }

    public void onProfileResponse(PacketHeader c, Profile p, ResponseHeader rs)
    {
        if (rs.isOk())
        {
            setAppKey(c.appKey);
            screenManager.setProfile(p);
            // The profile is stored so the next start finds it and skips asking for it.
            storage.saveProfile(p);
            profileRequired = false;
        }
        else
        {
            boolean blocking = true;
            if (!handleResponseCode(c.requestId, rs, blocking))
            {
                handleResponseError(c.requestId, "Get Profile", rs, blocking);
            }
        }
    }

    public void onFontsResponse(PacketHeader h, CharSpan[] spans, byte[] rawFontsData, ResponseHeader rs)
    {
        if (rs.isOk())
        {
            setAppKey(h.appKey);
            // An empty span array leaves fontsLoaded false, so the next login asks for fonts
            // again.
            if (spans.length>0)
            {
                // Font setup runs at the highest thread priority, and the old priority is restored
                // afterwards.
                final int prt = Thread.currentThread().getPriority();
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    	        screenManager.setFonts(spans);
    	        Thread.currentThread().setPriority(prt);

                // start saving to storage in a separate thread
                asyncSave(rawFontsData);
                fontsLoaded = true;
            }
        }
        else
        {
            boolean blocking = true;
            if (!handleResponseCode(h.requestId, rs, blocking))
            {
                handleResponseError(h.requestId, "Get Fonts", rs, blocking);
            }
        }
    }

    public void onLogResponse(PacketHeader c, ResponseHeader rs)
    {
        // The log request has its answer: its "Sending log..." progress ends (as in onUpdateResponse).
        screenManager.hideLoading();
        if (rs.isOk())
        {
            setAppKey(c.appKey);
            // The log is cleared only after the server has accepted it.
            logger.clear();
        }
        else
        {
            boolean blocking = true;
            if (!handleResponseCode(c.requestId, rs, blocking))
            {
                handleResponseError(c.requestId, "Send Log", rs, blocking);
            }
        }
    }

    public void onUpdateResponse(PacketHeader c, boolean updateExists, String version, String url, boolean isMandatory, ResponseHeader rs)
    {
        screenManager.hideLoading();
        if (rs.isOk())
        {
            setAppKey(c.appKey);
            if (updateExists)
            {
            	// updateUrl is kept for installUpdate, which opens it.
            	updateUrl = url;
                boolean prompt = isMandatory;
                // If reading the skipped list fails, prompt stays false, and no prompt appears for
                // an optional update.
                if (!isMandatory)
                {
                    try
                    {
                        prompt = !storage.isVersionSkipped(version);
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
                if (prompt)
                {
                    // promptUpdate blocks on a choice dialog, and it is synchronized so two
                    // answers cannot prompt at once.
                    promptUpdate(isMandatory, version);
                }
            }
        }
        else
        {
            boolean blocking = true;
            if (!handleResponseCode(c.requestId, rs, blocking))
            {
                handleResponseError(c.requestId, "Client update", rs, blocking);
            }
        }
    }

    public void onPagesResponse(PacketHeader c, long appId, long pageId, StatusMessage st, Navigator[] pages, Slot[] resources, Vector history, ResponseHeader rs)
    {
    	// Timing is reported before the result code is checked. Example: initPeriod 2345 ms gives
    	// "2.3", and a network time of 10070 ms gives "10.0".
    	if (pageReqTime != 0L)
    	{
    		long cts = System.currentTimeMillis();
    		long length = cts - pageReqTime;

    		timingReport = "Page ("+appId+","+pageId+"):\r\n";
    		if (initPeriod != 0L)
    		{
	    		timingReport += "  request init time: "+(initPeriod / 1000L) + "." + ((initPeriod % 1000L) / 100L)+"\r\n";
	    		initPeriod = 0L;
    		}
    		else
    		{
    			timingReport += "  request init time: N/A\r\n";
    		}
    		timingReport += "  network time:"+(length / 1000L) + "." + ((length % 1000L) / 100L)+"\r\n";
    		// pageEndTime marks when this answer arrived.
    		pageEndTime = cts;
    	}

        if (rs.isOk())
        {
            setAppKey(c.appKey);

            Logger.getInstance().logMessage((byte)3, (short)8, "pages count " + pages.length + " resources count " + resources.length);
            System.out.println("incoming pages count: " + pages.length);
            System.out.println("incoming resources count: " + resources.length);

            try
            {
                // A history vector means a whole session is restored. Only the current page is
                // cached together with the resources, then the session goes to storage and the
                // loading screen is hidden.
                if (history != null)
                {
                    screenManager.loadingScreen.showMessage(Localizer.get("INIT_APP"), true);
                    currentMajor = appId;
                    currentMinor = pageId;

                    // for the current page the resources are cached as well
                    for (int i=0; i<pages.length; i++)
                    {
                        if (pages[i].majorId == currentMajor &&
                        	pages[i].componentId == currentMinor)
                        {
                        	resourceCache.putPage(pages[i], resources);
                        	break;
                        }
                    }
                    storage.saveCurrentPage(currentMajor, currentMinor);
                    restoreState(pages, history, resources);
                    screenManager.loadingScreen.hide(true);
                }
                else
                {
                    // Without history, every page and resource goes into the cache.
                    resourceCache.putPages(pages);
                    resourceCache.putResources(resources);
                }
            }
            catch (OutOfMemoryError e)
            {
                // Running out of memory is only logged, and the page lookup below still runs.
                Logger.getInstance().logEntry((byte)1, (short)1000, null, 1);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }

            Navigator nav = resourceCache.getPage(appId, pageId, true);
            if (nav != null)
            {
            	// The page is marked as received even when it is not shown.
            	nav.received = true;

                short active;
                // No page is shown when there is no active request, or when the active one is the
                // request stored in progressRequestId by onRequestChange. An active request other
                // than lastPageRequestId gets the page through showResponsePage.
                if ((active = connectionManager.getActiveRequestId()) == 0 || active == progressRequestId)
                {
                	return;
                }
                if (active != lastPageRequestId)
                {
                	screenManager.showResponsePage(active, nav, st);
                	return;
                }
                screenManager.showPage(nav);
            }
            else
            {
                ScreenManager.logError("Server Error", "The requested page " + appId + "." + pageId + "was not returned from the server!", 3);
                System.out.println("The requested page was not returned!");
            }
        }
        else if (rs.code == 1004 ||
        		rs.code == 1007)
        {
            // Code 1004 or 1007: if the cache is not full, it is emptied, the saved start page is
            // reloaded into it, and the page is asked for again. A full cache shows an
            // out-of-memory dialog instead.
            if (!resourceCache.isFull())
            {
                System.out.println("Clearing the cache to give space to the required page");
                resourceCache.clearAll();
                loadStartPage();
                requestPage(appId, pageId);
            }
            else
            {
                Dialog.show(Localizer.get("OUT_OF_MEMORY"), Localizer.get("LOW_MEMORY_TO_DISPLAY_REQUIRED_PAGE"), (byte)3);
            }
        }
        else
        {
            boolean blocking = true;
            // Any other error blocks, so it opens a dialog.
            if (!handleResponseCode(c.requestId, rs, blocking))
            {
                handleResponseError(c.requestId, "Get Pages", rs, blocking);
            }
        }
    }

    public void onActionsResponse(PacketHeader c, long pageId, PacketRecord[] records, DataChunk[] rows, Slot[] resources, boolean oneWay, ResponseHeader rs)
    {
        // The active id is read before any endRequest call. endRequest(activeId) runs for every
        // response but 1004, which keeps the request pending for its retry; the result decides
        // whether errors block.
        short activeId = connectionManager.getActiveRequestId();
        // Code 1004 counts as blocking without calling endRequest. For other codes, endRequest's
        // result decides.
        boolean errorsBlock = rs.code == 1004 || events.endRequest(activeId, rs.isOk());
		if (rs.isOk())
        {
            setAppKey(c.appKey);
            // the action is answered: its loading title and input lock end (a page it opens
            // brings its own)
            screenManager.hideLoading();
            // Resources are cached before the actions run, since the actions may refer to them.
            resourceCache.putResources(resources);
            events.applyActions(activeId, records, rows);
        }
        else if (rs.code == 1004)
        {
        	// A retry happens only when more than one page is cached. The other pages are dropped,
        	// or all pages if none is shown, the scroll position is reset, and the request is sent
        	// again.
        	if (resourceCache.getAllPages().length > 1)
        	{
        		// keep only the current page and retry
        		Navigator cur = screenManager.getCurrentPage(false);
        		if (cur != null)
        		{
        			Navigator[] pages = new Navigator[] {cur};
        			resourceCache.retainPages(pages);
        		}
        		else
        		{
        			resourceCache.clearAll();
        		}
                // The retried answer lays out from the top.
                screenManager.scrollPosY = 0;
        		events.retry(activeId);
        	}
        	else
        	{
        		// the request ends here: its input lock too, or the dialog takes no key
        		screenManager.hideLoading();
        		if (events.endRequest(activeId))
        		{
        			Dialog.show(Localizer.get("OUT_OF_MEMORY"), Localizer.get("LOW_MEOMRY_TO_DISPLAY_COMPONENT_CONTENT"), (byte)3);
        		}
        	}
        }
        else
        {
            // A one-way request fails silently. Only requests that wait for an answer show the
            // error.
            if (!oneWay)
            {
                boolean blocking = errorsBlock;
                if (!handleResponseCode(c.requestId, rs, blocking))
                {
                    handleResponseError(c.requestId, "Do Actions", rs, blocking);
                }
            }
            // The request ends here after its error is handled.
            events.endRequest(activeId);
        }
    }

    public void onMetricsResponse(PacketHeader c, ViewMetrics p, ResponseHeader rs)
    {
        if (rs.isOk())
        {
            setAppKey(c.appKey);
            resourceCache.putMetrics(p);
            // Screens waiting for this request's metrics are redrawn now that the metrics are
            // cached.
            screenManager.refreshForRequest(c.requestId);
        }
        else
        {
            boolean blocking = true;
            if (!handleResponseCode(c.requestId, rs, blocking))
            {
                handleResponseError(c.requestId, "Get Fonts", rs, blocking);
            }
        }
    }

    public void onScreenChanged(int st)
    {
        screenManager.changeScreen(st);
    }

    public boolean onConnectionError(byte what, Throwable e)
    {
        // Codes 1 to 4 pick the text: 1 is refused, 2 is open failure, 3 is send failure, 4 is
        // read failure. Other codes keep the general failure text. The method returns false on
        // every path.
        String title = Localizer.get("CONNECTION_ERROR");
        String msg = Localizer.get("GENERAL_FAILURE");
        int iconType = 3;
        switch (what)
        {
            case 1:
            {
                iconType = 4;
                title = Localizer.get("CONNECTION_REFUSED");
                msg = Localizer.get("INTERNET_DISABLED");
                // With networkUp false, onRequestChange(1) ignores new requests until case 2 sets
                // it back. requestPage also stops refreshing cached pages.
                networkUp = false;
                break;
            }
            case 2:
            {
                msg = Localizer.get("OPEN_CONNECTION_FAILED");
                break;
            }
            case 3:
            {
                msg = Localizer.get("SENDING_DATA_FALIED");
                break;
            }
            case 4:
            {
            	msg = null;
                // A connection exception's own text wins. A null text, or any other exception
                // apart from running out of memory, falls back to READING_DATA_FALIED.
                if (e instanceof ConnectionException)
                {
                    msg = ((ConnectionException)e).getErrorText();
                }
                else if (e instanceof OutOfMemoryError)
                {
                	title = Localizer.get("OUT_OF_MEMORY");
                	msg = Localizer.get("LOW_MEMORY_TO_DISPLAY_REQUIRED_PAGE");
                }
                if (msg == null)
                {
                	msg = Localizer.get("READING_DATA_FALIED");
                }
                break;
            }
            default:
                break;
        }

        // Screen cleanup and exception logging happen only when an exception is given.
        if (e != null)
        {
            screenManager.cancelLoading();
            screenManager.hideMenu();
            screenManager.resetKeys();
            e.printStackTrace();
            ScreenManager.logException("Connection Error", "The exception is:", e);
        }
    	reportError(0, title, msg, (byte)iconType);
        // The error code itself is logged as the entry's number.
        Logger.getInstance().logEntry((byte)2, (short)9, msg, what);
        return(false);
    }

    private void reportError(int requestId, String title, String message, byte iconType)
    {
    	// Ending the active request tells whether the error should block.
    	short activeId = connectionManager.getActiveRequestId();
        showError(events.endRequest(activeId), requestId, title, message, iconType);
	}

    /**
     * Without blocking the request is resumed at once. With blocking a dialog opens. Its listener
     * reloads on action 15 or 16, exits on 6 and resumes the request otherwise.
     */
    private void showError(boolean blocking, int requestId, String title, String message, byte iconType)
    {
    	screenManager.cancelLoading();
        screenManager.hideMenu();
        screenManager.resetKeys();
        // The session mark is cleared so that an error dialog cannot be followed by a
        // session-expired dialog.
        resetTimer();

    	// The active id is captured now because the dialog listener runs later, when another
    	// request may be active.
    	final short activeId = connectionManager.getActiveRequestId();
        if (blocking)
        {
        	// With no page on screen the dialog offers actions 15 and 6, reload or exit. With a
        	// page it offers 1 and 16, resume or reload.
        	final boolean last = (screenManager.getCurrentPage(false) == null);
            Dialog.create(title, message, iconType,
            							last ? (byte)15 : (byte)1,
            							last ? (byte)6 : (byte)16,
        	    new DialogListener()
                {
                	public boolean onEvent(Dialog dlg, byte action)
                	{
                		if (action != 15 && action != 16)
                		{
                			if (action == 6)
                			{
                				Client.Exit();
                			}
                			else
                			{
                				screenManager.resumeRequest(activeId);
                			}
                		}
                		else
                		{
                			reload(true);
                		}
                		// Returning true in every branch reports the event as handled.
                		return(true);
                	}
        	    });
            return;
        }
		// Without blocking, the request is resumed at once with no dialog.
		screenManager.resumeRequest(activeId);
    }

    public void onFatalError(PacketHeader c, ResponseHeader rs)
    {
    	// The server's message is shown as it is, under the fatal-error title.
    	reportError(c.requestId,
    			    Localizer.get("REQUEST_FATAL_ERROR"),
    			    rs.message, (byte)3);
    }

    public void onResponseError(Throwable e)
    {
        // The dialog comes first; the exception is logged only when one is given.
        reportError(0, Localizer.get("RESPONSE_ERROR"), Localizer.get("UNABLE_TO_HANDLE_RESPONSE"), (byte)3);
        if (e != null)
        {
            ScreenManager.logException("Response Error", "The exception is:", e);
        }
    }

    public void onCommandRemove()
    {
        // Only the loading screen and the menu are removed. No request is ended here.
        screenManager.cancelLoading();
        screenManager.hideMenu();
    }

    public void onRequestChange(byte what)
    {
    	switch (what)
        {
            // Code 1: while the network is marked down, the change is ignored.
            case 1:
            {
            	if (!networkUp)
	            {
	                return;
	            }
            	break;
            }
        	case 2:
            {
            	// Code 2: if the network was down, it is marked up and nothing else happens.
            	if (!networkUp)
            	{
            		networkUp = true;
	                return;
            	}
            	break;
            }
        	case 3:
            {
                // Code 3: initPeriod is taken once for each requestTime, then pageReqTime is
                // reset. Example: lastTime 1000 with now 2500 keeps the old pageReqTime; with now
                // 3500 pageReqTime becomes 3500.
                long now = System.currentTimeMillis();
                if (requestTime != 0L && initPeriod == 0L)
                {
                    initPeriod = now - requestTime;
                    requestTime = 0L;
                }
            	if (pageReqTime != 0L && lastTime + 2000L >= now)
	            {
	            	break;
	            }
            	pageReqTime = now;
            	return;
            }
        	case 5:
            {
            	lastTime = System.currentTimeMillis();
            	return;
            }
        	case 6:
            {
            	// Code 6 stores the active request as the progress request and shows its progress.
            	lastTime = System.currentTimeMillis();
            	// onPagesResponse shows no page for the request stored in progressRequestId.
            	progressRequestId = connectionManager.getActiveRequestId();
            	screenManager.showRequestProgress(0, progressRequestId);
            	break;
            }
        	default:
        		break;
        }
    }

    private NameValuePair[] parseHeaders()
    {
        // Headers are read from numbered properties.
        Vector headerBuffer = new Vector();
        String header = "";
        int index = 1;
        // headers are read from Client-HttpHeader_1, _2, ... until one is missing
        while (header != null)
        {
            int i;
            if (!AlphaRenderer.isEmpty(header = mainApp.getAppProperty("Client-HttpHeader_" + index))
                && (i = header.indexOf(':')) != -1 && i + 1 < header.length())
            {
                String key = header.substring(0, i);
                String value = header.substring(i + 1).trim();
                headerBuffer.addElement(new NameValuePair(key, value));
            }
            index++;
        }

        // An empty array comes back when no header is set.
        NameValuePair nph[] = new NameValuePair[headerBuffer.size()];
        headerBuffer.copyInto(nph);
        return nph;
    }

    private void resetTimer()
    {
        // A zero mark pauses the expiry check without cancelling the timer.
        sessionMark = 0L;
    }

    private void showSessionExpired()
    {
        // The connection manager is cancelled before the dialog. Any answer to the dialog restarts
        // the application with reload(true).
        connectionManager.setCancelled(true);
        DialogListener el = new DialogListener()
        {
            public boolean onEvent(Dialog sender, byte command)
            {
                reload(true);
                return(true);
            }
        };
        Dialog.showWithCallback(Localizer.get("INVALID_SESSION"), Localizer.get("SESSION_EXPIRED_MSG"), (byte)4, el);
    }

    private short sendRequest(String title, String resource, byte data[], boolean awaitResponse)
    {
        // Regular requests go through the no-session check in sendRequestWithType.
        return(sendRequestWithType(title, resource, data, ConnectionManager.TYPE_REGULAR, awaitResponse));
    }

    private short sendRequestWithType(String title, String resource, byte[] data, short type, boolean awaitResponseHere)
    {
    	// Returns 0 when data is null or empty, when enqueueing fails, or when an awaited flush
    	// returns 0.
    	short id = 0;
    	if (data != null && data.length > 0)
    	{
	        int queued = 0;
	        if (type == ConnectionManager.TYPE_REGULAR)
	        {
	            // Example: with appKey 0, a page request is queued without flushing. Login then
	            // sends its packets with this title, and the queued id is returned.
	            if (awaitResponseHere && appKey == 0L)
	            {
	                // without a session key the request is only queued; its title
	                // is lent to the login requests sent meanwhile
	                short queuedId = sendRequestWithType(title, resource, data, type, false);
	                loadingLabel = title;
	                clearLoginTask();
	                loadingLabel = "";

	                return(queuedId);
	            }
	        }
	        else if (type == ConnectionManager.TYPE_LOGIN)
	        {
	            // For login packets a non-empty borrowed label replaces the title, and a null
	            // label removes it. An empty label keeps the login's own title.
	            if (loadingLabel == null || loadingLabel.length() > 0)
	            {
	                title = loadingLabel;
	            }
	        }

	        if (title != null)
	        {
	            screenManager.showLoading(title, 30, true);
	        }
	        // A queued request that is not awaited returns the connection manager's last id, so it
	        // is flushed later with the rest of the queue.
	        if (connectionManager.enqueue(data, false, type))
	        {
	            queued = 1;
	            if (awaitResponseHere)
	            {
	                // lastError is cleared before each awaited flush. handleResponseCode fills it
	                // again on an error code.
	                lastError = "";
	                id = flushQueue();
	            }
	            else
	            {
	                id = connectionManager.getLastRequestId();
	            }
	        }
	        // A failed send hides the loading title it showed, and logs the resource name when one
	        // is given.
	        if (queued == 0 || (awaitResponseHere && id == 0))
	        {
	            if (title != null)
	            {
	                screenManager.hideLoading();
	            }
	            if (resource != null)
	            {
	                ScreenManager.logException("Error", resource + " request execute error.", null);
	            }
	        }
    	}
        return(id);
    }

    private short flushQueue()
    {
       return(connectionManager.flush());
    }

    private byte[] buildPageRequest(long appId, long pageId, int pagesAmount)
    {
        // The ids and versions of the page on screen are sent along; with no page shown they stay
        // 0. The pagesAmount parameter hides the field of the same name.
        long currentAppId = 0L;
        long currentPageId = 0L;
        long dataVersion = 0L;
        long layoutVersion = 0L;
        Navigator nav = screenManager.getCurrentPage(false);
        if (nav != null)
        {
        	currentAppId = nav.majorId;
        	currentPageId = nav.componentId;
        	dataVersion = nav.dataVersion;
        	layoutVersion = nav.layoutVersion;
        }

        return(requestBuilder.buildBulkRequest(newRequestId(), appKey,
        										(short)0,
        										appId, pageId,
        										currentAppId, currentPageId, dataVersion, layoutVersion,
        										(short)pagesAmount,
        										resourceCache.getSize(),
        										resourceCache.getPageKeys(true),
        										resourceCache.getResourceKeys(true) ));
    }

    private short newRequestId()
    {
        // Short wrap example: 32767 is followed by -32768, so negative ids occur. When the count
        // reaches 0 it moves on to 1.
        requestId++;

        // 0 is never used as a request id
        if(requestId == 0)
            requestId++;

        return(requestId);
    }

    private void configureMemory()
    {
    	// The cache gets 30% of the memory, but leaves at least 600 KB
    	// to the rest of the application and never goes below 100 KB.

    	System.gc();
        memorySize = 0L;
        // A saved snapshot's memory figure is preferred. A zero or missing figure falls back to
        // measuring the device.
        if (snapshot != null)
        {
        	memorySize = snapshot.totalMemory;
        }

	    if (memorySize == 0L)
	    {
	    	memorySize = AlphaRenderer.getTotalMemory();
	    }

        // Above 4194304 bytes (4 MB) image caching is kept.
        if (memorySize > 4194304L)
        {
        	ImageRenderer.keepCache = true;
        }

        // Examples: with 2097152 bytes the cache gets 629145, since the rest stays above 614400.
        // With 819200 bytes, 30% leaves too little, so the cache gets 819200 - 614400 = 204800.
        // With 614400 bytes that gives 0, which is raised to 102400.
        long cacheSize = (long)(memorySize * 0.3);
        if (memorySize - cacheSize < 614400L && (cacheSize = memorySize - 614400L) < 102400L)
        {
        	cacheSize = 102400L;
        }

        System.out.println("Cache memory capacity: " +(cacheSize / 1024L)+ "Kb");

        resourceCache.capacity = cacheSize;

        // This assumes 4 bytes per pixel. A 240 x 320 canvas gives 307200, so roomyMemory needs
        // more than 3072000 bytes.
        int screenBytes = screenManager.canvas.getWidth() * screenManager.canvas.getHeight() * 4;

        roomyMemory = memorySize > screenBytes * 10;
    }

    private void handleResponseError(int requestId, String title, ResponseHeader resp, boolean blocking)
    {
        // The response kind and the server code are logged before the error is shown.
        Logger.getInstance().logEntry((byte)2, (short)6, "ResponseType: " + title, resp.code);
        showError(blocking, requestId, Localizer.get("RESPONSE_ERROR"), resp.message, (byte)3);
    }

    public void setStoreKey(String key)
    {
        // A null key is ignored and keeps the current key and URL.
        if (key != null)
        {
            baseStoreKey = key;
        	// The session key cached for this URL becomes appKey, and the same URL becomes the
        	// connection manager's target.
        	appKey = resourceCache.getKey(baseStoreKey);
            System.out.println(""+appKey);
            connectionManager.serverUrl = key;
        }
    }

    private void setAppKey(long key)
    {
    	// Every successful response restarts the session timer. The new key is cached under
    	// baseStoreKey only when it differs from the current one.
    	startSessionTimer();
        if (appKey != key)
        {
            appKey = key;
            resourceCache.setKey(baseStoreKey, key);
        }
    }

    /**
     * A storage error is thrown on, so login shows it instead of logging in with key 0.
     */
    public long readClientKey() throws Exception
    {
        try
        {
            // The key is stored per baseStoreKey, that is per server URL.
            return storage.loadClientKey(baseStoreKey);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    private Throwable saveClientKey(long clientKey)
    {
        // Returns null on success, or the error that storage gave back.
        return(storage.saveClientKey(baseStoreKey, clientKey));
    }

    private boolean handleResponseCode(short requestId, ResponseHeader rs, boolean blocking)
    {
        boolean handled = false;
        Logger.getInstance().logEntry((byte)2, (short)7, null, rs.code);
        // lastError takes the message for every code, handled or not.
        lastError = rs.message;
        switch (rs.code)
        {
            // 1001 goes to showError, 1002 reloads the application after its dialog, and 1003
            // exits after its dialog. Any other code returns false, so the caller shows the
            // generic response error.
            case 1001:
            {
                showError(blocking, requestId, Localizer.get("REQUEST_INVOCATION_ERROR"), rs.message, (byte)3);
                handled = true;
                break;
            }
            case 1002:
            {
                DialogListener reloadListener = new DialogListener()
                {
                    public boolean onEvent(Dialog sender, byte ev)
                    {
                        reload(true);
                        return(true);
                    }
                };
                // The request has ended: its progress goes before the dialog, as in showError.
                screenManager.cancelLoading();
                Dialog.showWithCallback(Localizer.get("INVALID_SESSION"), rs.message, (byte)4, reloadListener);
                handled = true;
                break;
            }
            case 1003:
            {
                DialogListener exitRun = new DialogListener()
	            {
	        		public boolean onEvent(Dialog sender, byte action)
	        		{
	        			Client.Exit();
	        			return(true);
	        		}
	            };
	            screenManager.cancelLoading();
	            Dialog.showWithCallback(Localizer.get("INVALID_LOGIN_KEY"), rs.message, (byte)3, exitRun);
                handled = true;
                break;
            }
            default:
                break;
        }

        return(handled);
    }

    private boolean loadOfflinePages()
    {
        // The offline answers are bundled in the application as a resource.
        InputStream fis = getClass().getResourceAsStream("/offline_pages.res");
        int size = 0;

        if (fis != null)
        {
            try
            {
                // The size comes from available(); a missing resource or a read error leaves it at
                // 0.
                size = fis.available();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (size > 0)
        {
            try
            {
            	// The tapped stream's length is read from available() again at this point.
            	connectionManager.readResponses(new TappedInputStream(fis, fis.available()));
            }
            catch (IOException e)
            {
            	ScreenManager.logError("Error", "Unable to read offline pages!" +
        			"Ex msg: " + e.getMessage(), 3);
				e.printStackTrace();
            }
        }

        if (fis != null)
        {
            try
            {
                fis.close();
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            }
        }

        // A non-empty resource returns true even when reading it failed. reload then does not fall
        // through to the saved page.
        if (size > 0)
        {
        	return(true);
        }
        return(false);
    }

    private byte[] buildProfileRequest()
    {
        // The keys and values arrays are parallel: values[i] holds the bytes written for keys[i].
        short[] keys = new short[] {1, 2, 4, 5, 9};
        byte[][] values = new byte[keys.length][];

        ByteArrayOutputStream valuesBuffer = new ByteArrayOutputStream();
        DataWriter valuesWriter = new DataWriter(valuesBuffer);
        for (int i = 0; i < keys.length; i++)
        {
            try
            {
                switch (keys[i])
                {
                    case 1:
                    {
                        valuesWriter.writeShortString(Client.getDeviceName());
                        break;
                    }
                    case 2:
                    {
                        // Sizes are sent as two shorts, x then y. Example: a 240 x 320 screen
                        // writes 240 and then 320.
                        valuesWriter.writeShort(snapshot.device.screenSize.x);
                        valuesWriter.writeShort(snapshot.device.screenSize.y);
                        break;
                    }
                    case 4:
                    {
                        valuesWriter.writeShort(snapshot.device.canvasSize.x);
                        valuesWriter.writeShort(snapshot.device.canvasSize.y);
                        break;
                    }
                    case 5:
                    {
                        valuesWriter.writeFlag(snapshot.device.hasTouch);
                        // The pointer flag is sent only for protocol 11 and newer.
                        if (currentProtocol >= 11)
                        {
                        	valuesWriter.writeFlag(snapshot.device.hasPointer);
                        }
                        valuesWriter.writeInt(snapshot.device.leftSoftKey);
                        valuesWriter.writeInt(snapshot.device.rightSoftKey);
                        valuesWriter.writeInt(snapshot.device.middleSoftKey);
                        valuesWriter.writeInt(snapshot.device.backKey);
                        valuesWriter.writeInt(snapshot.device.numColors);
                        valuesWriter.writeInt(snapshot.device.numAlphaLevels);
                        valuesWriter.writeLong(snapshot.totalMemory);
                        valuesWriter.writeLong(snapshot.storageSize);
                        valuesWriter.writeInt(snapshot.recordSize);
                        break;
                    }
                    case 6:
                    {
                        NameValuePair[] sysProps = SystemInfo.getSystemProperties();

                        valuesWriter.writeShort(sysProps.length);
                        for (int j = 0; j < sysProps.length; j++)
                        {
                            valuesWriter.writeShortString(sysProps[j].name);
                            valuesWriter.writeShortString(sysProps[j].value);
                        }
                        break;
                    }
                    case 7:
                    {
                        NameValuePair[] sysProps = SystemInfo.getMediaProperties();

                        valuesWriter.writeShort(sysProps.length);
                        for (int j = 0; j < sysProps.length; j++)
                        {
                            valuesWriter.writeShortString(sysProps[j].name);
                            valuesWriter.writeShortString(sysProps[j].value);
                        }
                        break;
                    }
                    case 8:
                    {
                        NameValuePair[] sysProps = SystemInfo.getSupportedMedia();

                        valuesWriter.writeShort(sysProps.length);
                        for (int j = 0; j < sysProps.length; j++)
                        {
                            valuesWriter.writeShortString(sysProps[j].name);
                            valuesWriter.writeShortString(sysProps[j].value);
                        }
                        break;
                    }
                    case 9:
                    {
                        ImageFormat[] fmt = DeviceProbe.detectFormats();

                        valuesWriter.writeShort(fmt.length);
                        for (int j = 0; j < fmt.length; j++)
                        {
                            valuesWriter.writeShortString(fmt[j].extension);
                            valuesWriter.writeFlag(fmt[j].supported);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Each value is copied out of the shared buffer before the buffer is reset.
                values[i] = valuesBuffer.toByteArray();
            }
            catch (Throwable e)
            {
            }

            // a value that failed is sent empty
            if (values[i] == null)
            {
                values[i] = new byte[0];
            }

            // The reset runs after every key, so partial bytes from a failed key do not leak into
            // the next value.
            valuesBuffer.reset();
        }

        try
        {
        	valuesWriter.close();
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }
        try
        {
        	valuesBuffer.close();
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }

        // The request carries the key count followed by both arrays.
        return(requestBuilder.buildArrayRequest(newRequestId(), appKey, (short)0, (short)keys.length, keys, values));
    }

    public void rebuildStorage()
    {
        try
        {
            // If the rebuild fails, the fields below keep their values and an alert is shown.
            storage.rebuild();
            resourceCache.clearAll();
            // With the snapshot null, the next reload probes the device. With fontsLoaded false,
            // the next login asks for fonts, and marker 0 treats the next sequence as new.
            snapshot = null;
            fontsLoaded = false;
            marker = 0L;
        }
        catch (Throwable e)
        {
            ScreenManager.logException("Storage error", "Unable to rebuild the RMS.", e);
            ScreenManager.showAlert(Localizer.get("STORAGE_ERROR"), Localizer.get("UNABLE_REBUILD_RMS"), (byte)3);
        }
    }

    public short sendActions(long pageId, long appId, Vector valObj, boolean quiet, boolean externOneWay, String callerLabel, boolean awaitResponse)
    {
    	// The cache size in use is sent with the actions, together with all cached pages and the
    	// resources that changed.
    	int mem = resourceCache.getSize();

        byte[] data = requestBuilder.buildSyncRequest(newRequestId(), appKey,
				(short)0, mem, pageId, appId,
				valObj, resourceCache.getAllPages(), resourceCache.getChangedResources());
        // Input is locked only for a visible request that is not one-way. onActionsResponse
        // releases it with hideLoading.
        if (!quiet && !externOneWay)
        {
            screenManager.lockInput();
        }

        // Examples: a quiet request has no title. A visible two-way request has no title but locks
        // input. A visible one-way request shows callerLabel, or APPLYING when the label is empty,
        // null or "null". Only one-way requests pass a resource name, so only they log a failed
        // send.
        short id = (quiet) ? sendRequest(null, (externOneWay) ? "Send actions" : null, data, awaitResponse) :
				sendRequest(!externOneWay ? null :
				(callerLabel != null && callerLabel.length() > 0 && !callerLabel.equals("null")) ?
				callerLabel : Localizer.get("APPLYING"),
				(externOneWay) ? "Send actions" : null, data, awaitResponse);

        return id;
    }

    /**
     * The connection manager is cancelled in every case. Pending events are reset only when
     * resetEvents is true.
     */
    public void updateConnectionState(boolean resetEvents)
    {
        // With an empty queue the loading screen and menu go away. Otherwise progress for the
        // active request stays on screen.
        if (connectionManager.isQueueEmpty())
        {
            screenManager.cancelLoading();
            screenManager.hideMenu();
        }
        else
        {
            screenManager.showRequestProgress(0, connectionManager.getActiveRequestId());
        }
        if (resetEvents && events.hasPending())
        {
        	events.reset(null, false);
        }
        connectionManager.setCancelled(true);
    }

    public void sendLog()
    {
        // The logger's content is taken as one block of bytes. onLogResponse clears the log once
        // the server accepts it.
        byte[] data = logger.drainBytes();
        byte[] msgData = requestBuilder.buildDataRequest(newRequestId(), appKey, (short)0, data);

        sendRequest(Localizer.get("SENDING_LOG"), "Send Log", msgData, true);
    }

    public void clearLog()
    {
        logger.clear();
    }

    public void enterPage(Navigator nav)
    {
    	// Every page entered is told so, but only a root page becomes currentMajor and
    	// currentMinor.
    	nav.enter();
    	if (nav.isRoot)
    	{
    		currentMajor = nav.majorId;
    		currentMinor = nav.componentId;
    	}
    }

    public static void logRemovedPage(Navigator nav)
    {
        System.out.println("page (" + nav.majorId + ", " + nav.componentId + ") removed.");
        // The page releases its own state after it is logged.
        nav.onRelease();
    }

    private synchronized void promptUpdate(final boolean isMandatory, String version)
    {
    	String text;
        if (isMandatory)
        {
            text = Localizer.format("CLIENT_UPDATE_MANDATORY_MSG", new Object[] {appName});
        }
        else
        {
        	text = Localizer.format("CLIENT_UPDATE_OPTIONAL_MSG", new Object[] {appName});
        }
        byte choice;
        // A mandatory update offers choice 6 as its second option, an optional one offers 4.
        // Choice 3 installs; for a mandatory update a callback byte of 0 then exits. Choice 4
        // marks the version as skipped, and any other choice exits.
        if ((choice = Dialog.showChoice(Localizer.get("CLIENT_UPDATE"), text, (byte)3, isMandatory ? (byte)6 : (byte)4)) == 3)
        {
            installUpdate(new ByteListener()
            {
            	public void accept(byte data)
                {
                    if (isMandatory && data == 0)
                    {
                        Client.Exit();
                    }
                }
            });
        }
        else if (choice == 4)
        {
            storage.skipVersion(version);
        }
        else
        {
            Client.Exit();
        }
    }

    private void fetchAfterLogin()
    {
    	// idle is taken before any request is sent.
    	boolean idle = (loginTask == null);

        if (profileRequired)
        {
    		// The profile and fonts requests are only queued. requestPage below sends an awaited
    		// page request, and that flushes the queue.
    		sendRequest(Localizer.get("GET_PROFILE"), "Get profile", buildProfileRequest(), false);
    	}

        if (!fontsLoaded)
        {
            byte[] data = requestBuilder.buildEmptyRequest(newRequestId(), appKey, (short)0);
            sendRequest(Localizer.get("GET_PROFILE"), "Get fonts", data, false);
        }

        if (idle)
        {
            requestPage(currentMajor, currentMinor);
        }
        else if (loginTask != null &&
        		!loginTask.continueSigningIn())
        {
            flushQueue();
        }
    }

    private Storage openStorage()
        throws Throwable
    {
        // Minutes become milliseconds: 1440 gives 86400000.
        Storage sp = new Storage(usePageSaving, snapshotInterval * 60 * 1000);
        String oldVersion = sp.getVersion();
        // A stored version that differs from appVersion deletes the tables and content and logs
        // the change. Setting oldVersion to null then makes the stamp below run.
        if (oldVersion != null && !oldVersion.equals(appVersion))
        {
            String format = "The client has been updated from " + oldVersion + " to " + appVersion + "\nDeleting old RMS content tables";
            System.out.println(format);
            ScreenManager.log(format);
            Storage.deleteTables();
            sp.clearContent();
            logger.logMessage((byte)3, (short)3, "from " + oldVersion + " to " + appVersion);
            oldVersion = null;
        }

        // stamp the record stores with the current version
        if (oldVersion == null)
        {
            // A missing stored version is stamped too. An equal one is left as it is.
            sp.setVersion(appVersion);
        }
        return sp;
    }

    public boolean isClientExpired()
      throws Throwable
    {
    	return(storage.isExpired());
    }

    public void setSnapshot(SnapshotFrame configuration)
    {
    	snapshot = configuration;
    	// The loading screen is hidden in both cases. A probe result is stored and starts
    	// reload(false); a null result shows an error dialog.
    	screenManager.loadingScreen.hide(true);
        if (snapshot != null)
        {
        	storage.saveSnapshot(configuration);
            reload(false);
        }
        else
        {
        	Dialog.show(Localizer.get("CLIENT_TESTING_ERROR"),
	    							Localizer.get("UNABLE_TO_QUERY_DEVICE"), (byte)3);
        }
    }

    public void installUpdate(ByteListener callback)
    {
        // A null or empty update URL shows a dialog instead of opening anything.
        if (updateUrl != null && updateUrl.length() > 0)
        {
            try
            {
                // A false result from openUrl, or a missing connection handler, exits the client.
                boolean success = screenManager.openUrl(updateUrl, callback);
                if (!success)
                {
                    Client.Exit();
                }
            }
            catch (ConnectionNotFoundException e)
            {
                Client.Exit();
            }
        }
        else
        {
            Dialog.showAndGetResult(Localizer.get("CLIENT_UPDATE"), Localizer.get("NO_CLIENT_UPADTE_MSG"), (byte)1);
        }
    }

    // default look of the application, chosen by the MIDlet name
    private ViewMetrics buildViewMetrics()
    {
    	// Built under key 0, with the application locale and the MIDlet name.
    	ViewMetrics vw = new ViewMetrics(0L);
        vw.name = midletName;
        vw.locale = Client.getAppLocale();
        // The name is matched in lower case as a substring. The first match picks a colour set,
        // and any other name gets the last set. Some sets also change shared static colours or
        // alphaColor, so the choice affects other classes too.
        String lowerName = midletName.toLowerCase();
        if (lowerName.indexOf("zap") != -1)
        {
        	vw.backgroundColor = -1;
            vw.textColor = -12303292;
            vw.alertColor = -5636096;
            vw.titleColor = -11753488;
            vw.titleBackgroundColor = -15977547;
            vw.focusColor = -15117950;
            vw.selectionColor = -16777046;
            vw.linkColor = -16748544;
            vw.disabledColor = -3342388;
            vw.roundedFrames = true;

            vw.gradientTitles = true;
            vw.accentColor = -1530007;
            vw.secondaryAccentColor = -2921976;
            vw.focusBorderColor = -15117950;

            vw.menuTextColor = -1;
            vw.menuBackgroundColor = -13400626;
            Tooltip.linkBackgroundColor = -16777216;

            vw.customScrollbar = true;
            vw.scrollbarColor = -11753488;
            vw.scrollThumbColor = -13283841;
            vw.scrollTrackColor = -12565761;
            vw.scrollBorderColor = -1;
            HintPopup.borderColor = -1;
            HintPopup.textColor = -12303292;
        }
        else if (lowerName.indexOf("cupid") != -1)
        {
            vw.backgroundColor = -1;
            vw.textColor = -16777216;
            vw.alertColor = -5636096;
            vw.titleColor = -3528919;
            vw.titleBackgroundColor = -12648447;
            vw.focusColor = -1160371;
            vw.selectionColor = -1426128896;
            vw.linkColor = -2286546;
            vw.disabledColor = -11055;
        }
        else if (lowerName.indexOf("discount") != -1 || lowerName.indexOf("mercantile") != -1)
        {
            vw.backgroundColor = -1;
            vw.textColor = -16777216;
            vw.alertColor = -16733696;
            vw.titleColor = -12744686;
            vw.titleBackgroundColor = -14662647;
            vw.focusColor = -12744686;
            vw.selectionColor = 1996553984;
            vw.linkColor = -16748544;
            vw.disabledColor = -3342388;
            alphaColor = -1;
        }
        else if (lowerName.indexOf("directv") != -1)
        {
            vw.backgroundColor = -1;
            vw.textColor = -16777216;
            vw.alertColor = -5636096;
            vw.titleColor = -13405503;
            vw.titleBackgroundColor = -16767395;
            vw.focusColor = -13405503;
            vw.selectionColor = -13004289;
            vw.linkColor = -16748544;
            vw.disabledColor = -3342388;
        }
        else
        {
            vw.backgroundColor = -1;
            vw.textColor = -16777216;
            vw.alertColor = -5636096;
            vw.titleColor = -10655569;
            vw.titleBackgroundColor = -15066526;
            vw.focusColor = -16777216;
            vw.selectionColor = -13004289;
            vw.linkColor = -16748544;
            vw.disabledColor = -3342388;
        }
        // commit() is called once, after all the fields are set.
        vw.commit();
        return vw;
    }

    private Navigator loadStartPage(){
        Navigator nav = null;
        // session/screen restoration
        if (usePageSaving && (nav = storage.loadLastPage()) != null)
        {
            currentMajor = nav.majorId;
            currentMinor = nav.componentId;
            resourceCache.putPage(nav, storage.loadResources());
        }
    	return(nav);
    }

    private void restoreState(Navigator[] pages, Vector history, Slot[] resources)
    {
    	// The pages, history and resources are handed to storage together as one saved session.
    	storage.saveSession(pages, history, resources);
    }

    private void asyncSave(final byte[] rawData)
    {
        // Without page saving nothing is written, and no thread is started.
        if (usePageSaving)
        {
            Thread thd = new Thread(new Runnable()
            {
            	public void run()
            	{
                    storage.saveFonts(rawData);
            	}
            });
            thd.start();
        }
    }

    // the session expires after clientTimeout seconds without a response; checked every 10 seconds
    private void startSessionTimer()
    {
    	// The mark is cleared first, so with no timeout or no session key the check stays paused.
    	resetTimer();
        if (clientTimeout > 0 && appKey != 0L)
        {
            sessionMark = System.currentTimeMillis();
            // One Timer serves the whole controller, and later calls only move sessionMark.
            // Example: with clientTimeout 300, a response at time t is checked every 10 s, and
            // expiry is seen on the first tick after t plus 300000 ms.
            if (sessionTimer == null)
            {
                sessionTimer = new Timer();
                TimerTask task = new TimerTask()
                {
                    public void run()
                    {
                        if (sessionTimer != null && sessionMark != 0L
                            && System.currentTimeMillis() - sessionMark > clientTimeout * 1000)
                        {
                            sessionMark = 0L;
                            // The expired dialog appears only when requests are still queued and
                            // any sign-in task is idle. The mark is zeroed first, so the dialog
                            // shows at most once per mark.
                            if (appKey != 0L && !connectionManager.isQueueEmpty() &&
                                (webSeal == null || webSeal.isIdle()))
                            {
                                showSessionExpired();
                            }
                        }
                    }
                };
                sessionTimer.scheduleAtFixedRate(task, 10000L, 10000L);
            }
        }
    }

    private void setDefaultUrl()
    {
    	// This is the fallback server address when Client-URL is not set.
    	serverUrl = "http://gateway.example/gwservlet";
    }
}

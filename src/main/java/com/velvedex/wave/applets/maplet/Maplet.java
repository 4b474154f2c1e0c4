/*
 * Runs a map applet that reads a map page from the server of its document base, strips the colour,
 * severity, metric-label, entity-label and user-preference sections into lookup tables, and has a
 * WaveMap parse the layout. After init succeeds, start launches a polling thread that reads the
 * status URL every mapRefresh seconds, rebuilds the map when the leading timestamp changes, and
 * applies the rest of the status to the map. paint draws the background and every map item into an
 * offscreen image, and the poller, paint and the flash thread all use the shared map while holding
 * the lock on this applet. Mouse handlers look up the item under the pointer for hover feedback
 * and click actions, and preference events resize the monitor grid through the page's JavaScript
 * window.
 */
package com.velvedex.wave.applets.maplet;

import com.velvedex.ncw.applet.utility.ClientLogger;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.abstractmap.LiveMapInterface;
import com.velvedex.wave.abstractmap.MMonitor;
import com.velvedex.wave.abstractmap.MVisual;
import com.velvedex.wave.abstractmap.MapDataSource;
import com.velvedex.wave.abstractmap.WaveMap;
import com.velvedex.wave.applets.ael.AEL;
import com.velvedex.wave.applets.ael.AppletRegistry;
import com.velvedex.wave.applets.ael.preferences.PreferenceChangeEvent;
import com.velvedex.wave.applets.ael.preferences.PreferenceChangeListener;
import com.velvedex.wave.applets.ael.preferences.PreferenceManager;
import com.velvedex.wave.applets.utils.AppletConstants;
import com.velvedex.wave.utility.Utility;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

public class Maplet extends Applet implements Runnable, MapDataSource, LiveMapInterface, PreferenceChangeListener
{

	MediaTracker tracker;
	Hashtable images;
	/**
	 * Colours keyed either by an Integer severity or by the severity number joined to a data
	 * source name, filled from the section that ends at #ENDCOLOURS.
	 */
	ColorTable _colours;
	ConfigTable _conversions;
	ConfigTable _entityMetricLabels;
	/**
	 * User preferences as strings, such as the flash settings, read through the get*UserPreference
	 * methods.
	 */
	ConfigTable _userInfo;
	ConfigTable _entityLabels;
	/**
	 * Static, so it is shared by every Maplet in the VM; it stays null until an AEL applet is
	 * found at init.
	 */
	private static PreferenceManager _preferenceManager = null;
	/**
	 * Maps each Maplet's hashCode, as a string, to its browser window so processPreferenceChange
	 * can call the page's resize function; destroy removes the entry.
	 */
	private static HashMap JSObjectWindowsMap = new HashMap();
	private JSObject win = null;

	String mappage;
	String mapserver;
	int mapserverport;
	String mapprotocol;
	String mapserverurl;
	String mappageurl;
	String mapstatusurl;
	String resourceurlstring;
	
	String appletName;
	boolean novalid;
	boolean serverDown;
	/**
	 * Timestamp of the last status that caused a rebuild; it starts at 0, so the first non-zero
	 * timestamp rebuilds the map.
	 */
	long timeStamp;
	private int numCols;
	private int mapSize;
	String _soundURL;
	
	boolean notifyCriticalEvent=false;




	protected final static int MIN_REFRESH_TIME = 3;
	protected final static int DEFAULT_REFRESH_TIME = 10;
	/**
	 * Seconds between status polls, never set below MIN_REFRESH_TIME by init.
	 */
	int mapRefresh = DEFAULT_REFRESH_TIME;



	
	WaveMap map;



	String generalstatus = "";
	Cursor _defaultCursor;
	Cursor _handCursor;

	/**
	 * The Locale that is used for international matters
	 */
	Locale _locale = null;

	/**
	 * Set by a preference event so that the next paint clears the whole area before drawing the
	 * resized monitors.
	 */
	private boolean preferencesChanged = false;

	/**
	 *  The NCWTranslator for the UI resources, created on demand in init.
	 */
	protected NCWTranslator translator = null;

	/**
	 *  The factory used to create local NCWTranslators for different locales
	 * and resource bundle names.
	 */
	protected NCWTranslatorFactory _tranFactory = NCWTranslatorFactory
			.getInstance();

	/**
	 * Tells run to end its loop; stop sets it, and paint and the mouse handlers treat a stopped
	 * applet as blank and inert.
	 */
	boolean stopped;
	Thread runner;

	public void init()
	{
	    // Runs first so that the debug level from the parameter or system property applies to
	    // everything init logs.
	    applyDebugSettings();
	    _colours = new ColorTable(29);
		_conversions = new ConfigTable(29);
		_entityMetricLabels = new ConfigTable(89);
		_userInfo = new ConfigTable(89);
		_entityLabels = new ConfigTable(20);
		tracker = new MediaTracker(this);
		serverDown = false;
		mappage = getParameter("MapPage");
		_soundURL =	getParameter("soundurl");
		
		String flagForSound = getParameter("notifyCriticalEvent");
		if(flagForSound != null && flagForSound !="")
		{
			notifyCriticalEvent=Boolean.valueOf(flagForSound).booleanValue();
		}
	
		appletName = getParameter("name");
		try
		{
			// A missing parameter also ends up in the catch, because Integer.parseInt(null) throws
			// NumberFormatException; "2" becomes 3 with a log entry, "abc" becomes 10.
			int refreshVal = Integer.parseInt(getParameter("refresh")); 
			if (refreshVal >= MIN_REFRESH_TIME)
			{
			    mapRefresh = refreshVal;
			}
			else
			{
			    mapRefresh = MIN_REFRESH_TIME;
			    ClientLogger.log(0, "Map refresh time cannot be set to less than " + MIN_REFRESH_TIME + " seconds. Refresh time set to " + MIN_REFRESH_TIME + " seconds");
			}
		}
		catch (NumberFormatException nfe)
		{
		    ClientLogger.log(0, "Problem retrieving Map refresh value for " + mappage + "! Using default value...");
			mapRefresh = DEFAULT_REFRESH_TIME;
		}
		

				
		URL docbase = getDocumentBase();
		mapserver = docbase.getHost();
		mapserverport = docbase.getPort();
		// A document base with no explicit port reports -1, so the default port of its protocol is
		// used, and 80 if even that is unknown.
		if (mapserverport < 0)
		{
			mapserverport = docbase.getDefaultPort();
		}
		mapserverport = (mapserverport < 0) ? 80 : mapserverport;
		mapprotocol = docbase.getProtocol();


		if (translator == null)
		{
			URL codebase = getCodeBase();
			translator = _tranFactory.getTranslator(codebase, "editor.uiresources");
		}

		// The static translator on WaveMap is shared by every map, so the last Maplet to init sets
		// it for all.
		WaveMap.translator = translator;

		map = new WaveMap(mappage, this);

		maybeStartFlashThread();

		String prependURI = "";
		// When a portal prefix parameter is configured, its value is prepended to every server
		// path; if the page does not supply it, the codebase path up to "/classes" is used, and a
		// value without a leading slash gets one.
		String prependParameterName = AppletConstants.get(AppletConstants.PORTAL_PREFIX_PARAMETER, null);
		if (prependParameterName != null) {
			prependURI = getParameter(prependParameterName);
			if (prependURI == null || prependURI.length()==0) {
				String path = getCodeBase().getPath();
				prependURI = path.substring(0, path.indexOf("/classes"));
			} else if (prependURI.charAt(0) != '/') {
				prependURI = "/" + prependURI;
			}
		}
		if (mapprotocol == null)
			mapprotocol = "http://";
		if (mapserverport != -1)
			mapserverurl = mapprotocol + "://" + mapserver + ":" + mapserverport + prependURI;
		else
			mapserverurl = mapprotocol + "://" + mapserver + prependURI;

		// The map name is UTF-8 form encoded once and reused in the page, state and resource URLs.
		String encodedMapName = "";
        try {
        	encodedMapName = URLEncoder.encode(map.getName(), "UTF-8");
        } catch (UnsupportedEncodingException uee) {
        	// can't happen
        }
		mappageurl = mapserverurl + "/MapPage/" + encodedMapName;
		mapstatusurl = mapserverurl + "/MapState/" + encodedMapName;
		resourceurlstring = mapserverurl + "/Resources/" + encodedMapName + "/";

		images = new Hashtable();
		try
		{
			// Reading or parsing failures are only logged, so the valid() check that follows is
			// what stops a broken map from starting.
			String mapPageText = readURL(mappageurl);
			extractConfigData(mapPageText);
			map.parseMap(mapPageText);
		}
		catch (MalformedURLException mue)
		{
			ClientLogger.logException(mue);
		}
		catch (IOException ioe)
		{
		    ClientLogger.logException(ioe);
		}

		if (!map.valid())
		{
			ClientLogger.log(0, "No map data - unable to start");
			return;
		}

		// Each cached image gets its own tracker id starting at 1, and waitForAll blocks init
		// until all of them finish loading or fail.
		int n = 1;
		for (Enumeration e = images.keys(); e.hasMoreElements();)
		{
			String imgTableKey = (String)e.nextElement();
			tracker.addImage((Image) images.get(imgTableKey), n++);
		}

		try
		{
			tracker.waitForAll();
		}
		catch (InterruptedException ie)
		{
			ClientLogger.log(0, "Interruption loading images");
		}

		setBackground(map.getBackColor());
		// Sizing comes after the images have loaded because checkSize may fall back to the
		// background image's dimensions.
		checkSize();

		_defaultCursor = getCursor();
		_handCursor = new Cursor(Cursor.HAND_CURSOR);

                // Calculate the locale
		initLocale();
                
                // Grid layout used when monitors are resized
		numCols = map.getMapData().getIntAttrib("numCols", 4);
		mapSize = map.size();
		
		// The listener is registered only when an AEL applet is already in the registry at the
		// moment this Maplet initialises.
		Enumeration applets = AppletRegistry.getApplets();
		while (applets.hasMoreElements()) {
		    Applet applet = (Applet)applets.nextElement();
		    ClientLogger.log(3, "NLU Maplet, init, applet: " + applet.toString());
		    if (applet instanceof AEL) {
		        ClientLogger.log(3, "NLU Maplet, init, applet instanceof AEL: " + applet.toString());
		        registerPreferenceChangeListener();
		        break;
		    }
		}
		AppletRegistry.register(this);
		// Stores the window under this instance's hashCode string so that a later preference
		// change can find it without asking the browser again.
		JSObjectWindowsMap.put(hashCode() +"", JSObject.getWindow(this));
	}

    private void applyDebugSettings()
    {
        // debug level from the applet parameter
        String debugStr = getParameter("DebugLevel");
        if (debugStr != null && debugStr.length() > 0)
        {
            try
            {        
                Utility.setAppletDebug(Integer.parseInt(debugStr));
            }
            catch (NumberFormatException nfe)
            {
                // A non-numeric level is logged and the current debug level is left unchanged.
                ClientLogger.log(0,"Maplet", "applyDebugSettings", nfe.toString());
            }
        }
        // the system property tivoli.ncw.applet.debuglevel, if set, overrides the parameter
        debugStr = System.getProperty("tivoli.ncw.applet.debuglevel");
        if (debugStr != null)
        {
            try
            {        
                Utility.setAppletDebug(Integer.parseInt(debugStr));
            }
            catch (NumberFormatException nfe)
            {
                ClientLogger.log(0,"Maplet", "applyDebugSettings", nfe.toString());
            }
        }
    }
	/**
	 *  implements a caching version of Applet.prepareImage
	 */

	public void imageRequest(String imageName)
	{
		// don't repeat a cache request
		if (images.get(imageName) != null)
		{
			return;
		}
		try
		{
		
		
			String encodedImgName = imageName;
        	try {
        		encodedImgName = URLEncoder.encode(imageName, "UTF-8");
        	} catch (UnsupportedEncodingException uee) {
        		ClientLogger.logException(uee);
        	}
            // Images are fetched from the per-map resource path, so a name "a b.gif" is requested
            // as Resources/<map>/a+b.gif.
            URL resource = new URL(resourceurlstring+encodedImgName);
			Image imageObj = getImage(resource);
			if (imageObj == null)
			{
			       ClientLogger.log(2, "Cannot find image to load:" + resource);
			}
			else
			{
				images.put(imageName, imageObj);
				// Starts loading asynchronously with this applet as observer, so imageUpdate
				// repaints once the image is complete.
				super.prepareImage(imageObj, this);

			}
		}
		catch (MalformedURLException mue)
		{
			ClientLogger.logException(mue);
		}
		catch (IOException ioe)
		{
		    ClientLogger.logException(ioe);
		}

	}

	/**
	 * Stores the message for later hover text and also shows it in the browser status bar at once;
	 * a null message is ignored by both.
	 */
	public void setStatusNow(String s)
	{
		if (s == null) return;
		setStatus(s);
		showStatus(s);
	}

	public void setStatus(String s)
	{
		if (s == null) return;
		generalstatus = s;
	}

	public String getStatus()
	{
		return generalstatus;
	}

	public Image getCacheImage(String imageName)
	{
		return (Image)images.get(imageName);
	}

	/**
	 * The status text has the form "timestamp|rest", for example "42|..."; the whole method holds
	 * the lock so the map cannot be replaced while paint or the flash thread walks it.
	 */
	private synchronized void parseStatus(String s)
	{
	    try
		{
			int timeStampEndIndex = s.indexOf("|");
			String timeStampText;
			// Without a '|' the whole trimmed text is taken as the timestamp, and since indexOf
			// then returns -1 the rest passed to the map later is the whole text as well.
			if (timeStampEndIndex < 0)
			{
				timeStampText = s.trim();
			}
			else
			{
				timeStampText = s.substring(0, timeStampEndIndex);
			}
			long currentTimeStamp=0;
			try
			{
				// An unparsable timestamp is logged and left as 0.
				currentTimeStamp = Long.parseLong(timeStampText);
			}
			catch (NumberFormatException nfe)
			{
			    ClientLogger.logException(nfe);
			}

			if (currentTimeStamp != timeStamp)
			{
				try
				{
					synchronized (this)
					{
						// A fresh WaveMap is built before reparsing so that items from the old
						// layout do not remain.
						map = new WaveMap(mappage, this);
					}
					reparseMap();
					timeStamp = currentTimeStamp;

				}
				catch (Exception e)
				{
					// The map stays as it was and no status is applied; timeStamp is unchanged, so
					// the next poll tries the rebuild again.
					setStatus("Unable to refresh map (retrying)");
					return;
				}
			}
		}
		catch (NumberFormatException nfe)
		{
			ClientLogger.logException(nfe);
		}

		String rest = s.substring(s.indexOf("|") + 1);
		// WaveMap.parseStatus reports whether the highest severity rose, which is the only case
		// that triggers the sound.
		boolean maxSeverityIncreased = map.parseStatus(rest,notifyCriticalEvent);
		if (maxSeverityIncreased) {
			maybePlaySound();
		}
		repaint();
	}
	
	/**
	 * Plays the configured sound, with $(SERVER) expanded; any failure to build the URL or play it
	 * falls back to a system beep.
	 */
	private void maybePlaySound()
	{
		if (_soundURL != null && _soundURL.length() != 0) {
			try{
				URL url = new URL(expandURL(_soundURL));
	            play(url);
				} catch (Exception e)
				{
					Toolkit.getDefaultToolkit().beep();
				}
		}
		
	}
	/**
	 * Splits a section on '#' and adds each non-empty token to the table; StringTokenizer skips
	 * empty tokens, so "a##b" adds only a and b.
	 */
	private void parseConfig(String s, ConfigTable container)
	{
		StringTokenizer tokens = new StringTokenizer(s, "#");
		while (tokens.hasMoreTokens())
		{
			String token = tokens.nextToken();
			container.add(token);
		}
	}
	


	/**
	 * Sections must appear in this order, because each call cuts its section from the front of the
	 * text and passes the remainder on.
	 */
	protected String extractConfigData(String configdata)
	{
		String mapDataString = configdata;
		
		mapDataString =  extractData(mapDataString, "#ENDCOLOURS", _colours);
	

		mapDataString =  extractData(mapDataString, "#ENDSEVERITYCONVERSIONS", _conversions);

		mapDataString =	 extractData(mapDataString, "#ENDENTITYMETRICINFO", _entityMetricLabels);
	
		mapDataString =	 extractData(mapDataString, "#ENDENTITYLABELS", _entityLabels);

		mapDataString =	 extractData(mapDataString, "#ENDUSERINFO", _userInfo);
		
		return mapDataString;

	}

	/**
	 * Cuts the text before endLabel into the table and returns what follows the label; for
	 * "x#y#ENDCOLOURSrest" with "#ENDCOLOURS" the table gets x and y and "rest" is returned, and
	 * when the label is absent the text comes back unchanged and the table untouched.
	 */
	private String extractData(String mainData, String endLabel, ConfigTable dataTable) {
				
		int endLabelIndex = mainData.indexOf(endLabel);
		if (endLabelIndex != -1)
		{
			String extractedData = mainData.substring(0, endLabelIndex);
			
			mainData = mainData.substring(endLabelIndex + endLabel.length());
		
			parseConfig(extractedData, dataTable);
		}
		
		return mainData;
		
	}
	
	/**
	 * Called from parseStatus on a changed timestamp; it refills the config tables from the page
	 * and gives the map only the text left after the config sections.
	 */
	private void reparseMap() throws MalformedURLException, IOException
	{
		String mapPageText = readURL(mappageurl);
		String mapDataString =	extractConfigData(mapPageText);	
		map.parseMap(mapDataString);
		// Flashing may have been turned on in the reloaded user preferences, so the flash thread
		// is started here if it is not already running.
		maybeStartFlashThread();
	}
	
	protected void maybeStartFlashThread()
	{
		ClientLogger.log(2,"ael_user_properties_flash_enabled:" + getBooleanUserPreference("ael_user_properties_flash_enabled"));

		// The _flasherThread check keeps at most one flash thread per applet, because the thread
		// clears the field itself when flashing is turned off.
		if (_flasherThread == null)
			if (getBooleanUserPreference("ael_user_properties_flash_enabled"))
		{
			_flasherThread = new FlashThread();
			_flasherThread.start();
		}

	}

	private String readURL(String url) throws MalformedURLException, IOException
	{
		StringBuffer sb = new StringBuffer();
		URL page = new URL(url);
		URLConnection urlconn = page.openConnection();
		// Caching is turned off so that every status poll and page reload reaches the server.
		urlconn.setUseCaches(false);
		BufferedReader reader = new BufferedReader(new InputStreamReader(urlconn.getInputStream(), "UTF-8"));
		try
		{
		String line = reader.readLine();
		while (line != null)
		{
			sb.append(line);
			// Every line, including the last, is followed by '\n', so line breaks are normalised
			// and a trailing newline is always present.
			sb.append('\n');
			line = reader.readLine();
		}
		}
		finally
		{
		// The reader is closed even when reading fails, and the IOException still reaches the
		// caller.
		reader.close();
		}
		
		return sb.toString();
	}
	 /**********************START MAPPER****************************/
    Thread _flasherThread = null;

    int _appWidth, _appHeight;

    private final static long UPDATERATE = 100;

    Image buffer;


    Graphics gbuffer;

    
    public void start()
    {
        stopped = false;
	// A second start while the thread is alive does not create another poller.
	if (runner == null)
	{
	    runner = new Thread(this);
	    runner.start();
	}
    }

    public void run()
    {
        // A map that failed to load in init is never polled.
        if (!map.valid())
	    return;
        // A thread that stop has replaced ends, so a stop and start leave one poller.
        while (!stopped && runner == Thread.currentThread())
	{
	    try
	    {
			
		String statusText = readURL(mapstatusurl);

		// A "not auth" reply ends polling for good; the next paint then fills the applet with
		// white.
		if (statusText.startsWith("not auth"))
		{
		    stopped = true;
		    setStatusNow("Stopped - no longer able to obtain status");
		    repaint(10);
		}
		else
		{
		    serverDown = false;
		    parseStatus(statusText);
		    setStatusNow("");
		}
	    }
	    catch (IOException ioe)
	    {
	    
			// Any read failure sets serverDown, which makes paint draw the server-down box instead
			// of the map until a later poll succeeds.
			setStatusNow("Server not sending status updates");
			serverDown = true;
			repaint();
	    }
	    if (!stopped)
	    {
		try
		{
		    // mapRefresh is in seconds, so the default of 10 sleeps 10000 ms between polls.
		    Thread.sleep(mapRefresh*1000);
		}
		catch (InterruptedException ie)
		{
		    //Do nothing.
		}
	    }
	}
    }

    /**
     * Clearing runner makes the running loop exit at its next check, since it compares runner with
     * its own thread.
     */
    public synchronized void stop()
    {
        stopped = true;
        runner = null;
        notify();
    }

    /**
     * Size comes first from the map, then from the background image, and finally from the "w" and
     * "h" map attributes, which default to 550 by 176.
     */
    void checkSize()
    {
        _appWidth = map.getWidth();
        _appHeight = map.getHeight();

	// The fallbacks apply only when both dimensions are 0; a map with one dimension set keeps it
	// and the other stays 0.
	if (_appWidth == 0 && _appHeight == 0)
	{
	    Image bgImage = map.getBgImage();
	    if (bgImage == null ||
		bgImage.getWidth(this) <= 0 ||
		bgImage.getHeight(this) <= 0)
	    {
		// default values
		_appWidth = map.getMapData().getIntAttrib("w", 550);
		_appHeight = map.getMapData().getIntAttrib("h", 176);
	    }
	    else
	    {
		_appWidth = bgImage.getWidth(this);
		_appHeight = bgImage.getHeight(this);
	    }
	}

        // check the size
	
	
        if (_appWidth > 0 && _appHeight > 0)
	{
	    
	    resize(_appWidth, _appHeight);
	    repaint(0, 0, _appWidth, _appHeight);
	}
    }

    private static final String serverDownStrings[] = {"Server is not","responding."};
    private int stringWidths[] = new int[serverDownStrings.length];
    private int maxStringWidth = 0;
    private int fontHeight = -1;
    private int stringSpacing, fontAscent;


    /**
     * Draws into an offscreen buffer and copies it in one step; update calls paint directly so AWT
     * does not clear the background first, which would make the map flicker.
     */
    public void paint(Graphics g)
    {   
		if ( this.preferencesChanged  ) {
			g.clearRect(0,0,_appWidth,_appHeight);
			this.preferencesChanged = false;
		}
		
		if ( gbuffer != null ) {
			gbuffer.clearRect(0, 0, 
						  _appWidth, _appHeight);
		}
		if ( this.stopped )
		{
			g.setColor(Color.white);
			g.fillRect(0,0,_appWidth, _appHeight);
			gbuffer.setColor(Color.white);
			gbuffer.fillRect(0, 0, _appWidth, _appHeight);
			return;
		}
    	if (serverDown)
		    {
				// display "Server is not responding." in a box
				if (fontHeight == -1)
				{
					// The font metrics and string widths are measured once and kept in fields for
					// later server-down paints.
					FontMetrics fm = gbuffer.getFontMetrics();
					fontHeight = fm.getMaxAscent()+ fm.getMaxDescent();
					for (int i=0; i < serverDownStrings.length; i++)
					{
						stringWidths[i] = fm.stringWidth(serverDownStrings[i]);
						maxStringWidth = (stringWidths[i] > maxStringWidth) ? stringWidths[i] : maxStringWidth;
					}
					stringSpacing = fm.getMaxDescent();
					fontAscent = fm.getMaxAscent();
				}
				int height = buffer.getHeight(null);
				int width = buffer.getWidth(null);
				// With two lines, the text starts one font height plus one descent above the
				// middle, and each line's baseline sits one further font height down.
				int textTop = height/2 - fontHeight*(serverDownStrings.length/2) - stringSpacing  ;
				int textCenter = width/2;
				
				gbuffer.setColor(Color.lightGray);
				// The raised grey box is 10 pixels wider than the widest line on each side and
				// tall enough for both lines with their spacing plus 20 pixels.
				gbuffer.fill3DRect(width/2 - maxStringWidth/2 -10, height/2 - (fontHeight +stringSpacing)*(serverDownStrings.length/2) - 10, maxStringWidth + 20, ( fontHeight +stringSpacing)*serverDownStrings.length + 20, true);
				
				gbuffer.setColor(Color.black);
				for (int i =0; i< serverDownStrings.length; i++)
				{
				    gbuffer.drawString(serverDownStrings[i], textCenter - stringWidths[i]/2, textTop+ fontHeight*(i+1));
				}
				g.drawImage(buffer, 0, 0, this);
				return;
    	    }
		
    	Rectangle	 r = g.getClipRect();

        // check the size
	int checkWidth = _appWidth;
	int checkHeight = _appHeight;
	// createImage needs positive sizes, so a zero or negative dimension is raised to 1.
	if (checkWidth <= 0)
	    checkWidth = 1;
	if (checkHeight <= 0)
	    checkHeight = 1;


	// A new buffer is made on every normal paint, so it always matches the current size after
	// checkSize or a preference change.
	buffer = createImage(checkWidth, checkHeight);
	gbuffer = buffer.getGraphics();


    synchronized (this) {
    	Image image = map.getBgImage();
		// The background image is used only once it reports a positive size; until then the map's
		// background colour fills the area.
		if (image != null &&
		    image.getWidth(this) > 0 &&
		    image.getHeight(this) > 0)
	    {
			gbuffer.drawImage(image, 0, 0, this);
	    }
	    else
	    {
			Color c = map.getBackColor();
			if (c != null)
			{
			    gbuffer.setColor(c);
			    gbuffer.fillRect(0, 0, _appWidth, _appHeight);
			}
	    }
    	}
        synchronized (this)
	    {
			int itemCount = map.size();
			// Items are drawn from the last index down to 0, so item 0 ends up on top; each draws
			// only if it meets the clip rectangle.
			for (int i = itemCount - 1; i >= 0; --i)
			{
			    MVisual mvis = map.getItemAt(i);
			    mvis.conditionalDraw(gbuffer, r);
			}
		}


	g.drawImage(buffer, 0,0,this);

    }

    public void update(Graphics g)
    {
        paint(g);
    }

    /**
     * Returning true marks the event as handled in the AWT 1.0 event model.
     */
    public boolean mouseExit(Event evt, int x, int y)
    {
        return true;
    }

    /**
     * The item last under the pointer, kept so it can be repainted and told when the pointer
     * leaves it.
     */
    MVisual lastvis = null;

    /**
     * Placeholder in URLs that expandURL replaces with the server URL.
     */
    final static String serverexpansion =  "$(SERVER)";

    public boolean mouseMove(Event evt, int x, int y)
    {
	if (this.stopped)
		return true;
	MVisual mvis = map.getItemAtPos(x, y);
        String currentStatus = getStatus();
        if (mvis == null)
        {
	    showStatus(currentStatus);
	    if(lastvis != null)
	    {
		Rectangle r = lastvis.getBounds();
		repaint(r.x, r.y, r.width, r.height);
		lastvis = null;
	    }
        }
        else
        {
	    // When the pointer moves from one item to another, the union of both bounds is repainted
	    // in one request.
	    if (lastvis != null && lastvis != mvis)
	    {
		Rectangle r = mvis.getBounds().union(lastvis.getBounds());
		lastvis.notIsInHandler();
		lastvis = mvis;
		repaint(r.x, r.y, r.width, r.height);
	    }
	    else
	    {
		if (lastvis == null)
		{
		    Rectangle r = mvis.getBounds();
		    lastvis = mvis;
		    repaint(r.x, r.y, r.width, r.height);
		}
	    }


	    String status;
	    // With an empty general status only the item label is shown; otherwise it follows the
	    // status, as "Server not sending status updates : label".
	    if (currentStatus.equals(""))
		status = mvis.getLabel();
	    else
		status = currentStatus + " : " + mvis.getLabel();
	    showStatus(status);
	}

		showMouseOverFeedback(mvis);

	    return true;
    }
    
    
    /**
     * Shows the click target of the hovered item in the status bar and switches to the hand cursor
     * when it has one; both short and long spellings of each action are accepted.
     */
    protected void showMouseOverFeedback(MVisual mvis)
    {
    	if (mvis == null)
        {
    		setCursor(_defaultCursor);
    		return;
    	}
    	


        String action = (String)mvis.getProperty("action");
        if (action == null || action.length() == 0)
        {
    		setCursor(_defaultCursor);
    		return;
    	}


        String str = "";
        
        if ("go".equals(action) || "Open URL".equals(action))
        {
            str = (String)mvis.getProperty("url");
        	showStatus(expandURL(str));
        }
        else if ("table".equals(action) || "Event Table (TableView)".equals(action))
        {
        	str = (String)mvis.getProperty("entity");
        	String datasource = (String)mvis.getProperty("datasource");
        	// Without an entity no URL is built, so the cursor is not changed to a hand.
        	if(str != null)
        		str = getTableURL(str, datasource);
        }
        else if ("ael".equals(action) || "Active Event List (AEL)".equals(action))
        {
        	str = (String)mvis.getProperty("entity");
        	String datasource = (String)mvis.getProperty("datasource");
            if(str != null)
            str = getAELURL(str, datasource);
        }else if ("Lightweight Event List (LEL)".equals(action) || "Light Weight Event List (LWEL)".equals(action) || "lel".equals(action))
        {
        	str = (String)mvis.getProperty("entity");
        	String datasource = (String)mvis.getProperty("datasource");
            if(str != null)
            str = getLWELURL(str, datasource);
        }

           
		if (str != null && str.length() >0) 
		{
			showStatus(expandURL(str));
			if(getCursor().getType() != Cursor.HAND_CURSOR)
				setCursor(_handCursor);
    	}
        
    }

    /**
     * The item found by getItemClickedAtPos performs its own action with this applet as the
     * context for URLs and images.
     */
    public boolean mouseDown(Event evt, int x, int y)
    {
	if (this.stopped)
		return true;
	MVisual mvis = map.getItemClickedAtPos(x, y);
	if (mvis != null)
	{
	    mvis.clickAction(this);
	}
        return true;
    }


    public boolean mouseUp(Event evt, int x, int y)
    {
		return true;
    }

    public boolean mouseDrag(Event evt, int x, int y)
    {
	if (this.stopped)
		return true;
		mouseMove(evt, x, y);  // treat a drag like a move
        return true;
    }


    /**
     * With a data source the key is the number joined to the name, so 5 and "ds1" look up "5ds1";
     * without one, the key is Integer 5, and a missing colour gives white.
     */
    public Color getColor(int n, String dataSourceName)
    {
	Color c = Color.white;
	if(dataSourceName != null && !"".equals(dataSourceName))
		c = (Color)_colours.get(n + dataSourceName);
	else
		c = (Color)_colours.get(new Integer(n));

	if (c == null)
	    return Color.white;
	return c;
    }
    
    public Color getFlashOnColor(int n, String dataSourceName)
    {
	Color c = getColor(n,dataSourceName);
        return createFlashColor(c.getRed(), c.getGreen(), c.getBlue());

    }

    /**
     * The brightness preference is shifted by 30000 and divided by 255, and that amount is taken
     * off each channel, clamped to 0..255.
     */
    protected  Color createFlashColor(int ur, int ug, int ub)
    {
	int darkLevel = getIntegerUserPreference ("ael_user_properties_flash_brightness");
	darkLevel = darkLevel - 30000;
	// For 40000 the level is 39, so a channel of 200 becomes 161; a missing preference reads as
	// -1, giving -117, and the negative level brightens, so 200 becomes 255.
	darkLevel = darkLevel/255;

	int r = ur;
	int g = ug;
	int b = ub;
	if(darkLevel > 0)
	{
	    r = (ur > darkLevel)? (ur - darkLevel): 0;
	    g = (ug > darkLevel)?  (ug - darkLevel): 0;
	    b = (ub > darkLevel)?  (ub - darkLevel) :0;
	}
	else
	    if(darkLevel < 0)
	{
	    r = (ur - darkLevel > 255) ? 255 :(ur - darkLevel);
	    g = (ug - darkLevel > 255) ? 255 :(ug - darkLevel);
	    b = (ub - darkLevel > 255) ? 255 :(ub - darkLevel);
	}

	return new Color(r, g, b);

    }

    /**
     * Returns the configured display text for a severity, keyed like getColor but with a string
     * for the plain number; with no entry, 3 comes back as "3".
     */
    public String getSeverityConversion(int severity, String dataSourceName)
    {
		String conversion = null;
		if(dataSourceName != null && !"".equals(dataSourceName))
			conversion = (String)_conversions.get(severity + dataSourceName);
		else
			conversion = (String)_conversions.get("" + severity);

		if (conversion == null)
		    return "" + severity;
		return conversion;
    }
    
    /**
     * A missing or unparsable value gives false, so flashing stays off unless the preference is
     * exactly "true", ignoring case.
     */
    public boolean getBooleanUserPreference(String name)
    {
    	getUserPreference(name);
    	try
    	{
    		Boolean val = new Boolean((String)_userInfo.get(name));
    		return val.booleanValue();
    	}
    	catch(Exception e)
    	{
    	       ClientLogger.logException(e);
    		
    	}
		return false;
    }
    public String getUserPreference(String name)
    {
    	return (String)_userInfo.get(name);
    }

    /**
     * A missing or non-numeric value is logged and gives -1, which the callers then clamp or
     * adjust.
     */
    public int getIntegerUserPreference(String name)
    {
    	getUserPreference(name);
    	try
    	{
    		Integer val = new Integer((String)_userInfo.get(name));
    		return val.intValue();
    	}
    	catch(Exception e)
    	{
    	       ClientLogger.logException(e);
    		
    	}
		return -1;
    }

    public String getEntityLabel(String labelId)
    {
		return (String)_entityLabels.get(labelId);
    }
    
    /**
     * Falls back from the per-entity label to the shared "entity.metric.label" entry, and then to
     * "Metric:".
     */
    public String getEntityMetricLabel(String entity)
    {
    	String label = (String)_entityMetricLabels.get(entity);
		if(label == null)
		{
			label = (String)_entityLabels.get("entity.metric.label");
			if(label == null)
				label = "Metric:";
		
		}
		return label;
    }

    /**
     * Every value is form encoded, so map "Net Map", entity "a&b" and a null data source give
     * ?map=Net+Map&entity=a%26b&datasource=null.
     */
    public String getTableURL(String ent, String datasource)
    {
		return mapserverurl+"/TableView/?map="+encode(mappage)+"&entity="+encode(ent)+"&datasource="+encode(datasource);
    }
        
    
    public String getAELURL(String ent, String datasource)
    {
		return mapserverurl+"/AELView/?entity="+encode(ent)+"&datasource="+encode(datasource);
    }
    public String getLWELURL(String ent, String datasource)
    {
		return mapserverurl+"/lwsel/lwsel.jsp?entityname="+encode(ent)+"&datasource="+encode(datasource);
    }

    private static String encode(String value)
    {
        // Query values are UTF-8 form encoded, so spaces and '&' in names survive. A null stays "null".
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            // can't happen
            return value;
        }
    }

    /**
     * Replaces only the first "$(SERVER)", so "$(SERVER)/x" becomes mapserverurl + "/x", and a URL
     * without it is returned unchanged.
     */
    public String expandURL(String url)
    {
		String nurl = url;
		int n = url.indexOf(serverexpansion);
		if (n != -1)
		{
	    		nurl = nurl.substring(0, n) + mapserverurl + nurl.substring(n + serverexpansion.length());
		}

		return nurl;
    }


    /**
     * Map data source callback; the map name is ignored because all images share this applet's one
     * cache.
     */
    public void prepareImage(String image_name, String map_name) {
		imageRequest(image_name);
    
    }

    public Image getImage(String image_name, String map_name) {
     	return getCacheImage(image_name);
	
    }
    
    public void redrawMap()
    {
		repaint(10);
    	
    }

     /**
      * Returning false once ALLBITS is set tells AWT the image is complete and no more updates are
      * needed; true keeps updates coming while it loads.
      */
     public boolean imageUpdate(Image img, int infoflags, int x,int y, int width, int height)
     {
	if ((infoflags & ALLBITS)!= 0)
	{
	    repaint();
	    return false;
	}

	return true;
     }

     /**
      * Alternates items between their flash-on and normal look until the flash preference turns
      * false.
      */
     class FlashThread extends Thread
     {
	/**
	 * Phase applied on this pass, toggled after each pass over the map.
	 */
	boolean flashNow = false;
	
	public void run()
	{ 
		try{
			 while( getBooleanUserPreference ("ael_user_properties_flash_enabled"))
			{
				synchronized (Maplet.this) {
				if(map != null)
				{
				int itemCount = map.size();
				for (int i = itemCount - 1; i >= 0; --i)
			    {
				MVisual mvis = map.getItemAt(i);
					Boolean b = (Boolean)mvis.getProperty("flash");
					boolean flashEnabled = false;
					if( b != null )
					  flashEnabled = b.booleanValue();
				// An item is repainted when it is flashing with its "flash" property true, or when
				// it still shows flash-on while this pass is off, which returns a stopped item to
				// normal.
				if ((mvis.isFlashing() && flashEnabled) || (mvis.getFlashNow() && !flashNow))
				{
				    mvis.setFlashNow(flashNow);
				    Rectangle r = mvis.getBounds();
				    repaint(r.x, r.y, r.width, r.height);
				}
			    }
				}
				}
				flashNow = !flashNow;
				try{
			    int sleeptime = getIntegerUserPreference("ael_user_properties_flash_time");
			    // A missing preference reads as -1, so the period never drops below 400 ms.
			    sleeptime = (sleeptime <400)? 400 : sleeptime;
			   sleep(sleeptime);
			}    catch(Exception e)
			{
				   ClientLogger.logException(e);
				
			}
			}
			// Flashing was turned off, so the next map load may start a new flash thread.
			_flasherThread = null;
	}catch( Exception e ){
			ClientLogger.logException( e );
			// Clearing the field after a failure lets maybeStartFlashThread start a new thread on
			// the next reload.
			_flasherThread = null;
		}
	}
    }
    


    /**
     * A locale is set only when both language and country are given; the variant is optional.
     */
    protected void initLocale()
    {
	 String language = getParameter("locale-language");
	 String country = getParameter("locale-country");
	 String variant = getParameter("locale-variant");

	if ((language != null) && (!language.equals("")) && (country != null) && (!country.equals("")))
	    {
		if ((variant != null) && (!"".equals(variant)))
		    {
			 _locale = new Locale(language, country, variant);
			 setLocale(_locale);
		    }
		else
		    {
			 _locale = new Locale(language, country);
			 setLocale(_locale);
		    }
	    }
    }


    /**
     * Returns null unless initLocale found both a language and a country.
     */
    public Locale getLocale()
    {
	return _locale;
    }
  

        /**
     * This method must be called whenever this instance of this class is disposed. The method
     * will do all the necessary clean up of all of the Maplet's references to other inner object in the JVM.
     */
    public void destroy()
    {
    	// Undoes the listener, registry and window-map entries made in init before releasing the
    	// tables and drawing buffers.
    	deregisterPreferenceChangeListener();
    	AppletRegistry.unRegister(this);
    	JSObjectWindowsMap.remove(hashCode()+"");
    	tracker = null;
    	if(images != null)
    	{
    		images.clear();
    		images = null;
    	}
    	if(buffer != null)
    	{
    		buffer.flush();
    		buffer = null;
    	}
    	if(gbuffer != null)
    	{
    		gbuffer.dispose();
    		gbuffer = null;
    	}
    	if(this._colours != null)
    	{
    		_colours.clear();
    		_colours = null;
    	}
    	
    	if(this._conversions != null)
    	{
    		_conversions.clear();
    		_conversions = null;
    	}
    	
    	if(this._entityMetricLabels != null)
    	{
    		_entityMetricLabels.clear();
    		_entityMetricLabels = null;
    	}
    	
    	if(this._userInfo != null)
    	{
    		_userInfo.clear();
    		_userInfo = null;
    	}
    	
    	if(this._entityLabels != null)
    	{
    		_entityLabels.clear();
    		_entityLabels = null;
    	}
    	
    	lastvis = null;
    	map = null;
    	_flasherThread = null;
    	translator = null;
    	_tranFactory = null;
    	System.gc();
    }
    	
	/**
	 * The nine preference names here must match those in deregisterPreferenceChangeListener, or a
	 * destroyed Maplet would stay registered.
	 */
	public void registerPreferenceChangeListener() {
		_preferenceManager = PreferenceManager.getInstance();
		
		_preferenceManager.addPreferenceChangeListener("ael_user_properties_monitor_show_number",this);
		_preferenceManager.addPreferenceChangeListener("ael_user_properties_monitor_show_highest",this);
		_preferenceManager.addPreferenceChangeListener("ael_user_properties_monitor_show_highest_color",this);
		_preferenceManager.addPreferenceChangeListener("ael_user_properties_monitor_show_lowest_color",this);
		_preferenceManager.addPreferenceChangeListener("ael_user_properties_monitor_show_lowest",this);
		_preferenceManager.addPreferenceChangeListener("ael_user_properties_monitor_show_metric",this);
		_preferenceManager.addPreferenceChangeListener("ael_user_properties_monitor_distribution_meter",this);
		_preferenceManager.addPreferenceChangeListener("ael_user_properties_monitor_font_name",this);
		_preferenceManager.addPreferenceChangeListener("ael_user_properties_monitor_font_size",this);
	}
	
	
	private void deregisterPreferenceChangeListener() {
		// make sure, de-register the listener...
		if (_preferenceManager != null) {
			_preferenceManager.removePreferenceChangeListener("ael_user_properties_monitor_show_number",this);
			_preferenceManager.removePreferenceChangeListener("ael_user_properties_monitor_show_highest",this);
			_preferenceManager.removePreferenceChangeListener("ael_user_properties_monitor_show_highest_color",this);
			_preferenceManager.removePreferenceChangeListener("ael_user_properties_monitor_show_lowest_color",this);
			_preferenceManager.removePreferenceChangeListener("ael_user_properties_monitor_show_lowest",this);
			_preferenceManager.removePreferenceChangeListener("ael_user_properties_monitor_show_metric",this);
			_preferenceManager.removePreferenceChangeListener("ael_user_properties_monitor_distribution_meter",this);
			_preferenceManager.removePreferenceChangeListener("ael_user_properties_monitor_font_name",this);
			_preferenceManager.removePreferenceChangeListener("ael_user_properties_monitor_font_size",this);
		}
}

	/**
	 * Marks the change for paint, then applies it to the monitors.
	 */
	public void preferenceChangePerformed(PreferenceChangeEvent event) {
		preferencesChanged = true;
		processPreferenceChange(event.getName(),event.getNewValue());
	}
	
	private void processPreferenceChange(String name, Object newValue) {
		// Only a Maplet named "filterpage" lays its monitors out as a grid and resizes its window.
		if( "filterpage".equals ( appletName ) )
			{
				int currentRow = 1;
				int numRows = this.getNumRows(mapSize,numCols);
				for( int iLoop = 0; iLoop < mapSize; iLoop++ )
				{
					Object obj = null;
					if ( map != null )
						obj = map.getItemAt( iLoop );
					if( obj instanceof MMonitor )
					{
						MMonitor monitor = (MMonitor)obj;
						monitor.setMonitorBoxProperty( name,newValue );
						// Monitors fill rows of numCols with 10 pixels between rows; with 10
						// monitors, 4 columns and height 50, the height is 3 rows times 60, or
						// 180, and item 4 moves to y 60 and item 8 to y 120.
						if (mapSize>numCols)
						{
							_appHeight=(monitor.getHeight()* numRows)+(numRows*10);
							if(iLoop >= numCols)
							{
								if(iLoop%numCols == 0)
									currentRow++;
								int y = (monitor.getHeight()*(currentRow-1))+((currentRow-1)*10);
							
								monitor.setY(y);
								
							}
						}
						else
							_appHeight=monitor.getHeight();
					
						Integer[] args = { new Integer(_appWidth),new Integer(_appHeight) };
						win = (JSObject)JSObjectWindowsMap.get(hashCode()+"");
						if (win == null)
						{
						    ClientLogger.log(3, "Maplet, " +
								"processPreferenceChange, "+
								"JSObject NULL in processPreferencesChange");
						}
						else
						{
						    ClientLogger.log(3, "Maplet, " +
							    "processPreferenceChange, "+
							    "JSObject BEFORE win.call('resize', args)");
						    for (int i=0; i < args.length; i++)
						    {
							ClientLogger.log(3, "Maplet, " +
								
								"processPreferenceChange, "+
								"JSObject args["+i+"]: "+args[i]);
						    }
						    
						    // Asks the page's JavaScript resize function to fit the new width and
						    // height, then repaints.
						    win.call("resize", args);
						    ClientLogger.log(3, "Maplet, " +
							    
							    "processPreferenceChange, "+
							    "JSObject AFTER win.call('resize', args)");

						    repaint();
						}
					}
				}
		}
}
	
	/**
	 * Ceiling division: 10 items in 4 columns give q 2 and r 2, so 3 rows.
	 */
	private int getNumRows(int size,int numCols)
	{
		int q = size / numCols ;
		int r = size % numCols ;
		return (r==0) ? q : q+1;
		
	}
	
	public JSObject getWindow(){
		return JSObject.getWindow(this);
	}
	
}

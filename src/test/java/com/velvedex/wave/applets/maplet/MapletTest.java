/*
 * Starts a MapServer on a temporary folder, writes each map page and events file there and opens
 * Maplet through an AppletPage, then checks the applet's fields, painted pixels and the page's
 * status and showDocument lines captured from System.out. setUp and tearDown give every test a
 * fresh server and close all pages, and system properties and the static debug level are reset
 * where a test changes them.
 */
package com.velvedex.wave.applets.maplet;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.velvedex.wave.applets.ael.AEL;
import com.velvedex.wave.applets.ael.AppletRegistry;
import com.velvedex.wave.applets.ael.preferences.PreferenceManager;
import com.velvedex.wave.applets.utils.AppletConstants;
import com.velvedex.wave.utility.Utility;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.AppletPage;
import stubs.MapServer;

/**
 * Maplet's jobs, each through a page of stubs.AppletPage against stubs.MapServer.
 */
public class MapletTest
{
    /**
     * Config sections as the map page carries them, each closed by its END marker: colours as
     * severity,r,g,b with an optional datasource, severity names, entity metric labels, entity
     * labels and user preferences, with values URL-encoded.
     */
    static final String CONFIG = "0,200,200,200#3,255,255,0#5,255,0,0#5,0,0,255,NCOMS#ENDCOLOURS\n"
        + "5,Critical#5,Fatal,NCOMS#ENDSEVERITYCONVERSIONS\n"
        + "Core,Load%3A#ENDENTITYMETRICINFO\n"
        + "R1NCOMS,Edge+router#entity.metric.label,Avg%3A#ENDENTITYLABELS\n"
        + "ael_user_properties_flash_enabled,true#ael_user_properties_flash_brightness,42750#"
        + "ael_user_properties_monitor_show_number,true#ael_user_properties_monitor_show_highest,true#ENDUSERINFO\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;
    String base;
    Vector pages = new Vector();
    /**
     * Status and showDocument lines of the opened pages are read from this capture.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port; the folder holds the served files.
        server = MapServer.start(folder.getRoot(), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown()
    {
        for (int i = 0; i < pages.size(); i++)
            ((AppletPage)pages.elementAt(i)).close();
        server.stop(0);
        System.setOut(stdout);
    }

    void write(String file, String text) throws Exception
    {
        FileOutputStream f = new FileOutputStream(new File(folder.getRoot(), file));
        f.write(text.getBytes("UTF-8"));
        f.close();
    }

    AppletPage page(String appletClass, String[] params) throws Exception
    {
        // The page takes the applet class, the page URL, then name=value parameters.
        String[] args = new String[params.length + 2];
        args[0] = appletClass;
        args[1] = base + "maplet/page.html";
        System.arraycopy(params, 0, args, 2, params.length);
        AppletPage page = AppletPage.open(args);
        pages.addElement(page);
        return page;
    }

    Maplet open(String name, String map, String events, String... params) throws Exception
    {
        // Both files are named after the MapPage parameter.
        write(name + ".map", map);
        write(name + ".events", events);
        String[] all = new String[params.length + 1];
        all[0] = "MapPage=" + name;
        System.arraycopy(params, 0, all, 1, params.length);
        return (Maplet)page(Maplet.class.getName(), all).applet;
    }

    static void waitFor(BooleanSupplier condition) throws Exception
    {
        // Polls every 50 ms for about 10 seconds; the final assert fails the test on timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    static BufferedImage paint(final Maplet m) throws Exception
    {
        final BufferedImage image = new BufferedImage(m._appWidth, m._appHeight, BufferedImage.TYPE_INT_RGB);
        // Paints on the AWT event thread and waits, so the image is complete when returned.
        EventQueue.invokeAndWait(new Runnable() {
            public void run()
            {
                Graphics g = image.getGraphics();
                g.setClip(0, 0, m._appWidth, m._appHeight);
                m.paint(g);
            }
        });
        return image;
    }

    static boolean pixel(Maplet m, int x, int y, Color c)
    {
        try
        {
            return paint(m).getRGB(x, y) == c.getRGB();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void initFollowsLocaleDebugAndPortalPrefixParameters() throws Exception
    {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try
        {
            Maplet m = open("t", "map w=10 h=10\n", "", "locale-language=fr", "locale-country=CA",
                            "locale-variant=EURO", "DebugLevel=2");
            assertEquals(new Locale("fr", "CA", "EURO"), m.getLocale());
            // With DebugLevel 2 the preferences are logged; no user info was given, so
            // flash_enabled shows false.
            assertTrue(err.toString().contains("ael_user_properties_flash_enabled:false"));
            // Without a prefix, MapPage sits right under the page's base.
            assertEquals(base + "MapPage/t", m.mappageurl);

            err.reset();
            // With this property at 0, DebugLevel=2 no longer logs anything.
            System.setProperty("tivoli.ncw.applet.debuglevel", "0");
            // The property names "prefix" as the parameter whose value, here ctx, is put before
            // MapPage.
            System.setProperty(AppletConstants.PORTAL_PREFIX_PARAMETER, "prefix");
            m = open("t", "map w=10 h=10\n", "", "DebugLevel=2", "prefix=ctx");
            assertFalse(err.toString().contains("ael_user_properties_flash_enabled"));
            assertEquals(base + "ctx/MapPage/t", m.mappageurl);
            // An empty prefix takes the first path segment of the code base, portal.
            m = open("t", "map w=10 h=10\n", "", "prefix=", "codebase=/portal/classes/");
            assertEquals(base + "portal/MapPage/t", m.mappageurl);
        }
        finally
        {
            System.clearProperty("tivoli.ncw.applet.debuglevel");
            System.clearProperty(AppletConstants.PORTAL_PREFIX_PARAMETER);
            Utility.setAppletDebug(0);
            System.setErr(stderr);
        }
    }

    @Test
    public void loadsAndShowsMap() throws Exception
    {
        BufferedImage bg = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Graphics g = bg.getGraphics();
        g.setColor(Color.blue);
        g.fillRect(0, 0, 120, 80);
        ImageIO.write(bg, "png", new File(folder.getRoot(), "bg.png"));
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(folder.getRoot(), "i.png"));
        // The map line gives no size, so the applet takes 120 by 80 from the background image.
        Maplet m = open("show", CONFIG + "map bgimage=bg.png bgcolor=1,2,3\n"
                        + "item x=0 y=0 w=20 h=20 image=i.png\nitem x=30 y=0\nmonitor x=0 y=40 w=50 entity=Core\n", "");
        assertEquals(3, m.map.size());
        assertEquals(120, m.getWidth());
        assertEquals(80, m.getHeight());
        assertEquals(8, m.getCacheImage("i.png").getWidth(null));
        BufferedImage shown = paint(m);
        // Outside every item the background image, not bgcolor, shows.
        assertEquals(Color.blue.getRGB(), shown.getRGB(100, 70));
        // The all-black image is scaled over item 0.
        assertEquals(Color.black.getRGB(), shown.getRGB(10, 10));
        // An item with no entity has severity -1, which paints white.
        assertEquals(Color.white.getRGB(), shown.getRGB(40, 10));

        // Without a background image the size comes from w and h, and bgcolor fills the map.
        m = open("plain", "map w=60 h=30 bgcolor=1,2,3\n", "");
        assertEquals(60, m.getWidth());
        assertEquals(new Color(1, 2, 3).getRGB(), paint(m).getRGB(50, 20));
    }

    @Test
    public void colourConversionAndLabelTables() throws Exception
    {
        Maplet m = open("tables", CONFIG + "map w=10 h=10\n", "");
        assertEquals(Color.red, m.getColor(5, null));
        // Null and "" both select the colours given without a datasource.
        assertEquals(Color.red, m.getColor(5, ""));
        assertEquals(Color.blue, m.getColor(5, "NCOMS"));
        // A datasource's colours do not fall back to the others: 3 is yellow only without a
        // datasource.
        assertEquals(Color.white, m.getColor(3, "NCOMS"));
        assertEquals(Color.white, m.getColor(4, null));
        // The flash-on colour is (205,0,0), not the plain (255,0,0).
        assertEquals(new Color(205, 0, 0), m.getFlashOnColor(5, null));
        assertEquals("Critical", m.getSeverityConversion(5, null));
        assertEquals("Fatal", m.getSeverityConversion(5, "NCOMS"));
        assertEquals("4", m.getSeverityConversion(4, null));
        assertEquals("Load:", m.getEntityMetricLabel("Core"));
        // An entity without a metric entry takes entity.metric.label from the label section.
        assertEquals("Avg:", m.getEntityMetricLabel("Edge"));
        assertEquals("Edge router", m.getEntityLabel("R1NCOMS"));
    }

    @Test
    public void appliesLiveStatus() throws Exception
    {
        // The NCOMS entry paints R1 blue, R2 with its 3 and 0 lines shows yellow, and R3, without
        // events, stays white.
        final Maplet m = open("live", CONFIG + "map w=100 h=20\n"
                              + "item x=0 y=0 w=20 h=20 entity=R1 datasource=NCOMS\n"
                              + "item x=30 y=0 w=20 h=20 entity=R2\nitem x=60 y=0 w=20 h=20 entity=R3\n",
                              "R1,NCOMS,5\nR2,,3\nR2,,0\n", "refresh=3");
        waitFor(() -> pixel(m, 10, 10, Color.blue) && pixel(m, 40, 10, Color.yellow));
        assertTrue(pixel(m, 70, 10, Color.white));

        // stop then start must replace the polling thread; the old one has to end within 5
        // seconds.
        Thread poller = m.runner;
        m.stop();
        m.start();
        poller.join(5000);
        assertFalse(poller.isAlive());
    }

    @Test
    public void reloadsChangedMap() throws Exception
    {
        final Maplet m = open("reload", "map w=10 h=10\nitem x=0\n", "", "refresh=3");
        waitFor(() -> m.timeStamp != 0);
        File map = new File(folder.getRoot(), "reload.map");
        long stamp = map.lastModified();
        write("reload.map", "map w=10 h=10\nitem x=0\nitem x=5\n");
        // Moving the modification time forward marks the map as changed for the next poll.
        map.setLastModified(stamp + 10000);
        waitFor(() -> m.map.size() == 2);
    }

    @Test
    public void serverDownShowsBoxUntilRecovery() throws Exception
    {
        final Maplet m = open("down", "map w=200 h=100\n", "", "refresh=3");
        waitFor(() -> m.timeStamp != 0);
        int port = server.getAddress().getPort();
        // With the server gone the applet sets serverDown, paints a light gray box in the middle
        // and posts a status message; a server on the same port clears it.
        server.stop(0);
        waitFor(() -> m.serverDown);
        assertTrue(pixel(m, 100, 50, Color.lightGray));
        assertTrue(out.toString().contains("status: Server not sending status updates"));
        server = MapServer.start(folder.getRoot(), port);
        waitFor(() -> !m.serverDown);
    }

    @Test
    public void notAuthorisedStopsPolling() throws Exception
    {
        // The map state for this page answers "not auth"; the applet then stops polling, says so
        // in the status line and no longer paints the black background.
        server.createContext("/MapState/denied", exchange -> {
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("not auth".getBytes());
            exchange.close();
        });
        final Maplet m = open("denied", "map w=40 h=40 bgcolor=0,0,0\n", "");
        waitFor(() -> m.stopped);
        assertTrue(out.toString().contains("status: Stopped - no longer able to obtain status"));
        assertTrue(pixel(m, 20, 20, Color.white));
    }

    @Test
    public void hoverShowsLabelHighlightAndUrl() throws Exception
    {
        Maplet m = open("hover", CONFIG + "map w=100 h=40 bgcolor=0,0,0\n"
                        + "item x=0 y=0 w=20 h=20 entity=R1 datasource=NCOMS action=go url=%24%28SERVER%29%2Fhelp.html\n"
                        + "item x=30 y=0 w=20 h=20 entity=R2\n", "");
        // Hovering an item with an action shows its label, then its expanded URL, a hand cursor
        // and a 2-pixel black outline.
        m.mouseMove(null, 5, 5);
        assertTrue(out.toString().contains("status: Edge router\nstatus: " + base + "help.html\n"));
        assertEquals(Cursor.HAND_CURSOR, m.getCursor().getType());
        assertTrue(pixel(m, 0, 0, Color.black) && pixel(m, 1, 1, Color.black));
        // Moving to an item without an action shows only its label, resets the cursor and clears
        // the first item's outline.
        m.mouseMove(null, 35, 5);
        assertTrue(out.toString().endsWith("status: R2\n"));
        assertEquals(Cursor.DEFAULT_CURSOR, m.getCursor().getType());
        assertTrue(pixel(m, 1, 1, Color.white) && pixel(m, 31, 1, Color.black));
    }

    @Test
    public void clickOpensEachAction() throws Exception
    {
        // Item 0 covers (5,5) first but has no action, so the click reaches the Open URL item;
        // E+1%26A decodes to "E 1&A" and is encoded again in the table URL, and E4 without an
        // action opens nothing.
        Maplet m = open("click", "map w=200 h=40\nitem x=0 y=0 w=10 h=10 entity=Top\n"
                        + "item x=0 y=0 w=20 h=20 action=Open+URL url=%24%28SERVER%29%2Fhelp.html\n"
                        + "item x=30 y=0 w=20 h=20 entity=E+1%26A datasource=D action=table\n"
                        + "item x=60 y=0 w=20 h=20 entity=E2 action=Active+Event+List+%28AEL%29\n"
                        + "item x=90 y=0 w=20 h=20 entity=E3 datasource=D action=Light+Weight+Event+List+%28LWEL%29\n"
                        + "item x=120 y=0 w=20 h=20 entity=E4\n", "");
        for (int x = 5; x < 150; x += 30)
            m.mouseDown(null, x, 5);
        // The AEL item has no datasource, so null appears in its URL.
        assertEquals("showDocument " + base + "help.html _blank\n"
                     + "showDocument " + base + "TableView/?map=click&entity=E+1%26A&datasource=D _blank\n"
                     + "showDocument " + base + "AELView/?entity=E2&datasource=null _blank\n"
                     + "showDocument " + base + "lwsel/lwsel.jsp?entityname=E3&datasource=D _blank\n",
                     out.toString().replaceAll("status: .*\n", ""));
    }

    @Test
    public void soundPlaysWhenHighestSeverityRises() throws Exception
    {
        final int[] requests = { 0 };
        server.createContext("/sound/", exchange -> {
            requests[0]++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // R1 at 5 raises the map's highest from -1 with notifyCriticalEvent on, which requests the
        // sound.
        open("sound", "map w=10 h=10\nitem entity=R1\n", "R1,,5\n",
             "notifyCriticalEvent=true", "soundurl=$(SERVER)/sound/alarm.wav");
        waitFor(() -> requests[0] == 1);
    }

    @Test
    public void flashesRaisedItemsWithFlashSet() throws Exception
    {
        String map = CONFIG + "map w=100 h=20\n"
            + "item x=0 y=0 w=20 h=20 entity=R1 datasource=NCOMS flash=true\n"
            + "item x=30 y=0 w=20 h=20 entity=R2\n";
        final Maplet m = open("flash", map, "R1,NCOMS,5\nR2,,5\n", "refresh=3");
        // The flash=true item shows its NCOMS flash colour at some paint, while R2 without flash
        // stays red.
        waitFor(() -> pixel(m, 10, 10, new Color(0, 0, 205)));
        assertTrue(pixel(m, 40, 10, Color.red));

        // Flashing turned off and on again in the map page starts a new flash thread.
        final Thread flasher = m._flasherThread;
        File file = new File(folder.getRoot(), "flash.map");
        long stamp = file.lastModified();
        // flash_enabled false in the reloaded page ends the flash thread.
        write("flash.map", map.replace("flash_enabled,true", "flash_enabled,false"));
        file.setLastModified(stamp + 10000);
        waitFor(() -> !flasher.isAlive());
        write("flash.map", map);
        file.setLastModified(stamp + 20000);
        waitFor(() -> m._flasherThread != null && m._flasherThread.isAlive());
    }

    @Test
    public void monitorPreferencesRelayOutFilterPageUntilDestroyed() throws Exception
    {
        // An AEL page is open alongside; after the map page closes, the registry still lists one
        // applet.
        page(AEL.class.getName(), new String[0]);
        // name=filterpage makes the map lay out its monitors again when monitor preferences
        // change.
        Maplet m = open("monitors", CONFIG + "map w=300 h=60 numCols=2\nmonitor x=0 y=0 w=90 entity=A\n"
                        + "monitor x=100 y=0 w=90 entity=B\nmonitor x=200 y=0 w=90 entity=C\n", "", "name=filterpage");
        // Three lines at 16 pixels plus 6 gives 54.
        assertEquals(54, m.map.getItemAt(0).getBounds().height);

        PreferenceManager.getInstance().setPreference("ael_user_properties_monitor_show_number", "false");
        // With show_number off each monitor is 38 high; with numCols=2 the third moves to a second
        // row at y 48, and the page is asked to resize to 96.
        assertEquals(38, m.map.getItemAt(0).getBounds().height);
        assertEquals(0, m.map.getItemAt(1).getBounds().y);
        assertEquals(48, m.map.getItemAt(2).getBounds().y);
        assertTrue(out.toString().contains("call resize(300, 96)\n"));
        assertEquals(96, m.getHeight());

        AppletPage filter = (AppletPage)pages.lastElement();
        pages.removeElement(filter);
        // Closing the page destroys the applet, so the next change reaches no monitor and prints
        // nothing.
        filter.close();
        assertEquals(1, Collections.list(AppletRegistry.getApplets()).size());
        out.reset();
        PreferenceManager.getInstance().setPreference("ael_user_properties_monitor_show_number", "true");
        assertEquals("", out.toString());
    }
}

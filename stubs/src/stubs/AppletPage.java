/*
 * Stand-in for the browser page that hosts an applet through the Java plug-in: a frame holding the
 * applet, its stub (parameters, document URL, code base) and its context, which prints
 * "showDocument <url> <target>" and "status: <text>" on standard output.
 * Run as: AppletPage <applet class> <document URL> [name=value...]
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class AppletPage implements AppletStub, AppletContext {

    public Applet applet;
    public Frame frame;
    URL document;
    URL codebase;
    Hashtable parameters = new Hashtable();

    public static void main(String[] args) throws Exception {
        open(args);
    }

    public static AppletPage open(String[] args) throws Exception {
        final AppletPage page = new AppletPage();
        page.document = new URL(args[1]);
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            page.parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        String codebase = page.getParameter("codebase");
        page.codebase = new URL(page.document, (codebase == null) ? "." : codebase);
        page.applet = (Applet)Class.forName(args[0]).newInstance();
        page.applet.setStub(page);
        page.frame = new Frame(args[1]);
        page.frame.add(page.applet);
        page.frame.addNotify();
        page.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                page.close();
            }
        });
        page.applet.init();
        page.frame.setVisible(true);
        page.applet.start();
        return page;
    }

    public void close() {
        applet.stop();
        frame.dispose();
        applet.destroy();
    }

    /**
     * Always true here; a browser's stub reports the applet active only from just before start to
     * just before stop.
     */
    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return document;
    }

    public URL getCodeBase() {
        return codebase;
    }

    public String getParameter(String name) {
        return (String)parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        Insets insets = frame.getInsets();
        frame.setSize(width + insets.left + insets.right, height + insets.top + insets.bottom);
        frame.validate();
    }

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    /**
     * Null here and in getApplets; a browser finds this page's applets by name and enumerates
     * them.
     */
    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration getApplets() {
        return null;
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    /**
     * Ignored here; a browser's context keeps each stream under its key for getStream and
     * getStreamKeys.
     */
    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator getStreamKeys() {
        return null;
    }
}

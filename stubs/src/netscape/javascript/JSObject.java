/*
 * Stand-in for the browser's LiveConnect window object, which the Java plug-in hands an applet.
 * A call prints itself on standard output; "resize" resizes the applet as the page's script would.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    private Applet applet;

    private JSObject(Applet applet) {
        this.applet = applet;
    }

    public static JSObject getWindow(Applet applet) {
        return new JSObject(applet);
    }

    public Object call(String function, Object[] args) {
        StringBuffer sb = new StringBuffer("call " + function + "(");
        for (int i = 0; i < args.length; i++)
            sb.append((i == 0 ? "" : ", ") + args[i]);
        System.out.println(sb.append(")"));
        if ("resize".equals(function))
            applet.resize(((Number)args[0]).intValue(), ((Number)args[1]).intValue());
        return null;
    }
}

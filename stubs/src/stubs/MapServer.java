/*
 * Stand-in for the map server, on 127.0.0.1, answering from the files of one folder:
 * /MapPage/<name> is <name>.map; /MapState/<name> is the map file's last-modified time, "|", and
 * one line "entity,datasource,metric,count0,...,count5" per entity and datasource of the rows
 * "entity,datasource,severity" of <name>.events, the metric being their average severity;
 * /Resources/<name>/<file> is <file>.
 * Run as: MapServer <folder> <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class MapServer implements HttpHandler {

    File folder;

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }

    public static HttpServer start(File folder, int port) throws IOException {
        MapServer handler = new MapServer();
        handler.folder = folder;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String[] path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").split("/");
        byte[] body = null;
        if (path.length == 3 && "MapPage".equals(path[1]))
            body = read(new File(folder, path[2] + ".map"));
        else if (path.length == 3 && "MapState".equals(path[1]) && new File(folder, path[2] + ".map").exists())
            body = status(path[2]).getBytes("UTF-8");
        else if (path.length == 4 && "Resources".equals(path[1]))
            body = read(new File(folder, path[3]));
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    byte[] read(File file) throws IOException {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    String status(String name) throws IOException {
        Vector keys = new Vector();
        Hashtable counts = new Hashtable();
        File events = new File(folder, name + ".events");
        List rows = events.isFile() ? Files.readAllLines(events.toPath()) : new Vector();
        for (int i = 0; i < rows.size(); i++) {
            String[] row = ((String)rows.get(i)).split(",", -1);
            if (row.length < 3)
                continue;
            String key = row[0].trim() + "," + row[1].trim();
            if (!counts.containsKey(key)) {
                keys.addElement(key);
                counts.put(key, new int[6]);
            }
            ((int[])counts.get(key))[Integer.parseInt(row[2].trim())]++;
        }
        StringBuffer sb = new StringBuffer(new File(folder, name + ".map").lastModified() + "|\n");
        for (int i = 0; i < keys.size(); i++) {
            int[] c = (int[])counts.get(keys.elementAt(i));
            int n = 0, sum = 0;
            for (int sev = 0; sev < c.length; sev++) {
                n += c[sev];
                sum += sev * c[sev];
            }
            sb.append(keys.elementAt(i) + "," + ((double)sum / n));
            for (int sev = 0; sev < c.length; sev++)
                sb.append("," + c[sev]);
            sb.append("\n");
        }
        return sb.toString();
    }
}

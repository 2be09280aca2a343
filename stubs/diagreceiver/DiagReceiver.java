/*
 * Stand-in for the diagnostics server (not part of the app, not served here): a small receiver
 * on the JDK's HttpServer. It takes diagnostics-v1 POSTs at /diagnostics, prints one line per
 * event and answers 204; a body that is not diagnostics-v1 gets 400.
 *
 * Start it (port 8787, the manifest's endpoint setting):
 *   mvn -q compile exec:java -Dexec.mainClass=diagreceiver.DiagReceiver -Dexec.classpathScope=compile
 */
package diagreceiver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiagReceiver implements AutoCloseable {
    public static final int DEFAULT_PORT = 8787;

    private final HttpServer server;

    public DiagReceiver(int port, PrintStream out) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/diagnostics", exchange -> {
            int status = 204;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                try {
                    JSONObject batch = new JSONObject(body);
                    if (batch.getInt("v") != 1) throw new JSONException("not diagnostics-v1");
                    JSONArray events = batch.getJSONArray("events");
                    for (int i = 0; i < events.length(); i++) out.println(line(events.getJSONObject(i)));
                } catch (JSONException e) {
                    status = 400;
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    /** kind, route, the diary's event kinds and the extra block of one event. */
    private static String line(JSONObject event) throws JSONException {
        StringBuilder sb = new StringBuilder(event.getString("kind"));
        sb.append(" route=").append(event.optString("route", "-"));
        JSONObject diary = event.optJSONObject("diary");
        if (diary != null) {
            JSONArray rows = diary.optJSONArray("events");
            sb.append(" diary=[");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                sb.append(i > 0 ? "," : "").append(rows.getJSONObject(i).optString("kind"));
            }
            sb.append(']');
        }
        return sb.append(" extra=").append(event.optJSONObject("extra")).toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new DiagReceiver(port, System.out);
        System.out.println("diagnostics receiver on http://localhost:" + port + "/diagnostics");
    }
}

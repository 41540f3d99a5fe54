// Replacement for the score, statistics and quiz servers the app posts to (not to be had here).
// Run: java stubs/server/StatsServer.java [port], then start the app with -Diqtest.server=http://127.0.0.1:<port>.
// POST .../submit (testID, score): keeps the score under its testID and answers the statistics.
// POST .../q_stat (testID): answers the statistics of that testID.
// POST .../submit_results (a finished test group's results): keeps them and answers rx=1.
// The statistics are JSON: rx=1, mean, var (population variance) and n of the scores kept, and
// sh=1 once there are MIN_SHOWN of them.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsServer {
    static final int MIN_SHOWN = 3;
    public final Map<String, List<Double>> scores = new HashMap<>();
    public final List<Map<String, String>> results = new ArrayList<>();
    private final HttpServer server;

    public StatsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String reply;
        synchronized (this) {
            if (path.endsWith("/submit_results")) {
                results.add(form);
                reply = "{\"rx\":1}";
            } else if (path.endsWith("/submit") || path.endsWith("/q_stat")) {
                List<Double> kept = scores.computeIfAbsent(String.valueOf(form.get("testID")), k -> new ArrayList<>());
                if (path.endsWith("/submit")) kept.add(Double.parseDouble(form.get("score")));
                reply = statistics(kept);
            } else {
                reply = null;
            }
        }
        byte[] out = (reply == null ? "{\"rx\":0}" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static String statistics(List<Double> kept) {
        double mean = 0, var = 0;
        for (double s : kept) mean += s;
        if (!kept.isEmpty()) mean /= kept.size();
        for (double s : kept) var += (s - mean) * (s - mean);
        if (!kept.isEmpty()) var /= kept.size();
        return "{\"rx\":1,\"mean\":" + mean + ",\"var\":" + var + ",\"n\":" + kept.size()
                + ",\"sh\":" + (kept.size() >= MIN_SHOWN ? 1 : 0) + "}";
    }

    public static void main(String[] args) throws IOException {
        StatsServer s = new StatsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("StatsServer listening on http://127.0.0.1:" + s.port());
    }
}

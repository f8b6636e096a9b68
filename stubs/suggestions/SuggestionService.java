/*
 * Serves suggestion and trending answers over HTTP on the loopback address, loading words.txt and
 * starting the server inside the constructor. Both handlers are synchronized because they share
 * asked and askedAt, parallel lists matched by index.
 */
package suggestions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the outside search suggestion and trending services, on this machine.
 * GET /suggest?q=text answers the XML list of suggestion elements the browser reads: queries
 * asked before and lines of words.txt that start with the text. GET /trending answers a page
 * whose textarea holds the words most asked in the last hour, space separated.
 */
public class SuggestionService {
    private static final long HOUR = 60 * 60 * 1000;
    private final List<String> words = new ArrayList<>();
    private final List<String> asked = new ArrayList<>();
    private final List<Long> askedAt = new ArrayList<>();
    private final HttpServer server;

    public SuggestionService(int port) throws IOException {
        try (InputStream in = SuggestionService.class.getResourceAsStream("words.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.trim().isEmpty()) {
                    words.add(line.trim());
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/suggest", this::suggest);
        server.createContext("/trending", this::trending);
        server.start();
    }

    /** The base address to give the browser's serviceAddress setting. */
    public String address() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void suggest(HttpExchange exchange) throws IOException {
        String query = "";
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith("q=")) {
                query = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8).trim().toLowerCase();
            }
        }
        Set<String> matches = new LinkedHashSet<>();
        for (String earlier : asked) {
            if (earlier.startsWith(query) && !earlier.equals(query)) {
                matches.add(earlier);
            }
        }
        for (String word : words) {
            if (word.toLowerCase().startsWith(query)) {
                matches.add(word);
            }
        }
        if (!query.isEmpty()) {
            asked.add(query);
            askedAt.add(System.currentTimeMillis());
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
        for (String match : matches) {
            xml.append("<CompleteSuggestion><suggestion data=\"").append(escape(match)).append("\"/></CompleteSuggestion>");
        }
        send(exchange, "text/xml; charset=UTF-8", xml.append("</toplevel>").toString());
    }

    private synchronized void trending(HttpExchange exchange) throws IOException {
        Map<String, Integer> counts = new TreeMap<>();
        long since = System.currentTimeMillis() - HOUR;
        for (int i = 0; i < asked.size(); i++) {
            if (askedAt.get(i) >= since) {
                for (String word : asked.get(i).split("\\s+")) {
                    counts.merge(word, 1, Integer::sum);
                }
            }
        }
        // Equal counts keep the TreeMap's alphabetical order, since the sort is stable, before the
        // first twelve are taken.
        String terms = counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(12)
                .map(Map.Entry::getKey).collect(Collectors.joining(" "));
        send(exchange, "text/html; charset=UTF-8", "<html><body>\n<textarea>" + escape(terms) + "</textarea>\n</body></html>\n");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

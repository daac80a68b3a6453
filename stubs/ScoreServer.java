import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online score server, which can't be had: a small working replacement
 * on loopback. It takes the game's request ?name&score&table&mobile&hash, checks the hash, keeps
 * each name's best score per table (in memory) and answers the sent entry's place (0 when only
 * downloading), then the table's top five as name&score pairs, best first.
 *
 * Start: java stubs/ScoreServer.java [port]   (port 80 by default, as the game's URL names none)
 */
public class ScoreServer {
    /**
     * the score of an empty slot: 999999 minus a time of 0
     */
    private static final int EMPTY_SCORE = 999999;

    private final Map<Integer, Map<String, Integer>> tables = new HashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        new ScoreServer().start(port);
        System.out.println("score server on loopback port " + port);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String[] fields = query == null ? new String[0] : query.split("&", -1);
        String answer = null;

        if (fields.length == 5) {
            answer = answer(fields[0], fields[1], fields[2], fields[3], fields[4]);
        }
        byte[] body = (answer == null ? "bad request" : answer).getBytes("UTF-8");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Returns the answer to one request, or null when it is malformed or its hash doesn't match.
     */
    synchronized String answer(String name, String score, String table, String mobile, String hash) {
        int points;
        int tableNumber;
        try {
            points = Integer.parseInt(score);
            tableNumber = Integer.parseInt(table);
            if (Integer.parseInt(hash) != (name + score + table + mobile).hashCode()) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (tableNumber < 1 || tableNumber > 12) {
            return null;
        }

        Map<String, Integer> entries = tables.computeIfAbsent(tableNumber, k -> new HashMap<>());
        boolean sending = !name.equals("0");

        if (sending && points > entries.getOrDefault(name, -1)) {
            entries.put(name, points);
        }

        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(entries.entrySet());
        ranked.sort((a, b) -> b.getValue() - a.getValue());

        StringBuilder out = new StringBuilder();
        int place = 0;
        for (int i = 0; sending && i < ranked.size(); i++) {
            if (ranked.get(i).getKey().equals(name)) {
                place = i + 1;
            }
        }
        out.append(place);

        for (int i = 0; i < 5; i++) {
            if (i < ranked.size()) {
                out.append('&').append(ranked.get(i).getKey()).append('&').append(ranked.get(i).getValue());
            } else {
                out.append("&&").append(EMPTY_SCORE);
            }
        }
        return out.toString();
    }
}

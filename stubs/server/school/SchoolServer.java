// Stand-in for the academy's school server (school-after.example, attendance.example), which can't be had here.
// Serves find_hk_code.aspx (login) and CARD_CHK1.aspx (attendance check) from a small data file, answering with
// <span id="LabelN"> fields as an ASP.NET page does; a label that is not set keeps the text "Label".
// Start: java stubs/server/school/SchoolServer.java [port] [data file]; point the app at it as an HTTP proxy.
package school;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class SchoolServer {
    /** id → {password, academy code, academy name} */
    private final Map<String, String[]> accounts = new HashMap<>();
    /** academy code + " " + card number → {name, class, ban} */
    private final Map<String, String[]> cards = new HashMap<>();
    /** how often each card was checked: odd counts are 입실, even ones 퇴실 */
    private final Map<String, Integer> checks = new HashMap<>();

    public static HttpServer start(int port, Path data) throws IOException {
        SchoolServer school = new SchoolServer();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("account")) school.accounts.put(f[1], new String[]{f[2], f[3], f[4]});
            if (f[0].equals("card")) school.cards.put(f[1] + " " + f[2], new String[]{f[3], f[4], f[5]});
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/school_after/find_hk_code.aspx", exchange -> answer(exchange, school.login(query(exchange))));
        server.createContext("/school_after/CARD_CHK1.aspx", exchange -> answer(exchange, school.check(query(exchange))));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, Path.of(args.length > 1 ? args[1] : "stubs/server/school.tsv"));
        System.out.println("School server stand-in on 127.0.0.1:" + port);
    }

    private String login(Map<String, String> query) {
        String[] account = accounts.get(query.getOrDefault("id", ""));
        if (account == null || !account[0].equals(query.get("pass"))) return page(false, null, null);
        return page(false, account[1], account[2]);
    }

    private String check(Map<String, String> query) {
        String campus = query.getOrDefault("CampusNo", "");
        if (accounts.values().stream().noneMatch(account -> account[1].equals(campus))) {
            return page(false, null, null, null, null, null);
        }
        String key = campus + " " + query.getOrDefault("User_RFID1", "");
        String[] card = cards.get(key);
        if (card == null) return page(true, null, null, null, null, "미등록");
        int count = checks.merge(key, 1, Integer::sum);
        return page(true, card[0], query.get("User_RFID1"), card[1], card[2], count % 2 == 1 ? "입실" : "퇴실");
    }

    /** An ASP.NET-like page with Label1, Label2, ... holding the given texts; with div, the labels stand in a div. */
    private static String page(boolean div, String... labels) {
        StringBuilder html = new StringBuilder("<html><body><form method=\"post\">\n");
        if (div) html.append("<div>\n");
        for (int i = 0; i < labels.length; i++) {
            String text = labels[i] == null ? "Label" : labels[i];
            html.append("<span id=\"Label").append(i + 1).append("\">").append(text).append("</span><br />\n");
        }
        if (div) html.append("</div>\n");
        return html.append("</form></body></html>\n").toString();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    public static void answer(HttpExchange exchange, String page) throws IOException {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stub site for tests and the README start: a small local stand-in for the video site and the video host the app reads, built from site.txt.
package stubsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

public final class StubSite {
    private static final int PAGE_SIZE = 2;
    private static final String HTML = "text/html; charset=utf-8";
    private static final String JSON = "application/json";

    private record Title(String id, String name, String alias, String type, String status, String aired,
                         List<String> genres, String episode, List<String> labels, List<String> lists,
                         int colour, String description, List<Server> servers) {}
    private record Server(int number, String name, List<Episode> episodes) {}
    private record Episode(String id, String label, String titleId) {}
    private record Reply(int status, String type, byte[] body) {}

    private final Map<String, Title> titles = new LinkedHashMap<>();
    private final Map<String, Episode> episodes = new HashMap<>();
    private final Set<String> broken = new HashSet<>();
    private final Set<String> gone = new HashSet<>();
    private final List<String> qualities = new ArrayList<>();
    private final HttpServer http;
    private final String base;

    private StubSite(int port) throws IOException {
        load();
        http = HttpServer.create(new InetSocketAddress(port), 0);
        base = "http://localhost:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
    }

    public static StubSite start(int port) throws IOException {
        StubSite site = new StubSite(port);
        site.http.start();
        return site;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubSite site = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stub site at " + site.base);
    }

    private void load() throws IOException {
        InputStream in = Objects.requireNonNull(StubSite.class.getResourceAsStream("/stubsite/site.txt"), "site.txt");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                switch (f[0]) {
                    case "title" -> titles.put(f[1], new Title(f[1], f[2], f[3], f[4], f[5], f[6], split(f[7]),
                            f[8], split(f[9]), split(f[10]), Integer.parseInt(f[11].substring(1), 16), f[12],
                            new ArrayList<>()));
                    case "server" -> {
                        Title title = titles.get(f[1]);
                        Server server = new Server(Integer.parseInt(f[2]), f[3], new ArrayList<>());
                        for (String entry : split(f[4])) {
                            String[] labelAndId = entry.split(":", 2);
                            Episode episode = new Episode(labelAndId[1], labelAndId[0], title.id());
                            server.episodes().add(episode);
                            episodes.put(episode.id(), episode);
                        }
                        title.servers().add(server);
                    }
                    case "broken" -> broken.add(f[1]);
                    case "gone" -> gone.add(f[1]);
                    case "qualities" -> qualities.addAll(split(f[1]));
                    default -> throw new IOException("bad line in site.txt: " + line);
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Reply reply = route(exchange.getRequestURI().getRawPath(), query(exchange.getRequestURI().getRawQuery()));
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.status(), reply.body().length);
            exchange.getResponseBody().write(reply.body());
        } finally {
            exchange.close();
        }
    }

    private Reply route(String path, Map<String, String> query) throws IOException {
        String page = query.getOrDefault("page", "");
        int n = page.matches("\\d{1,6}") ? Math.max(1, Integer.parseInt(page)) : 1;
        String last = decode(path.substring(path.lastIndexOf('/') + 1));
        if (path.equals("/updated") || path.equals("/newest") || path.equals("/schedule")) {
            return html(listPage(t -> t.lists().contains(path.substring(1)), n, path, ""));
        } else if (under(path, "/genre/")) {
            return html(listPage(t -> t.genres().stream().anyMatch(last::equalsIgnoreCase), n, path, ""));
        } else if (path.equals("/search")) {
            String keyword = query.getOrDefault("keyword", "");
            return html(listPage(t -> t.name().toLowerCase().contains(keyword.toLowerCase()), n, path,
                    "&keyword=" + URLEncoder.encode(keyword, StandardCharsets.UTF_8)));
        } else if (under(path, "/watch/")) {
            return html(watchPage(titles.get(last.substring(last.lastIndexOf('.') + 1))));
        } else if (under(path, "/ajax/film/servers/")) {
            Title title = titles.get(last);
            return json("{\"html\": \"" + jsonEscape(title == null ? "" : serversHtml(title)) + "\"}");
        } else if (path.equals("/ajax/episode/info")) {
            Episode episode = playable(query.get("id"));
            return json(episode == null ? "{\"error\": \"not found\"}"
                    : "{\"target\": \"" + jsonEscape(base + "/embed/" + episode.id()) + "\"}");
        } else if (under(path, "/embed/") && playable(last) != null) {
            String name = escape(episodeName(playable(last)));
            return html(document(name, "", "<h1>" + name + "</h1><p>Embedded player stand-in.</p>"));
        } else if (path.equals("/v1/remote.php")) {
            String url = query.getOrDefault("url", "");
            String prefix = base + "/embed/";
            Episode episode = url.startsWith(prefix) ? playable(url.substring(prefix.length())) : null;
            return json(episode == null || !"add".equals(query.get("ac")) ? "{\"status\": 404}"
                    : "{\"status\": 200, \"result\": {\"new_id\": \"" + jsonEscape(episode.id()) + "\"}}");
        } else if (under(path, "/d/")) {
            return html(downloadPage(gone.contains(last) ? null : playable(last)));
        } else if (under(path, "/img/") && last.endsWith(".png") && titles.containsKey(last.replace(".png", ""))) {
            return new Reply(200, "image/png", png(titles.get(last.replace(".png", "")).colour()));
        }
        return new Reply(404, HTML, document("Not Found", "", "Not Found").getBytes(StandardCharsets.UTF_8));
    }

    /** A title list: the cards of one page and the pager the app reads. */
    private String listPage(Predicate<Title> filter, int page, String path, String suffix) {
        List<Title> all = titles.values().stream().filter(filter).toList();
        int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        StringBuilder b = new StringBuilder();
        for (Title t : all.subList(Math.min(all.size(), (page - 1) * PAGE_SIZE), Math.min(all.size(), page * PAGE_SIZE))) {
            String slug = t.name().toLowerCase().replaceAll("[^a-z0-9]+", "-");
            b.append("<a class=\"poster\" href=\"" + base + "/watch/" + slug + "." + t.id() + "\">")
                    .append("<img src=\"" + base + "/img/" + t.id() + ".png\" alt=\"" + escape(t.name()) + "\">");
            if (!t.episode().isEmpty()) {
                b.append("<div class=\"ep\">" + escape(t.episode()) + "</div>");
            }
            for (String label : t.labels()) {
                b.append("<div class=\"" + label.toLowerCase() + "\">" + escape(label) + "</div>");
            }
            b.append("</a>\n");
        }
        b.append("<div class=\"paging-wrapper\">");
        for (int i = 1; i <= pages; i++) {
            b.append("<a href=\"" + escape(base + path + "?page=" + i + suffix) + "\">" + i + "</a>");
        }
        String next = page < pages ? base + path + "?page=" + (page + 1) + suffix : "";
        b.append("<a href=\"" + escape(next) + "\">Next</a><form><input placeholder=\"" + page + "\"></form></div>");
        return document("Page " + page, "", b.toString());
    }

    private String watchPage(Title t) {
        if (t == null) {
            return document("Error 404", "", "<p>Not found.</p>");
        }
        String head = "<link rel=\"canonical\" href=\"" + base + "/watch/" + t.id() + "\">";
        return document(escape(t.name()), head, "<div class=\"row\">"
                + "<img src=\"" + base + "/img/" + t.id() + ".png\" alt=\"" + escape(t.name()) + "\">"
                + "<p class=\"alias\">" + escape(t.alias()) + "</p>"
                + "<div class=\"desc\"><div class=\"long\">" + escape(t.description()) + "</div></div>"
                + "<dl><dt>Type:</dt><dd>" + escape(t.type()) + "</dd><dt>Date aired:</dt><dd>" + escape(t.aired())
                + "</dd><dt>Status:</dt><dd>" + escape(t.status()) + "</dd><dt>Genre:</dt><dd>"
                + escape(String.join(", ", t.genres())) + "</dd></dl></div>");
    }

    private String serversHtml(Title t) {
        StringBuilder tabs = new StringBuilder();
        StringBuilder lists = new StringBuilder();
        for (Server s : t.servers()) {
            tabs.append("<span class=\"" + (s == t.servers().get(0) ? "tab active" : "tab") + "\" data-name=\""
                    + s.number() + "\">" + escape(s.name()) + "</span>");
            lists.append("<div data-name=\"" + s.number() + "\"><ul>");
            for (Episode e : s.episodes()) {
                lists.append("<li><a data-id=\"" + escape(e.id()) + "\">" + escape(e.label()) + "</a></li>");
            }
            lists.append("</ul></div>");
        }
        return tabs.append(lists).toString();
    }

    private String downloadPage(Episode episode) {
        if (episode == null) {
            return document("404", "", "<p>Video not found.</p>");
        }
        List<String> links = qualities.stream().map(quality -> "<a id=\"button-download\" href=\"" + base + "/video/"
                + escape(episode.id()) + "-" + quality + ".mp4\">Download " + quality + "</a>").toList();
        return document("Download " + escape(episodeName(episode)), "", String.join("\n", links));
    }

    private String episodeName(Episode episode) {
        return titles.get(episode.titleId()).name() + ", episode " + episode.label();
    }

    /** A whole HTML page; title and head are already escaped. */
    private static String document(String title, String head, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title>" + head
                + "</head>\n<body>\n" + body + "\n</body></html>\n";
    }

    /** Whether path is prefix followed by one non-empty segment. */
    private static boolean under(String path, String prefix) {
        return path.startsWith(prefix) && path.length() > prefix.length() && path.indexOf('/', prefix.length()) < 0;
    }

    /** A known episode that is not flagged broken, else null. */
    private Episode playable(String id) {
        return id == null || broken.contains(id) ? null : episodes.get(id);
    }

    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(80, 112, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[80 * 112];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, 80, 112, pixels, 0, 80);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return map;
    }

    private static List<String> split(String list) {
        return list.isEmpty() ? List.of() : Arrays.stream(list.split(",")).map(String::trim).toList();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    private static Reply html(String body) {
        return new Reply(200, HTML, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(String body) {
        return new Reply(200, JSON, body.getBytes(StandardCharsets.UTF_8));
    }
}

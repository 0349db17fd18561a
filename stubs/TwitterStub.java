// Stand-in for the twitter.com XML API that the Twitter window calls: not Twitter's server, a small
// replacement for running and testing the window on this machine. Serves http on 127.0.0.1:80 and
// https on 127.0.0.1:443 (the twitter.com certificate in twitter.p12), from a state seeded by the data
// file (data.txt); hosts and twitter.p12 point a JVM's twitter.com at it.
// Run: java stubs/TwitterStub.java [data file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TwitterStub {
    record User(long id, String screenName, String name, String location, String description, String uri,
            boolean isProtected, String password) {}
    record Status(long id, User user, long created, String text) {}

    static final Map<String, User> users = new HashMap<>();
    static final Map<String, Set<String>> follows = new HashMap<>();
    static final List<Status> statuses = new ArrayList<>();
    static final Pattern SHOW = Pattern.compile("/statuses/show/(\\d+)\\.xml");
    static final Pattern IMAGE = Pattern.compile("/images/(\\w+)\\.png");
    static final Pattern PAGE = Pattern.compile("/(\\w+)/with_friends");

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/data.txt");
        long start = System.currentTimeMillis();
        for (String line : Files.readAllLines(data)) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user" -> users.put(f[2], new User(Long.parseLong(f[1]), f[2], f[3], f[4], f[5], f[6],
                        Boolean.parseBoolean(f[7]), f[8]));
                case "follow" -> follows.computeIfAbsent(f[1], k -> new HashSet<>()).add(f[2]);
                case "status" -> statuses.add(new Status(Long.parseLong(f[1]), users.get(f[2]),
                        start + Long.parseLong(f[3]) * 60000, f[4]));
                default -> { }
            }
        }
        char[] password = "ralnolor".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(data.resolveSibling("twitter.p12").toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : List.of(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https)) {
            server.createContext("/", TwitterStub::handle);
            server.start();
        }
        System.out.println("Twitter stand-in ready");
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            User user = credentials(ex);
            Matcher m;
            if ((m = IMAGE.matcher(path)).matches() && users.containsKey(m.group(1))) {
                // Every known user gets a drawn 48-by-48 picture tinted by the user's id, where
                // the real service returns the picture the user uploaded.
                BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.getHSBColor(users.get(m.group(1)).id() * 0.29f, 0.6f, 0.9f));
                g.fillRect(0, 0, 48, 48);
                g.setColor(Color.WHITE);
                g.fillOval(12, 8, 24, 24);
                g.fillOval(4, 34, 40, 30);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                reply(ex, 200, "image/png", png.toByteArray());
            } else if ((m = SHOW.matcher(path)).matches()) {
                long id = Long.parseLong(m.group(1));
                Status s = statuses.stream().filter(t -> t.id() == id).findFirst().orElse(null);
                if (s == null) reply(ex, 404, "text/plain", "Not found");
                else if (s.user().isProtected() && (user == null || !timeline(user).contains(s))) reply(ex, 401, "text/plain", "Could not authenticate you.");
                else reply(ex, 200, "text/xml", xml(s));
            } else if (user == null) {
                reply(ex, 401, "text/plain", "Could not authenticate you.");
            } else if (path.equals("/account/verify_credentials")) {
                reply(ex, 200, "text/plain", "Authorized");
            } else if (path.equals("/statuses/friends_timeline.xml")) {
                String since = URLDecoder.decode(ex.getRequestURI().getRawQuery().replaceFirst("^since=", ""), StandardCharsets.UTF_8);
                long after = format("EEE, d MMM yyyy HH:mm:ss z").parse(since).getTime();
                StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<statuses>\n");
                for (Status s : timeline(user)) if (s.created() > after) body.append(xml(s));
                reply(ex, 200, "text/xml", body.append("</statuses>\n").toString());
            } else if (path.equals("/statuses/update.xml") && ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = new HashMap<>();
                for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = field.split("=", 2);
                    form.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
                }
                long id = statuses.stream().mapToLong(Status::id).max().orElse(0) + 1;
                Status s = new Status(id, user, System.currentTimeMillis(), form.getOrDefault("status", ""));
                statuses.add(s);
                reply(ex, 200, "text/xml", xml(s));
            } else if ((m = PAGE.matcher(path)).matches() && users.containsKey(m.group(1))) {
                StringBuilder body = new StringBuilder("<html><body><ol>\n");
                for (Status s : timeline(users.get(m.group(1)))) {
                    body.append("<li id=\"status_").append(s.id()).append("\">").append(escape(s.user().screenName()))
                            .append(": ").append(escape(s.text())).append("</li>\n");
                }
                reply(ex, 200, "text/html", body.append("</ol></body></html>\n").toString());
            } else {
                reply(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", e.toString());
        }
    }

    /** The user's own statuses and those of the users it follows, newest first. */
    static List<Status> timeline(User user) {
        Set<String> followed = follows.getOrDefault(user.screenName(), Set.of());
        return statuses.stream().filter(s -> s.user() == user || followed.contains(s.user().screenName()))
                .sorted((a, b) -> Long.compare(b.created(), a.created())).toList();
    }

    /** The user of the request's Basic credentials, or null when there are none or they are wrong. */
    static User credentials(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        User user = users.get(pair[0]);
        return user != null && pair.length == 2 && user.password().equals(pair[1]) ? user : null;
    }

    static String xml(Status s) {
        User u = s.user();
        return "<status>\n  <created_at>" + format("EEE MMM d HH:mm:ss Z yyyy").format(s.created())
                + "</created_at>\n  <id>" + s.id() + "</id>\n  <text>" + escape(s.text()) + "</text>\n  <user>\n    <id>"
                + u.id() + "</id>\n    <name>" + escape(u.name()) + "</name>\n    <screen_name>" + u.screenName()
                + "</screen_name>\n    <location>" + escape(u.location()) + "</location>\n    <description>"
                + escape(u.description()) + "</description>\n    <profile_image_url>http://twitter.com/images/"
                + u.screenName() + ".png</profile_image_url>\n    <uri>" + escape(u.uri()) + "</uri>\n    <protected>"
                + u.isProtected() + "</protected>\n  </user>\n</status>\n";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("text") ? "; charset=utf-8" : ""));
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}

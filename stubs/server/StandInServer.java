// A stand-in for the product's web server (NOT the real one). It serves only the three calls
// the app makes (app.auth.network): GET /{tenant}/version.txt, POST /{tenant}/Account/Authenticate
// and GET /{tenant}/startup/wakeup. Everything else answers 404. JDK only, no org.json.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    /** Paths ("METHOD /path") of the requests received, in order (thread-safe list). */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final String version;
    private final Map<String, String> users;
    private final Set<String> tenants;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StandInServer(InetSocketAddress address, String version, Map<String, String> users, String... tenants)
            throws IOException {
        this.version = version;
        this.users = new HashMap<>(users);
        this.tenants = new HashSet<>(Arrays.asList(tenants));
        http = HttpServer.create(address, 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static StandInServer start(InetSocketAddress address, String version, Map<String, String> users,
            String... tenants) throws IOException {
        StandInServer server = new StandInServer(address, version, users, tenants);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + path);
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String[] parts = path.split("/", 3); // "", tenant, rest
            String call = parts.length == 3 && tenants.contains(parts[1]) ? method + " " + parts[2] : "";
            switch (call) {
                case "GET version.txt":
                    send(exchange, 200, "text/plain", version);
                    break;
                case "GET startup/wakeup":
                    send(exchange, 200, "text/plain", "awake");
                    break;
                case "POST Account/Authenticate":
                    send(exchange, 200, "application/json", authenticate(body));
                    break;
                default:
                    send(exchange, 404, "text/plain", "Not found");
            }
        }
    }

    private String authenticate(String body) {
        Map<String, String> fields;
        try {
            fields = new JsonReader(body).readFlatObject();
        } catch (RuntimeException e) { // not JSON, or not a flat object
            return "{\"ErrorCode\":500}";
        }
        String user = fields.get("UserName");
        String password = fields.get("Password");
        if (user == null || password == null) {
            return "{\"ErrorCode\":500}";
        }
        return password.equals(users.get(user)) ? "{\"Token\":\"" + UUID.randomUUID() + "\"}" : "{\"ErrorCode\":401}";
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads one flat JSON object: keeps its string fields, skips number/true/false/null ones. */
    private static final class JsonReader {
        private static final Pattern LITERAL =
                Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][-+]?\\d+)?|true|false|null");
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Map<String, String> readFlatObject() {
            Map<String, String> fields = new HashMap<>();
            expect('{');
            if (peek() != '}') {
                do {
                    String key = readString();
                    expect(':');
                    if (peek() == '"') {
                        fields.put(key, readString());
                    } else {
                        Matcher literal = LITERAL.matcher(s).region(i, s.length());
                        if (!literal.lookingAt()) {
                            throw new IllegalArgumentException("bad value at " + i);
                        }
                        i = literal.end();
                    }
                } while (accept(','));
            }
            expect('}');
            if (peek() != 0) {
                throw new IllegalArgumentException("trailing data at " + i);
            }
            return fields;
        }

        private String readString() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) { // past the end: exception
                if (c < 0x20) {
                    throw new IllegalArgumentException("control character in string at " + i);
                }
                if (c == '\\') {
                    c = s.charAt(i++);
                    int simple = "\"\\/bfnrt".indexOf(c);
                    if (simple >= 0) {
                        c = "\"\\/\b\f\n\r\t".charAt(simple);
                    } else if (c == 'u') {
                        int code = 0;
                        for (int end = i + 4; i < end; i++) {
                            int digit = "0123456789abcdef".indexOf(Character.toLowerCase(s.charAt(i)));
                            if (digit < 0) {
                                throw new IllegalArgumentException("bad \\u escape at " + i);
                            }
                            code = code * 16 + digit;
                        }
                        c = (char) code;
                    } else {
                        throw new IllegalArgumentException("bad escape at " + i);
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        /** Skips whitespace and returns the next character, or 0 at the end. */
        private char peek() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            return i < s.length() ? s.charAt(i) : 0;
        }

        private boolean accept(char c) {
            boolean found = peek() == c;
            i += found ? 1 : 0;
            return found;
        }

        private void expect(char c) {
            if (!accept(c)) {
                throw new IllegalArgumentException("expected '" + c + "' at " + i);
            }
        }
    }

    /** Args: port version tenant user:password [user:password ...]. Runs until killed. */
    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: java StandInServer.java port version tenant user:password [user:password ...]");
            System.exit(2);
        }
        Map<String, String> users = new HashMap<>();
        for (String pair : Arrays.copyOfRange(args, 3, args.length)) {
            String[] userAndPassword = pair.split(":", 2);
            users.put(userAndPassword[0], userAndPassword.length == 2 ? userAndPassword[1] : "");
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        start(new InetSocketAddress(loopback, Integer.parseInt(args[0])), args[1], users, args[2]);
        System.out.println("Stand-in server (not the real one) listening on http://" + loopback.getHostAddress()
                + ":" + args[0] + "/" + args[2] + "/ (version " + args[1] + ")");
    }
}

/*
 * A stand-in for the document service, for tests and local runs: a small HTTP server on 127.0.0.1
 * that checks Basic authorization, keeps document instances in memory with the JPEG uploaded for
 * each side and the barcode text, and classifies a front from its image's proportions.
 */
package document;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DocumentServer {
    /** What one document instance holds. */
    public static final class Instance {
        /** JPEG bytes by side: 0 front, 1 back. */
        public final Map<Integer, byte[]> images = new ConcurrentHashMap<>();
        /** The HTTP method of the last image upload, e.g. "PUT" for a retry. */
        public volatile String lastImageMethod;
        public volatile String barcode;
    }

    private static final String ROOT = "/AssureIDService/Document/";
    private static final Pattern PATH = Pattern.compile(Pattern.quote(ROOT) + "([^/]+)/(Image|Classification|Barcode)");
    private static final Pattern SIDE = Pattern.compile("(?:^|&)side=([01])(?:&|$)");

    private final Map<String, Instance> instances = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String authorization;

    /** Starts listening on 127.0.0.1:port (0 picks a free port). */
    public DocumentServer(int port, String user, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    /** The value for the credential's idEndpoint. */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** Creates an instance as POST .../Document/Instance does, and returns its id. */
    public String createInstance() {
        String id = UUID.randomUUID().toString();
        instances.put(id, new Instance());
        return id;
    }

    /** The instance with that id, or null. */
    public Instance instance(String id) { return instances.get(id); }
    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex);
            if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"document\"");
                send(ex, 401, null); return;
            }
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (path.equals(ROOT + "Instance") && method.equals("POST")) { send(ex, 200, "\"" + createInstance() + "\""); return; }
            Matcher m = PATH.matcher(path);
            Instance instance = m.matches() ? instances.get(m.group(1)) : null;
            if (instance == null) { send(ex, 404, null); return; }
            switch (m.group(2) + " " + method) {
                case "Image POST": case "Image PUT":
                    Matcher side = SIDE.matcher(String.valueOf(ex.getRequestURI().getQuery()));
                    if (!side.find() || body.length == 0) { send(ex, 400, null); return; }
                    // 201 when the side is newly stored, 204 when it replaces what the side held.
                    boolean replaced = instance.images.put(Integer.parseInt(side.group(1)), body) != null;
                    instance.lastImageMethod = method;
                    send(ex, replaced ? 204 : 201, null); return;
                case "Classification GET":
                    byte[] front = instance.images.get(0);
                    if (front == null) { send(ex, 404, null); return; }
                    String type = classify(front);  // 422 when the proportions fit neither
                    send(ex, type == null ? 422 : 200, type == null ? null : "{\"type\": \"" + type + "\"}"); return;
                case "Barcode POST":
                    Object barcode = new ObjectMapper().readValue(body, Map.class).get("barcode");
                    if (!(barcode instanceof String)) { send(ex, 400, null); return; }
                    instance.barcode = (String) barcode;
                    send(ex, 201, null); return;
                default:
                    send(ex, 405, null);
            }
        } finally { ex.close(); }
    }

    /** "ID card" for ID-1 card proportions (85.6 x 54 mm), "Passport" for a passport page (125 x 88 mm). */
    static String classify(byte[] jpeg) {
        int[] size = jpegSize(jpeg);
        if (size == null) return null;
        double aspect = (double) Math.max(size[0], size[1]) / Math.max(1, Math.min(size[0], size[1]));
        if (Math.abs(aspect - 1.586) < 0.06) return "ID card";
        if (Math.abs(aspect - 1.42) < 0.06) return "Passport";
        return null;
    }

    /** {width, height} from the JPEG's start-of-frame marker, or null if it is not a JPEG. */
    static int[] jpegSize(byte[] b) {
        if (b.length < 4 || (b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8) return null;
        for (int i = 2; i + 8 < b.length && (b[i] & 0xFF) == 0xFF; i += 2 + u16(b, i + 2)) {
            int marker = b[i + 1] & 0xFF;
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
                return new int[] {u16(b, i + 7), u16(b, i + 5)};
        }
        return null;
    }

    private static int u16(byte[] b, int i) { return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF); }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** Runs the stand-in alone: DocumentServer port user password. */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) throw new IllegalArgumentException("usage: DocumentServer <port> <user> <password>");
        DocumentServer server = new DocumentServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Document service stand-in at " + server.baseUrl() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}

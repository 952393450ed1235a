package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stand-in for RC Sync in the owner's WordPress flight tool, which can't be had here: a small HTTP
 * server on loopback. It prints single-use 6-digit pairing codes, as the WordPress page shows them,
 * trades a code for a random device key, and takes uploads in blocks (init, chunk, complete) into an
 * inbox folder, checking block order, block size, file size and SHA-256.
 * Start it on its own with the command in README.md.
 */
public final class RcSyncServer {
    private static final int CHUNK = 256 * 1024;
    private static final class Upload {
        final String name;
        final long size;
        final String sha;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int seq;
        Upload(String name, long size, String sha) {
            this.name = name;
            this.size = size;
            this.sha = sha;
        }
    }
    private final SecureRandom random = new SecureRandom();
    private final Set<String> codes = new HashSet<>();
    public final Set<String> keys = new HashSet<>();
    private final Map<Integer, Upload> uploads = new HashMap<>();
    private final Path inbox;
    private final HttpServer http;
    private int nextId = 1;

    public RcSyncServer(int port, Path inbox) throws IOException {
        this.inbox = Files.createDirectories(inbox);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/wp-json/rc-sync/v1";
    }

    public void stop() {
        http.stop(0);
    }

    /** A new single-use pairing code, printed as the WordPress page would show it. */
    public synchronized String newCode() {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        codes.add(code);
        System.out.println("Kopplungscode: " + code);
        return code;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if ("pair".equals(body.getString("op"))) {
                if (!codes.remove(body.getString("code"))) {
                    status = 403;
                    throw new IOException("Kopplungscode ungueltig oder bereits verwendet");
                }
                byte[] key = new byte[32];
                random.nextBytes(key);
                keys.add(hex(key));
                answer = new JSONObject().put("key", hex(key));
            } else if (auth == null || !keys.contains(auth.replaceFirst("^Bearer ", ""))) {
                status = 401;
                throw new IOException("Unbekannter Geraeteschluessel");
            } else {
                answer = upload(body);
            }
        } catch (Exception e) {
            if (status == 200) status = 400;
            answer = new JSONObject();
            try { answer.put("message", e.getMessage()); } catch (Exception ignored) {}
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }

    private JSONObject upload(JSONObject body) throws Exception {
        switch (body.getString("op")) {
            case "init": {
                String name = Paths.get(body.getString("name")).getFileName().toString();
                Path held = inbox.resolve(name);
                if (Files.exists(held) && hex(sha256(Files.readAllBytes(held))).equals(body.getString("sha"))) {
                    return new JSONObject().put("ready", true);
                }
                int id = nextId++;
                uploads.put(id, new Upload(name, body.getLong("size"), body.getString("sha")));
                return new JSONObject().put("ready", false).put("id", id).put("chunk", CHUNK);
            }
            case "chunk": {
                Upload upload = session(body);
                byte[] data = Base64.getDecoder().decode(body.getString("data"));
                if (body.getInt("seq") != upload.seq) throw new IOException("Block ausser der Reihe");
                // Every block is full-size except the last.
                if (data.length != Math.min(CHUNK, upload.size - upload.data.size())) throw new IOException("Falsche Blockgroesse");
                upload.data.write(data);
                upload.seq++;
                return new JSONObject().put("ready", false);
            }
            case "complete": {
                Upload upload = session(body);
                byte[] data = upload.data.toByteArray();
                if (data.length != upload.size || !hex(sha256(data)).equals(upload.sha)) throw new IOException("Groesse oder SHA-256 passt nicht");
                Files.write(inbox.resolve(upload.name), data);
                uploads.remove(body.getInt("id"));
                return new JSONObject().put("ready", true);
            }
            default:
                throw new IOException("Unbekannte Operation");
        }
    }

    private Upload session(JSONObject body) throws Exception {
        Upload upload = uploads.get(body.getInt("id"));
        if (upload == null) throw new IOException("Unbekannte Sitzung");
        return upload;
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return text.toString();
    }

    public static void main(String[] args) throws Exception {
        RcSyncServer server = new RcSyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                Paths.get(args.length > 1 ? args[1] : "rcsync-inbox"));
        System.out.println("RC Sync stand-in: " + server.url() + " (set as the app's \"server\" preference)");
        server.newCode();
    }
}

/*
 * Stand-in for the school portal's server, which can't be had here: a small working replacement
 * on 127.0.0.1 (the JDK's HttpsServer) for the endpoints the app calls. It keeps its state in
 * memory, for the start and the tests to read. app_support.json beside this folder is the version
 * data it serves: edit it to mark the app's version warned or forbidden. It speaks HTTPS, as the
 * portal does (the app counts a link as its server's only over https), with the self-signed
 * certificate in portal.p12, which the build's test JVM trusts.
 */
package jallemex.netpower.no.jallemex.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStub {

    public static final File KEY_STORE = new File("stubs/portal/portal.p12");
    public static final char[] KEY_STORE_PASSWORD = "portal-stub".toCharArray();

    /** The version data served as /app_support.json. */
    public File appSupportJson = new File("stubs/portal/app_support.json");

    /** A file the portal stores. */
    public static class StoredFile {
        public final String id, name, mimeType, session;
        public final byte[] content;

        StoredFile(String id, String name, String mimeType, String session, byte[] content) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.session = session;
            this.content = content;
        }
    }

    private static final byte[] CRLF = {'\r', '\n'};

    private static PortalStub shared;

    private final HttpsServer server;
    /** Each request as "METHOD path body", in the order received. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** Push registrations: token to the registration's JSON plus the session it came with. */
    public final Map<String, JSONObject> pushDevices = new ConcurrentHashMap<>();
    public final Set<String> endedSessions = Collections.synchronizedSet(new HashSet<>());
    public final Map<String, StoredFile> files = new ConcurrentHashMap<>();

    public PortalStub() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** One stand-in for the whole run, started on first use. */
    public static synchronized PortalStub shared() {
        if (shared == null) {
            try {
                shared = new PortalStub();
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return shared;
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A session key is live from its first use until signOut ends it. */
    public boolean isLive(String session) {
        return session != null && !session.isEmpty() && !session.equals("null") && !endedSessions.contains(session);
    }

    public StoredFile storeFile(String session, String name, String mimeType, byte[] content) {
        StoredFile file = new StoredFile(UUID.randomUUID().toString(), name, mimeType, session, content);
        files.put(file.id, file);
        return file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        boolean multipart = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/");
        received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + (multipart ? " [multipart " + body.length + " bytes]" : " " + new String(body, StandardCharsets.UTF_8)));
        try {
            switch (path) {
                case "/app_support.json":
                    respond(exchange, 200, "application/json", Files.readAllBytes(appSupportJson.toPath()));
                    break;
                case "/Api/Web/Common/Notifications/RegisterPushSession": {
                    JSONObject device = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    String token = device.optString("key");
                    if (token.isEmpty()) {
                        respondText(exchange, 200, "tokenInvalid");
                    } else {
                        device.put("session", loginKey(exchange));
                        pushDevices.put(token, device);
                        respondText(exchange, 200, "true");
                    }
                    break;
                }
                case "/Api/Web/Common/Notifications/UnsubscribePushSession": {
                    // Only the session the token was registered with may unsubscribe it.
                    String token = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("key");
                    JSONObject device = pushDevices.get(token);
                    boolean removed = device != null && device.optString("session").equals(loginKey(exchange))
                            && pushDevices.remove(token, device);
                    respondText(exchange, 200, String.valueOf(removed));
                    break;
                }
                case "/api/app/v2/session/signOut": {
                    String session = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("key");
                    boolean wasLive = isLive(session);
                    if (wasLive) {
                        endedSessions.add(session);
                    }
                    respondText(exchange, 200, String.valueOf(wasLive));
                    break;
                }
                case "/api/app/v2/session/cloneSession": {
                    String session = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("key");
                    if (!isLive(session)) {
                        respondText(exchange, 401, "{\"error\":\"session ended\"}");
                    } else {
                        respondText(exchange, 200, new JSONObject().put("key", UUID.randomUUID().toString()).toString());
                    }
                    break;
                }
                case "/api/app/v2/message/uploadAttachment":
                    upload(exchange, body);
                    break;
                case "/api/app/v2/message/downloadAttachment": {
                    JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    StoredFile file = files.get(request.optString("id"));
                    if (!isLive(request.optString("key"))) {
                        respondText(exchange, 401, "session ended");
                    } else if (file == null) {
                        respondText(exchange, 404, "unknown attachment");
                    } else {
                        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.name + "\"");
                        respond(exchange, 200, file.mimeType, file.content);
                    }
                    break;
                }
                default:
                    respondText(exchange, 404, "not found");
            }
        } catch (JSONException e) {
            respondText(exchange, 400, "bad request: " + e.getMessage());
        }
    }

    /** The multipart body's part named "content" becomes a stored file. */
    private void upload(HttpExchange exchange, byte[] body) throws IOException, JSONException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!isLive(query.get("key"))) {
            respondText(exchange, 401, "session ended");
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundaryMatch = Pattern.compile("boundary=(.+)").matcher(String.valueOf(contentType));
        if (!boundaryMatch.find()) {
            respondText(exchange, 400, "not multipart");
            return;
        }
        // With a line break put before the body, every part starts at "\r\n--boundary"
        byte[] data = concat(CRLF, body);
        byte[] delimiter = concat(CRLF, ("--" + boundaryMatch.group(1)).getBytes(StandardCharsets.ISO_8859_1));
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + CRLF.length;
            int headersEnd = indexOf(data, concat(CRLF, CRLF), headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd);
            if (next < 0) {
                break;
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("Content-Type: *([^\\s;]+/[^\\s;]+)").matcher(headers);
            if (name.find() && name.group(1).equals("content") && filename.find()) {
                StoredFile file = storeFile(query.get("key"), filename.group(1), type.find() ? type.group(1) : "application/octet-stream",
                        Arrays.copyOfRange(data, headersEnd + 2 * CRLF.length, next));
                respondText(exchange, 200, new JSONObject().put("id", file.id).put("name", file.name)
                        .put("mimeType", file.mimeType).put("size", file.content.length).toString());
                return;
            }
            start = next;
        }
        respondText(exchange, 400, "no content part");
    }

    private static String loginKey(HttpExchange exchange) {
        Matcher matcher = Pattern.compile("LOGINKEY=([^;]*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        return matcher.find() ? matcher.group(1) : null;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void respondText(HttpExchange exchange, int status, String text) throws IOException {
        respond(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stand-in for the app's own server, which cannot be had: the address that the remote config flag
// "dalnonia_server_address" gives (RemoteConfigManager.serverAddress). AnalyticsUploader posts the analytics
// log there as /log (a serialized LoggingProto$LogEntries), and the cloud sync (CloudBackup through
// AnalyticsUploader.postWithToken, signed with "Authorization: Bearer <token>") posts /gosuk (the user's key
// pair: the first one sent is kept and answered with "ok", later calls get the kept pair), /mkl (labels to
// create, Base64 tags: answers {"tag":"cloudId"}), /dell (cloud ids of deleted labels), /op (entries
// cloudId:checkpoint:Base64 operation list: answers {"cloudId":newCheckpoint}) and /gldi (entries
// cloudId:checkpoint: answers, per label of the user, {"cloudId:Base64 tag":[[position,"op@Base64 list"],...]}
// with the operations after the client's checkpoint).
// It listens on 127.0.0.1 only (port 0 picks a free port), keeps the users' state in memory and records every
// request, so tests can read what the app sent. Run alone: java app.server.AppServerReplacement [port]
package app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppServerReplacement implements Closeable {

    /** One request as the server received it. */
    public static final class Request {
        public final String path;
        public final String token;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String path, String token, Map<String, String> headers, byte[] body) {
            this.path = path;
            this.token = token;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Label {
        final String tag;
        final List<String> operations = new ArrayList<>();

        Label(String tag) {
            this.tag = tag;
        }
    }

    static final class User {
        String keyPair;
        final Map<String, Label> labels = new LinkedHashMap<>();
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, User> users = new HashMap<>();
    private int nextLabelId = 1;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public AppServerReplacement(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** The base address to give the app, e.g. http://127.0.0.1:40123 */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies received on a path, oldest first. */
    public List<byte[]> bodies(String path) {
        List<byte[]> result = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) result.add(request.body);
            }
        }
        return result;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), String.join(",", header.getValue()));
            }
            String authorization = headers.get("authorization");
            String token = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring("Bearer ".length()) : null;
            requests.add(new Request(path, token, headers, body));
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "");
                return;
            }
            if (path.equals("/log")) {
                respond(exchange, body.length > 0 ? 200 : 400, "");
                return;
            }
            if (token == null || token.isEmpty()) {
                respond(exchange, 401, "");
                return;
            }
            String text = new String(body, StandardCharsets.UTF_8);
            String answer;
            synchronized (users) {
                User user = users.computeIfAbsent(token, t -> new User());
                switch (path) {
                    case "/gosuk": answer = storeKeyPair(user, text); break;
                    case "/mkl": answer = makeLabels(user, text); break;
                    case "/dell": answer = deleteLabels(user, text); break;
                    case "/op": answer = addOperations(user, text); break;
                    case "/gldi": answer = labelOperations(user, text); break;
                    default: answer = null;
                }
            }
            if (answer == null) {
                respond(exchange, 404, "");
            } else {
                respond(exchange, 200, answer);
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, "");
        }
    }

    private static String storeKeyPair(User user, String keyPair) {
        if (user.keyPair != null) return user.keyPair;
        if (keyPair.split(",").length != 2) throw new IllegalArgumentException("not a key pair");
        user.keyPair = keyPair;
        return "ok";
    }

    private String makeLabels(User user, String encodedTags) {
        Map<String, String> created = new LinkedHashMap<>();
        for (String encoded : split(encodedTags, ",")) {
            String tag = new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
            String cloudId = null;
            for (Map.Entry<String, Label> label : user.labels.entrySet()) {
                if (label.getValue().tag.equals(tag)) cloudId = label.getKey();
            }
            if (cloudId == null) {
                cloudId = "L" + (nextLabelId++);
                user.labels.put(cloudId, new Label(tag));
            }
            created.put(tag, cloudId);
        }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : created.entrySet()) {
            if (json.length() > 1) json.append(",");
            json.append(DriveReplacement.quote(entry.getKey())).append(":").append(DriveReplacement.quote(entry.getValue()));
        }
        return json.append("}").toString();
    }

    private static String deleteLabels(User user, String cloudIds) {
        for (String cloudId : split(cloudIds, ",")) {
            user.labels.remove(cloudId);
        }
        return "";
    }

    private static String addOperations(User user, String entries) {
        StringBuilder json = new StringBuilder("{");
        for (String entry : split(entries, ",")) {
            String[] parts = entry.split(":");
            if (parts.length != 3) throw new IllegalArgumentException("bad operation entry");
            Label label = user.labels.get(parts[0]);
            if (label == null) continue;
            label.operations.add(parts[2]);
            if (json.length() > 1) json.append(",");
            json.append(DriveReplacement.quote(parts[0])).append(":").append(label.operations.size());
        }
        return json.append("}").toString();
    }

    private static String labelOperations(User user, String checkpoints) {
        Map<String, Long> known = new HashMap<>();
        for (String entry : split(checkpoints, ",")) {
            String[] parts = entry.split(":");
            if (parts.length != 2) throw new IllegalArgumentException("bad checkpoint entry");
            known.put(parts[0], Long.parseLong(parts[1]));
        }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Label> entry : user.labels.entrySet()) {
            Label label = entry.getValue();
            long checkpoint = known.containsKey(entry.getKey()) ? known.get(entry.getKey()) : 0L;
            String folder = entry.getKey() + ":" + Base64.getUrlEncoder()
                    .encodeToString(label.tag.getBytes(StandardCharsets.UTF_8));
            if (json.length() > 1) json.append(",");
            json.append(DriveReplacement.quote(folder)).append(":[");
            boolean first = true;
            for (int position = (int) checkpoint + 1; position <= label.operations.size(); position++) {
                if (!first) json.append(",");
                first = false;
                json.append("[").append(position).append(",")
                        .append(DriveReplacement.quote("op@" + label.operations.get(position - 1))).append("]");
            }
            json.append("]");
        }
        return json.append("}").toString();
    }

    private static List<String> split(String text, String separator) {
        List<String> parts = new ArrayList<>();
        for (String part : text.split(separator)) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts;
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        AppServerReplacement server = new AppServerReplacement(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("App server replacement listening at " + server.address());
    }
}

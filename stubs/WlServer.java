/*
 * Stand-in for the print-queue web server that ServerConnection talks to; the real one cannot be
 * had here. Start it as: java stubs/WlServer.java PORT QUEUE_DIR
 *
 * The queue is the folder: each regular file in it is one job, its file name is the docid, and
 * jobs are listed oldest first. Copying a file into the folder queues it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WlServer {

    private static final String VERSION = "WlServer stub 1.0";
    private static Path queue;

    public static void main(String[] args) throws IOException {
        queue = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", WlServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String action = params.getOrDefault("action", "");
        try {
            switch (action) {
                case "version":
                    text(exchange, "0\n" + VERSION + "\n");
                    break;
                case "list":
                    StringBuilder answer = new StringBuilder("0\n");
                    for (Path job : jobs()) {
                        answer.append(job.getFileName()).append('\n');
                    }
                    text(exchange, answer.toString());
                    break;
                case "delete":
                    Files.delete(job(params.get("docid")));
                    text(exchange, "0\n");
                    break;
                case "deleteall":
                    for (Path job : jobs()) {
                        Files.delete(job);
                    }
                    text(exchange, "0\n");
                    break;
                case "head":
                case "get":
                    Path job = job(params.get("docid"));
                    byte[] body;
                    try (InputStream in = Files.newInputStream(job)) {
                        body = action.equals("head") ? in.readNBytes(1024) : in.readAllBytes();
                    }
                    send(exchange, "application/octet-stream", body);
                    break;
                default:
                    text(exchange, "-1 unknown action\n");
            }
        } catch (IllegalArgumentException | IOException ex) {
            text(exchange, "-1 " + ex.getMessage() + "\n");
        }
    }

    // Regular files of the queue folder, oldest first, then by name.
    private static List<Path> jobs() throws IOException {
        try (Stream<Path> files = Files.list(queue)) {
            return files.filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(WlServer::modified).thenComparing(Path::getFileName))
                    .collect(Collectors.toList());
        }
    }

    private static long modified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException ex) {
            return 0;
        }
    }

    // A docid must be the plain name of a regular file inside the queue folder.
    private static Path job(String docId) {
        Path job = queue.resolve(docId == null ? "" : docId).normalize();
        if (!queue.equals(job.getParent()) || !Files.isRegularFile(job)) {
            throw new IllegalArgumentException("unknown docid");
        }
        return job;
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        send(exchange, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

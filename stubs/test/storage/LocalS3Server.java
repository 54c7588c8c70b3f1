// Stand-in for Amazon S3, used by tests of the "ch" build types: the app's served aws-android-sdk (AmazonS3Client,
// TransferUtility) downloads the manifests, firmware and voice prompts from it once the system property
// "s3.endpoint" holds its address (DownloadHelper reads it where it builds the S3 client).
// An HTTP server on 127.0.0.1 answering path-style GET and HEAD /<bucket>/<key> with the file <root>/<key> (any
// bucket, any credentials), with ETag (MD5), Content-Length and Range; missing keys get S3's NoSuchKey error.
// bytesPerSecond > 0 slows the bodies down so that progress, pause and cancel can be seen.
//   LocalS3Server server = new LocalS3Server(new File("stubs/test/storage"), 0);
//   System.setProperty("s3.endpoint", server.start());  ...  server.stop();
// Or from a shell: java stubs/test/storage/LocalS3Server.java stubs/test/storage 9000
package storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves files under root as S3 objects over loopback HTTP: start binds a server that sends every
 * request through handle, which maps the path's key to a file, applies at most one byte Range and
 * streams the body in chunks, sleeping between chunks when bytesPerSecond is above zero.
 * requestedKeys records the key of every request, refused ones included.
 */
public class LocalS3Server {

    public static final String ENDPOINT_PROPERTY = "s3.endpoint";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final File root;
    private final long bytesPerSecond;
    private final List<String> requestedKeys = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public LocalS3Server(File root, long bytesPerSecond) {
        this.root = root;
        this.bytesPerSecond = bytesPerSecond;
    }

    /** Starts on a free port (or the given one); returns the endpoint, e.g. "http://127.0.0.1:41234". */
    public String start() throws IOException {
        return start(0);
    }

    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The object keys asked for so far, in order. */
    public List<String> getRequestedKeys() {
        return requestedKeys;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            // path-style: /<bucket>/<key>
            String[] parts = path.replaceFirst("^/+", "").split("/", 2);
            String key = parts.length == 2 ? parts[1] : "";
            requestedKeys.add(key);
            // Only reads are served here, whereas S3 also accepts writes such as PUT and DELETE on
            // objects; this stub answers them with 405.
            if (!method.equals("GET") && !method.equals("HEAD")) {
                sendError(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", key);
                return;
            }
            File file = new File(root, key);
            if (key.isEmpty() || key.contains("..") || !file.isFile()) {
                sendError(exchange, 404, "NoSuchKey", "The specified key does not exist.", key);
                return;
            }
            long total = file.length();
            long first = 0;
            long last = total - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            boolean partial = false;
            if (range != null) {
                Matcher m = RANGE.matcher(range.trim());
                if (m.matches()) {
                    if (m.group(1).isEmpty()) {
                        first = Math.max(0, total - Long.parseLong(m.group(2)));
                    } else {
                        first = Long.parseLong(m.group(1));
                        if (!m.group(2).isEmpty()) last = Math.min(last, Long.parseLong(m.group(2)));
                    }
                    if (first >= total || first > last) {
                        exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                        sendError(exchange, 416, "InvalidRange", "The requested range is not satisfiable", key);
                        return;
                    }
                    partial = true;
                }
            }
            long length = last - first + 1;
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("ETag", "\"" + md5(file) + "\"");
            exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
            exchange.getResponseHeaders().set("Content-Type", key.endsWith(".json") ? "application/json" : "application/octet-stream");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (partial) exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + total);
            if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
                exchange.sendResponseHeaders(partial ? 206 : 200, -1);
                return;
            }
            exchange.sendResponseHeaders(partial ? 206 : 200, length);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(first);
                byte[] buffer = new byte[bytesPerSecond > 0 ? (int) Math.max(1, Math.min(4096, bytesPerSecond / 10)) : 8192];
                long left = length;
                while (left > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) break;
                    out.write(buffer, 0, n);
                    out.flush();
                    left -= n;
                    if (bytesPerSecond > 0) Thread.sleep(n * 1000L / bytesPerSecond);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (a paused or cancelled transfer)
        } finally {
            exchange.close();
        }
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message, String key) throws IOException {
        // The RequestId is always 0 in this stub, unlike S3, which gives each request its own id.
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><Key>" + key + "</Key><RequestId>0</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/test/storage");
        LocalS3Server s3 = new LocalS3Server(root, args.length > 2 ? Long.parseLong(args[2]) : 0);
        System.out.println("S3 stand-in serving " + root.getAbsolutePath() + " at "
                + s3.start(args.length > 1 ? Integer.parseInt(args[1]) : 9000));
    }
}

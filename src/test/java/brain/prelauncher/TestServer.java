package brain.prelauncher;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The launcher server of the tests: serves FILES over HTTP on 127.0.0.1. Surefire forks the tests through
 * /bin/sh, which drops a variable named launcher.url, so in the tests' own JVM the default
 * https://launcher.example/ is sent here; processes that a test starts get launcher.url = URL.
 */
public class TestServer {
    public static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    public static String URL;
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        // A second call must do nothing: the URL handler factory can be set only once per JVM, and
        // setting it again throws an Error.
        if (server != null) return;
        // Port 0 lets the system pick a free port, and backlog 0 uses the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final int port = server.getAddress().getPort();
        URL = "http://127.0.0.1:" + port + "/";
        // Null keeps the JVM's own handler for every other protocol, including the plain http used
        // below.
        java.net.URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(java.net.URL url) throws IOException {
                // Any https URL, whatever its host, is opened as plain http on this server, with
                // the same path and query.
                return new java.net.URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
        server.createContext("/", exchange -> {
            // The key is the path without its leading slash, so /GravityCraft.jar looks up
            // GravityCraft.jar.
            final byte[] file = FILES.get(exchange.getRequestURI().getPath().substring(1));

            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if (exchange.getRequestMethod().equals("HEAD")) {
                // A HEAD reply has no body, so length -1 is passed and the size goes straight into
                // the header for Http.length.
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length);
                exchange.getResponseBody().write(file);
            }

            exchange.close();
        });
        server.start();
    }

    /** A zip of name and content pairs; a name ending in / is a folder. */
    public static byte[] zip(String... entries) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try (final ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Arguments are read in pairs, so an odd count fails on the missing content.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }

        return bytes.toByteArray();
    }
}

/*
 * Wraps HttpURLConnection for two jobs: reading a file's size with a HEAD request and saving a
 * file with GET. Both requests go through open, which applies the shared timeout, so init has to
 * run before the first request; until then timeout is 0, which HttpURLConnection treats as no
 * limit. Socket time-outs are rethrown as TimeoutException with the URL, and each connection is
 * disconnected in finally.
 */
package brain.prelauncher.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeoutException;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;

public class Http {
    /** Connect and read time-out of every request, in milliseconds */
    static int timeout;

    public static void init() {
        timeout = 15000;
    }

    public static long length(String url) throws IOException, TimeoutException {
        final HttpURLConnection connection = open(url, "HEAD");

        try {
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
            // Returns -1 when the server sends no Content-Length; codes of 400 and above have
            // already thrown.
            return connection.getContentLengthLong();
        } catch (SocketTimeoutException ex) {
            throw new TimeoutException(url + ": " + ex.getMessage());
        } finally {
            connection.disconnect();
        }
    }

    public static Path download(String url, Path path, IntConsumer progress, DoubleSupplier percent) throws IOException, TimeoutException {
        final HttpURLConnection connection = open(url, "GET");
        // The file stays whole until the new one has fully arrived: it may be the running jar
        final Path temp = path.resolveSibling(path.getFileName() + ".part");

        try {
            // Unlike length, an error code gives null rather than an exception, and nothing is
            // written.
            if (connection.getResponseCode() >= 400) return null;
            Files.createDirectories(temp.toAbsolutePath().getParent());
            final long length = connection.getContentLengthLong();
            long read = 0;
            int shown = -1;

            try (final InputStream in = connection.getInputStream(); final OutputStream out = Files.newOutputStream(temp)) {
                final byte[] buffer = new byte[8192];
                int len;

                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                    read += len;
                    progress.accept(len);
                    final double done = percent.getAsDouble();

                    // progress gets each chunk's byte count, while percent is read back from the
                    // caller rather than computed from length; a line prints only when the whole
                    // percent changes, so 41.2 then 41.9 print once.
                    if ((int) done != shown) {
                        shown = (int) done;
                        System.out.println("Downloaded: " + done + "%");
                    }
                }
            }

            // With Content-Length 1000 and a stream cut after 600 bytes, 600 != 1000 gives null;
            // with no length (-1) any count is accepted, and Files.move returns path.
            return length >= 0 && read != length ? null : Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (SocketTimeoutException ex) {
            throw new TimeoutException(url + ": " + ex.getMessage());
        } finally {
            connection.disconnect();
            // After a successful move the .part file is already gone, so this only clears failed
            // or short downloads.
            Files.deleteIfExists(temp);
        }
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        return connection;
    }
}

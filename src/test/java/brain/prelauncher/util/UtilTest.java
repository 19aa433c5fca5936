/*
 * Tests Http, ConnectionSetting and Java: a missing file, a silent server, walking every TLS
 * setting, and reading an install from its release file.
 */
package brain.prelauncher.util;

import brain.prelauncher.Launcher;
import brain.prelauncher.TestServer;
import brain.prelauncher.http.ConnectionSetting;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UtilTest {
    @Test
    public void missingFileIsAnError() throws Exception {
        TestServer.start();
        final Path path = Files.createTempDirectory("http").resolve("missing");
        try {
            // After TestServer.start, https requests reach the local server, which answers 404 for
            // an unknown name.
            Http.length(Launcher.URL_LAUNCHER + "missing");
            fail();
        } catch (IOException expected) {
        }
        // download reports the same 404 as null and leaves no file behind.
        assertNull(Http.download(Launcher.URL_LAUNCHER + "missing", path, i -> { }, () -> 0));
        assertFalse(Files.exists(path));
    }

    @Test(expected = TimeoutException.class)
    public void silentServerTimesOut() throws Exception {
        // The socket is never accepted, but the backlog completes the connection, so the read
        // times out after 300 ms; timeout stays 300 for later tests in this JVM.
        Http.timeout = 300;
        try (final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Http.length("http://127.0.0.1:" + silent.getLocalPort() + "/GravityCraft.jar");
        }
    }

    @Test
    public void settingsNarrowThenClearTls() {
        // count starts at 1 for COMPATIBLE; walking next() must reach every constant once and end
        // on DEFAULT, which clears both properties.
        ConnectionSetting.COMPATIBLE.active();
        assertNotNull(System.getProperty("https.cipherSuites"));
        ConnectionSetting setting = ConnectionSetting.COMPATIBLE;
        int count = 1;
        while ((setting = setting.next()) != null) {
            setting.active();
            count++;
        }
        assertEquals(ConnectionSetting.values().length, count);
        assertNull(System.getProperty("https.protocols"));
        assertNull(System.getProperty("https.cipherSuites"));
    }

    @Test
    public void javaIsReadFromItsReleaseFile() throws Exception {
        final Path folder = Files.createTempDirectory("jvm");
        // Without a release file, no-java is skipped, leaving one result.
        Files.createDirectories(folder.resolve("no-java"));
        final Path jdk = Files.createDirectories(folder.resolve("jdk8").resolve("jre/lib/ext"));
        Files.createFile(jdk.resolve("jfxrt.jar"));
        // The 1.x version string exercises the shifted parsing, and jfxrt.jar sits in the JDK's
        // jre/lib/ext.
        Files.write(folder.resolve("jdk8/release"), "JAVA_VERSION=\"1.8.0_321\"\nOS_ARCH=\"amd64\"\n".getBytes());
        final List<Java> found = Java.findJava(folder);
        assertEquals(1, found.size());
        assertEquals(8, found.get(0).version);
        assertEquals(321, found.get(0).build);
        assertEquals("amd64", found.get(0).arch);
        assertTrue(found.get(0).enabledJavaFX);
        // java.specification.version is 1.8 on Java 8 and 17 on Java 17, so dropping "1." gives
        // the major.
        assertEquals(Integer.parseInt(System.getProperty("java.specification.version").replace("1.", "")), Java.CURRENT.version);
    }
}

/*
 * Runs the launcher end to end in a separate JVM with a temporary home and the local test server.
 * It then checks that the launcher fetched the GravityCraft jar and a Java 8 zip, unpacked the
 * zip, deleted it and started the jar with the unpacked java.
 */
package brain.prelauncher;

import brain.prelauncher.util.OS;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LauncherTest {
    @Test
    public void startDownloadsLauncherAndJavaThenRunsIt() throws Exception {
        TestServer.start();
        // Named for the host, e.g. java8-linux-64 on 64-bit Linux.
        final String java8 = "java8-" + OS.TYPE.name + "-" + OS.BITS;
        TestServer.FILES.put("GravityCraft.jar", new byte[]{42});
        // The fake bin/java is a bash script that writes its arguments and launcher.english into
        // java.out beside itself.
        TestServer.FILES.put(java8 + ".zip", TestServer.zip("bin/", "", "bin/java",
                "#!/bin/bash\necho \"$@ launcher.english=$(printenv launcher.english)\" > \"$0.out\"\n"));
        final Path home = Files.createTempDirectory("home");
        final Path launcher = home.resolve("." + Launcher.LAUNCHER_NAME);
        final Path updates = launcher.resolve("updates");
        // -Duser.home moves DirBridge.LAUNCHER into the temporary home.
        final ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), Launcher.class.getName());
        builder.environment().put("launcher.url", TestServer.URL);
        final Process process = builder.redirectErrorStream(true).redirectOutput(home.resolve("log").toFile()).start();
        final boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly();
        assertTrue(ended);

        final Path out = updates.resolve(java8).resolve("bin").resolve("java.out");
        // The script may finish after the launcher exits, so java.out is polled for up to 10
        // seconds.
        for (int i = 0; i < 100 && (!Files.exists(out) || Files.size(out) == 0); i++) Thread.sleep(100);
        assertEquals("-jar " + launcher.resolve("GravityCraft.jar") + " launcher.english=true",
                new String(Files.readAllBytes(out), StandardCharsets.UTF_8).trim());
        assertEquals(1, Files.size(launcher.resolve("GravityCraft.jar")));
        assertFalse(Files.exists(updates.resolve(java8 + ".zip")));
    }
}

/*
 * Runs the download stages against the local test server, sharing one English splash screen among
 * the tests. Each stage is used as check, which says whether a download is needed, then download,
 * which returns the placed path. The cases are a first download, a skip once the file is in place,
 * replacement when the served file changes size, a zip entry escaping its target, and a remembered
 * Java folder.
 */
package brain.prelauncher.stage;

import brain.prelauncher.TestServer;
import brain.prelauncher.screen.ImageDisplay;
import brain.prelauncher.util.DirBridge;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StagesTest {
    private static ImageDisplay screen;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        screen = new ImageDisplay("en");
    }

    @AfterClass
    public static void close() {
        screen.close();
    }

    @Test
    public void launcherIsDownloadedSkippedAndReplaced() throws Throwable {
        // Uses the real DirBridge.LAUNCHER under this JVM's user.home, not a temporary folder;
        // deleting the jar first makes the first check true.
        final Path jar = DirBridge.LAUNCHER.resolve("GravityCraft.jar");
        Files.deleteIfExists(jar);
        TestServer.FILES.put("GravityCraft.jar", new byte[]{1, 2, 3});
        final CheckLauncher stage = new CheckLauncher(screen, ".jar");
        assertTrue(stage.check());
        assertEquals(jar, stage.download());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(jar));
        assertFalse(stage.check());

        // Two bytes against the saved three makes check true again.
        TestServer.FILES.put("GravityCraft.jar", new byte[]{4, 5});
        assertTrue(stage.check());
        stage.download();
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(jar));
    }

    @Test
    public void preLauncherOfAnotherSizeIsReplaced() throws Throwable {
        final Path pre = Files.write(Files.createTempDirectory("pre").resolve("GLauncherEn.jar"), new byte[]{1});
        TestServer.FILES.put("GLauncherEn.jar", new byte[]{7, 7});
        final CheckPreLauncher stage = new CheckPreLauncher(screen, pre, ".jar");
        assertTrue(stage.check());
        assertEquals(pre, stage.download());
        assertArrayEquals(new byte[]{7, 7}, Files.readAllBytes(pre));
    }

    @Test
    public void zipEntryOutsideTargetIsRefused() throws Throwable {
        final Path target = Files.createTempDirectory("java").resolve("java8");
        // The entry ../x would land beside target; download has to throw IOException before
        // writing it.
        TestServer.FILES.put("slip.zip", TestServer.zip("../x", "x"));
        try {
            new CheckJava(screen, target, target.resolveSibling("slip.zip")).download();
            fail();
        } catch (IOException ex) {
            assertFalse(Files.exists(target.resolveSibling("x")));
        }
    }

    @Test
    public void savedJavaIsUsedOrForgotten() throws Throwable {
        // The file jvm in the launcher folder holds a saved Java folder path as text.
        final Path saved = DirBridge.LAUNCHER.resolve("jvm");
        final Path home = Files.createTempDirectory("jdk");
        final Path missing = home.resolve("missing");
        Files.createDirectories(DirBridge.LAUNCHER);
        Files.write(saved, home.toString().getBytes(StandardCharsets.UTF_8));
        final CheckJava stage = new CheckJava(screen, missing, missing.resolveSibling("java.zip"));
        // The saved folder exists, so no download is needed and getJavaPath returns it, although
        // the target is missing.
        assertFalse(stage.check());
        assertEquals(home, stage.getJavaPath());

        // A saved path to a missing folder makes check delete the saved file.
        Files.write(saved, missing.toString().getBytes(StandardCharsets.UTF_8));
        new CheckJava(screen, missing, missing.resolveSibling("java.zip")).check();
        assertFalse(Files.exists(saved));
    }
}

/*
 * Entry point that updates itself, then fetches the main launcher and a suitable Java 8, and
 * starts the launcher as a separate process. start() runs the stages in order through run(), which
 * calls each stage's check() and, only when that returns true, download(), and turns the outcome
 * into a StageStatus. If the self-update stage reports SUCCESS, the new file is started instead
 * and the other stages are skipped. Certain network failures make run() switch to the next
 * ConnectionSetting and repeat the stage. All stages share one ImageDisplay for progress and
 * messages.
 */
package brain.prelauncher;

import brain.prelauncher.http.ConnectionSetting;
import brain.prelauncher.screen.ImageDisplay;
import brain.prelauncher.stage.CheckJava;
import brain.prelauncher.stage.CheckLauncher;
import brain.prelauncher.stage.CheckPreLauncher;
import brain.prelauncher.stage.IStage;
import brain.prelauncher.util.DirBridge;
import brain.prelauncher.util.Http;
import brain.prelauncher.util.OS;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class Launcher {
    public static final String PRE_LAUNCHER_NAME = "GLauncherEn";
    public static final String LAUNCHER_NAME = "GravityCraft";
    public static final boolean ENGLISH_DEFAULT = true;
    /**
     * Base URL for every download; the environment variable launcher.url overrides the built-in
     * default, and stage URLs are this value plus a file name, so it needs a trailing slash.
     */
    public static final String URL_LAUNCHER = System.getenv().getOrDefault("launcher.url", "https://launcher.example/");

    public ConnectionSetting setting = ConnectionSetting.COMPATIBLE;
    public ImageDisplay screen = null;

    public static void main(String[] args) {
        new Launcher().start();
    }

    public void start() {
        Http.init();

        try {
            screen = new ImageDisplay(ENGLISH_DEFAULT ? "en" : "ru");
            final Path pre;

            try {
                // Location of the running jar or exe; CheckPreLauncher compares and overwrites
                // this very file, and reboot() starts it again.
                pre = Paths.get(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            } catch (URISyntaxException ex) {
                throw new RuntimeException(ex);
            }

            // The extension of the running file picks which variant of each artifact is fetched,
            // e.g. a running .exe makes the launcher URL and local launcher file end in .exe as
            // well.
            final String fileFormat = pre.toString().endsWith(".exe") ? ".exe" : ".jar";
            System.out.println("Format: " + fileFormat + ", FileName: " + pre.getFileName());
            final String strBits = String.valueOf(OS.BITS);
            // Unpack directory for the downloaded Java; the archive sits beside it with .zip
            // appended, e.g. updates/java8-<type>-64 and updates/java8-<type>-64.zip on a 64-bit
            // system.
            final Path javaZipPath = DirBridge.LAUNCHER.resolve("updates").resolve("java8-" + OS.TYPE.name + "-" + strBits);
            System.out.println("System arch: " + System.getProperty("os.arch"));
            // Applies the first connection setting before any request; nextSetting() moves on from
            // here.
            setting.active();

            // SUCCESS means the running file was just replaced, so the new copy is started and
            // this process exits without running the other stages.
            if (run(new CheckPreLauncher(screen, pre, fileFormat)) == StageStatus.SUCCESS) {
                reboot(pre);
            } else if (run(new CheckLauncher(screen, fileFormat)) != StageStatus.ERROR) {
                final CheckJava checkJava = new CheckJava(screen, javaZipPath, javaZipPath.resolveSibling("java8-" + OS.TYPE.name + "-" + strBits + ".zip"));
                run(checkJava);
                execute(checkJava.getJavaPath(), fileFormat);
            } else ImageDisplay.displayError(screen.localization("stage.launcher.error"));
        } catch (Throwable t) {
            ImageDisplay.displayError(t);
        } finally {
            screen.close();
        }

        // The splash frame is only hidden, not disposed, so the Swing event thread would otherwise
        // keep the JVM running.
        System.exit(0);
    }

    /**
     * Returns SKIP, SUCCESS or ERROR, but never DOWNLOAD. If check() throws, status is still
     * ERROR; if download() throws, status is DOWNLOAD and the last line turns it into ERROR.
     * Cipher-suite IllegalArgumentExceptions and timeouts repeat the whole stage after switching
     * to the next connection setting, and give up once none is left.
     */
    private StageStatus run(IStage stage) {
        StageStatus status = StageStatus.ERROR;
        final Path file;

        try {
            status = stage.check() ? StageStatus.DOWNLOAD : StageStatus.SKIP;
            System.out.println("Stage " + stage.getClass().getSimpleName() + ": " + status.name());

            if (status == StageStatus.DOWNLOAD) {
                file = stage.download();
                System.out.println("File downloaded: " + file);
                status = file != null ? StageStatus.SUCCESS : StageStatus.ERROR;
            }

            // Resets the bar so the next stage starts from zero.
            screen.clearProgress();
            return status;
        } catch (IllegalArgumentException ex) {
            final String exMsg = ex.getMessage();
            if (exMsg.startsWith("Unsupported ciphersuite") || exMsg.startsWith("Cannot support")) {
                System.out.println(exMsg);
                if (nextSetting()) return run(stage);
            }
            ex.printStackTrace();
        } catch (TimeoutException ex) {
            if (nextSetting()) return run(stage);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return status == StageStatus.DOWNLOAD ? StageStatus.ERROR : status;
    }

    /**
     * Advances to and activates the next connection setting, returning true if there was one. When
     * none is left it resets the field to COMPATIBLE without activating it and returns false, so
     * the caller stops retrying.
     */
    private boolean nextSetting() {
        final ConnectionSetting newSetting = setting.next();

        if (newSetting != null) {
            newSetting.active();
            setting = newSetting;
            return true;
        }

        setting = ConnectionSetting.COMPATIBLE;
        return false;
    }

    private void execute(Path jvmPath, String fileFormat) throws IOException {
        final List<String> command = new ArrayList<>();

        // A chosen or unpacked Java home is used only if it exists; otherwise the java command is
        // looked up on the PATH.
        if (jvmPath.toFile().exists()) {
            // On macOS the Java home lies under Contents/Home
            if (OS.TYPE == OS.MACOSX) jvmPath = jvmPath.resolve("Contents").resolve("Home");
            command.add(jvmPath.resolve("bin").resolve("java").toString());
        } else command.add("java");

        command.add("-jar");
        // The launcher file that CheckLauncher keeps in the launcher directory, with the same
        // extension as this program.
        command.add(DirBridge.LAUNCHER + File.separator + LAUNCHER_NAME + fileFormat);
        final ProcessBuilder builder = new ProcessBuilder(command);
        // Passes the language choice to the started launcher through its environment.
        builder.environment().put("launcher.english", String.valueOf(ENGLISH_DEFAULT));
        // The child is not waited for; start() exits right after.
        builder.start();
    }

    /**
     * Starts the replaced file with the java on the PATH, sharing this process's console streams.
     */
    private void reboot(Path pre) throws IOException {
        new ProcessBuilder(Arrays.asList("java", "-jar", pre.toString())).inheritIO().start();
    }

    /**
     * SKIP means check() found nothing to do, DOWNLOAD is the state while download() runs, SUCCESS
     * means a file was returned, ERROR means the stage failed.
     */
    private enum StageStatus {SKIP, DOWNLOAD, SUCCESS, ERROR}
}

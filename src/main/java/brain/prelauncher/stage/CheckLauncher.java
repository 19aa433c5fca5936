/*
 * Keeps a local copy of the main launcher in the launcher directory in step with the server,
 * comparing size only. check() asks the server for the length and returns false when a local file
 * of exactly that size exists; otherwise it sets the progress maximum and returns true, and
 * download() overwrites the file, with the status text telling an update from a first download.
 */
package brain.prelauncher.stage;

import brain.prelauncher.Launcher;
import brain.prelauncher.screen.ImageDisplay;
import brain.prelauncher.util.DirBridge;
import brain.prelauncher.util.Http;

import java.nio.file.Files;
import java.nio.file.Path;

public class CheckLauncher implements IStage {
    private final ImageDisplay display;
    private final String url;
    private final Path path;

    public CheckLauncher(ImageDisplay display, String fileFormat) {
        this.display = display;
        this.url = Launcher.URL_LAUNCHER + Launcher.LAUNCHER_NAME + fileFormat;
        this.path = DirBridge.LAUNCHER.resolve(Launcher.LAUNCHER_NAME + fileFormat);
    }

    @Override
    public boolean check() throws Throwable {
        display.setMessage("stage.launcher.check");
        final long len = Http.length(url);
        if (exists() && Files.size(path) == len) return false;
        display.setProgressMaximum(len);
        return true;
    }

    @Override
    public Path download() throws Throwable {
        display.setMessage(Files.exists(path) ? "stage.launcher.update" : "stage.launcher.download");
        return Http.download(url, path, display::incrementProgress, display::getProgressPercent);
    }

    public boolean exists() {
        return Files.exists(path);
    }
}

/*
 * Self-update stage for the running program: check() compares the running file's size with the
 * server length of the same-format pre-launcher file and asks for a download on any difference.
 * download() writes straight over the running file's path, after which Launcher restarts it.
 */
package brain.prelauncher.stage;

import brain.prelauncher.Launcher;
import brain.prelauncher.screen.ImageDisplay;
import brain.prelauncher.util.Http;

import java.nio.file.Files;
import java.nio.file.Path;

public class CheckPreLauncher implements IStage {
    private final ImageDisplay display;
    private final Path path;
    private final String url;

    public CheckPreLauncher(ImageDisplay display, Path path, String fileFormat) {
        this.display = display;
        this.path = path;
        this.url = Launcher.URL_LAUNCHER + Launcher.PRE_LAUNCHER_NAME + fileFormat;
    }

    @Override
    public boolean check() throws Throwable {
        display.setMessage("stage.pre_launcher.check");
        final long len = Http.length(url);
        // A matching size alone counts as up to date.
        if (Files.exists(path) && Files.size(path) == len) return false;
        display.setProgressMaximum(len);
        return true;
    }

    @Override
    public Path download() throws Throwable {
        display.setMessage("stage.pre_launcher.update");
        return Http.download(url, path, display::incrementProgress, display::getProgressPercent);
    }
}

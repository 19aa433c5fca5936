package brain.prelauncher.stage;

import java.nio.file.Path;

/**
 * Both methods declare Throwable, so callers must handle errors as well as exceptions.
 */
public interface IStage {
    /** @return true when something must be downloaded */
    boolean check() throws Throwable;

    /** @return the file or folder that was put in place, null when it failed */
    Path download() throws Throwable;
}

/*
 * Points to the launcher's folder, which is user.home joined with a dot and
 * Launcher.LAUNCHER_NAME, read once when the class loads.
 */
package brain.prelauncher.util;

import brain.prelauncher.Launcher;

import java.nio.file.Path;
import java.nio.file.Paths;

public class DirBridge {
    public static final Path LAUNCHER = Paths.get(System.getProperty("user.home"), "." + Launcher.LAUNCHER_NAME);
}

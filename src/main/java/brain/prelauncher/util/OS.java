/*
 * Detects the host system once from os.name, treating anything that is neither Windows nor macOS
 * as Linux; BITS is 64 when os.arch contains 64, as in amd64.
 */
package brain.prelauncher.util;

import java.util.Locale;

public enum OS {
    WINDOWS, LINUX, MACOSX;

    public static final OS TYPE = detect();
    public static final int BITS = System.getProperty("os.arch").contains("64") ? 64 : 32;

    public final String name = name().toLowerCase(Locale.ROOT);

    private static OS detect() {
        final String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (osName.contains("win")) return WINDOWS;
        return osName.contains("mac") ? MACOSX : LINUX;
    }
}

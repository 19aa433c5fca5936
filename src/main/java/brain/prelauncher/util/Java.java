/*
 * Describes one Java installation: its version string and architecture, its folder, the parsed
 * major version and build, and whether jfxrt.jar is present. CURRENT describes the running JVM.
 * findJava scans the usual install folders for this OS and makes one entry for each subfolder that
 * has a release file, taking JAVA_VERSION and OS_ARCH from it.
 */
package brain.prelauncher.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Java {
    /**
     * java.home serves as both jvmDir and home here; found installs keep the scanned folder as
     * jvmDir, which on macOS sits above home.
     */
    public static final Java CURRENT = new Java(System.getProperty("java.version"), System.getProperty("os.arch"),
            Paths.get(System.getProperty("java.home")), Paths.get(System.getProperty("java.home")));

    public final String ver;
    public final String arch;
    public final Path jvmDir;
    public final int version;
    public final int build;
    public final boolean enabledJavaFX;

    private Java(String ver, String arch, Path jvmDir, Path home) {
        this.ver = ver;
        this.arch = arch;
        this.jvmDir = jvmDir;
        // 1.8.0_321 is version 8, build 321; 17.0.2 is version 17, build 2
        final String[] parts = ver.split("[^0-9]+");
        // A leading 1 means the old 1.x form, which shifts major and build one index right; the
        // fallback "0" yields version 0, build 0.
        final int major = parts[0].equals("1") ? 1 : 0;
        this.version = Integer.parseInt(parts[major]);
        this.build = parts.length > major + 2 ? Integer.parseInt(parts[major + 2]) : 0;
        this.enabledJavaFX = Files.isRegularFile(home.resolve("lib/ext/jfxrt.jar"))
                || Files.isRegularFile(home.resolve("jre/lib/ext/jfxrt.jar"));
    }

    public static List<Java> findJava() {
        if (OS.TYPE == OS.WINDOWS)
            return findJava(Paths.get("C:\\Program Files\\Java"), Paths.get("C:\\Program Files (x86)\\Java"));
        return findJava(Paths.get(OS.TYPE == OS.MACOSX ? "/Library/Java/JavaVirtualMachines" : "/usr/lib/jvm"));
    }

    static List<Java> findJava(Path... folders) {
        final List<Java> list = new ArrayList<>();

        for (Path folder : folders) {
            if (!Files.isDirectory(folder)) continue;

            try (final DirectoryStream<Path> dirs = Files.newDirectoryStream(folder)) {
                for (Path dir : dirs) {
                    final Path home = OS.TYPE == OS.MACOSX ? dir.resolve("Contents").resolve("Home") : dir;
                    final Path release = home.resolve("release");
                    if (!Files.isRegularFile(release)) continue;
                    final Properties properties = new Properties();

                    try (final InputStream in = Files.newInputStream(release)) {
                        properties.load(in);
                    }

                    list.add(new Java(unquote(properties.getProperty("JAVA_VERSION", "0")), unquote(properties.getProperty("OS_ARCH", "")), dir, home));
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Release files quote their values, as in JAVA_VERSION="17.0.2", and Properties keeps the
     * quotes.
     */
    private static String unquote(String value) {
        return value.replace("\"", "");
    }
}

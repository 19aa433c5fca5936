// Stand-in for the GravityCraft launcher, which is not part of this project: when started it writes
// one line into started.txt beside its own jar, with the Java it runs on and launcher.english.
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class GravityCraft {
    public static void main(String[] args) throws Exception {
        final Path jar = Paths.get(GravityCraft.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final String line = "GravityCraft started with Java " + System.getProperty("java.version") + " at "
                + System.getProperty("java.home") + ", launcher.english=" + System.getenv("launcher.english") + "\n";
        Files.write(jar.resolveSibling("started.txt"), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}

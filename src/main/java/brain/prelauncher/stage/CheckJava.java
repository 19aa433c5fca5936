/*
 * Picks the Java 8 runtime the launcher will run on and supplies one when none fits. check()
 * tries, in order, an existing unpack directory, a path saved earlier in the launcher directory's
 * jvm file, the running JVM and then installed runtimes, and returns true only when none meets the
 * rule of JavaFX, version 8 and build 320 or above. download() then fetches the zip, extracts it
 * into the unpack directory and, off Windows, makes its files executable. The mutable javaPath is
 * the result Launcher reads through getJavaPath after the stage has run.
 */
package brain.prelauncher.stage;

import brain.prelauncher.Launcher;
import brain.prelauncher.screen.ImageDisplay;
import brain.prelauncher.util.DirBridge;
import brain.prelauncher.util.Http;
import brain.prelauncher.util.Java;
import brain.prelauncher.util.OS;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class CheckJava implements IStage {
    private final ImageDisplay display;
    private final Path zipPath;
    /**
     * Starts as the unpack directory and may be replaced by a saved or found Java home in check().
     */
    private Path javaPath;

    public CheckJava(ImageDisplay display, Path targetPath, Path zipPath) {
        this.display = display;
        this.javaPath = targetPath;
        this.zipPath = zipPath;
    }

    @Override
    public boolean check() throws Throwable {
        display.setMessage("stage.java.check");

        // An unpacked directory is accepted as is, without checking its version.
        if (Files.isDirectory(javaPath)) return false;

        // Holds the Java home chosen earlier as UTF-8 text, written at the end of check().
        final Path savedJvm = DirBridge.LAUNCHER.resolve("jvm");
        if (Files.isRegularFile(savedJvm)) {
            // Reads the whole file into a buffer of its size with one read call.
            final byte[] bytes = new byte[(int) Files.size(savedJvm)];
            try (final InputStream in = Files.newInputStream(savedJvm)) {
                in.read(bytes);
            }
            final Path path = Paths.get(new String(bytes, StandardCharsets.UTF_8));

            if (Files.isDirectory(path)) {
                javaPath = path;
                return false;
            } else Files.deleteIfExists(savedJvm);
        }

        boolean download;
        final Java current = Java.CURRENT;

        // A runtime fits only with JavaFX, version 8 and build 320 or above; e.g. build 319 fails.
        // When the running JVM fits, download stays false and javaPath is left as the unpack
        // directory, which was not found above.
        if (download = !(current.enabledJavaFX && current.version == 8 && current.build >= 320)) {
            if (!current.enabledJavaFX) System.out.println("The running Java does not support JavaFX");
            else if (current.version != 8) System.out.println("Running Java not version 8");
            else System.out.println("Running Java build 319 or lower");
            // Same rule applied to each installed runtime.
            final List<Java> list = Java.findJava();
            System.out.println("Found " + list.size() + " installed Javas");
            final List<Java> availableJavas = new ArrayList<>();

            for (Java java : list) {
                if (java.enabledJavaFX && java.version == 8 && java.build >= 320)
                    availableJavas.add(java);
            }

            // Several matches need a user choice; a single match is taken without asking, and no
            // match leaves download true.
            if (availableJavas.size() > 1) {
                final AtomicReference<Java> selectedJava = new AtomicReference<>();
                final JFrame frame = new JFrame(display.localization("stage.java.check.chose"));
                // Closing the chooser window ends the whole process.
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                String[][] data = new String[availableJavas.size()][3];

                for (int i = 0; i < availableJavas.size(); i++) {
                    final Java java = availableJavas.get(i);
                    data[i][0] = java.ver;
                    data[i][1] = java.arch;
                    data[i][2] = String.valueOf(java.jvmDir);
                }

                String[] columnNames = new String[]{display.localization("stage.java.check.chose.ver"), display.localization("stage.java.check.chose.arch"), display.localization("stage.java.check.chose.path")};
                DefaultTableModel model = new DefaultTableModel(data, columnNames);
                JTable table = new JTable(model);

                final JButton btSelectJava = new JButton(display.localization("stage.java.check.chose.done"));
                // Runs on the Swing event thread; pressing the button with no row selected picks
                // the first runtime.
                btSelectJava.addActionListener(e -> {
                    final int rowIndex = table.getSelectedRow();

                    if (rowIndex != -1 && rowIndex < availableJavas.size()) {
                        selectedJava.set(availableJavas.get(rowIndex));
                    } else selectedJava.set(availableJavas.get(0));
                });

                final JPanel panel = new JPanel(new BorderLayout());
                panel.add(new JScrollPane(table), BorderLayout.CENTER);
                panel.add(btSelectJava, BorderLayout.SOUTH);
                frame.getContentPane().add(panel);

                frame.setSize(500, 300);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);

                // Wait until the user picks a Java in the dialog
                while (selectedJava.get() == null) {
                }
                javaPath = selectedJava.get().jvmDir;
                download = false;

                // Saved so the next start takes the saved-path branch and skips the dialog.
                try (final OutputStream out = Files.newOutputStream(DirBridge.LAUNCHER.resolve("jvm"))) {
                    out.write(javaPath.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (availableJavas.size() == 1) {
                javaPath = availableJavas.get(0).jvmDir;
                download = false;

                try (final OutputStream out = Files.newOutputStream(DirBridge.LAUNCHER.resolve("jvm"))) {
                    out.write(javaPath.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        }

        // True only when no fitting runtime was found, which makes Launcher call download().
        return download;
    }

    /**
     * Returns null when the transfer fails, otherwise the filled unpack directory.
     */
    @Override
    public Path download() throws Throwable {
        display.setMessage("stage.java.download");
        // The archive name on the server equals the local zip file name, e.g. the base URL plus
        // java8-<type>-64.zip.
        final String url = Launcher.URL_LAUNCHER + zipPath.getFileName();
        long len = Http.length(url);
        display.setProgressMaximum(len);
        boolean mustDownload = true;

        // A leftover zip whose size matches the server length is reused; any other size is deleted
        // and fetched again.
        if (Files.exists(zipPath)) {
            if (Files.size(zipPath) != len) {
                Files.delete(zipPath);
            } else mustDownload = false;
        }

        System.out.println("URL: " + url);
        System.out.println("JavaPath: " + javaPath);
        System.out.println("ZipPath: " + zipPath);
        // Http.download reports bytes through incrementProgress against the maximum set from len.
        final Path path = mustDownload ? Http.download(url, zipPath, display::incrementProgress, display::getProgressPercent) : zipPath;
        // run() maps a null result to ERROR.
        if (path == null) return null;
        if (!Files.isDirectory(javaPath)) Files.createDirectories(javaPath);
        display.clearProgress();
        display.setMessage("stage.java.unarchive");
        int count = 0;

        // First pass only counts entries so the bar can advance one step per entry during
        // extraction.
        try (final ZipInputStream counter = new ZipInputStream(Files.newInputStream(zipPath))) {
            ZipEntry ze;
            while ((ze = counter.getNextEntry()) != null) {
                count++;
                counter.closeEntry();
            }
        }

        display.setProgressMaximum(count);

        try (final ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(zipPath))) {
            ZipEntry ze;
            final Path targetRoot = javaPath.normalize();

            while ((ze = zipInputStream.getNextEntry()) != null) {
                final String fileName = ze.getName();
                final Path newFile = javaPath.resolve(fileName).normalize();

                // Entries are resolved and normalized first, so e.g. an entry named ../x lands
                // outside targetRoot and aborts extraction with an IOException.
                if (!newFile.startsWith(targetRoot))
                    throw new IOException("Zip entry outside of target directory: " + fileName);

                if (ze.isDirectory()) {
                    Files.createDirectories(newFile);
                    display.incrementProgress(1);
                    continue;
                }

                // The parent directory must already exist, so this relies on directory entries
                // preceding their files in the archive.
                try (final OutputStream fos = Files.newOutputStream(newFile)) {
                    byte[] buffer = new byte[1024];
                    int read;

                    // Reads only the current entry; read returns -1 at its end.
                    while ((read = zipInputStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, read);
                    }
                }

                display.incrementProgress(1);
            }
        }

        // The archive is removed once extracted; the existing unpack directory then satisfies
        // check() on later runs.
        Files.deleteIfExists(zipPath);

        if (Files.isDirectory(javaPath)) {
            // Off Windows every extracted regular file gets owner read, write and execute, which
            // bin/java needs; the set replaces existing bits, so group and others get none. A
            // failure on one file is printed and the rest continue.
            if (OS.TYPE != OS.WINDOWS) {
                final Set<PosixFilePermission> permissionSet = new HashSet<>();
                permissionSet.add(PosixFilePermission.OWNER_READ);
                permissionSet.add(PosixFilePermission.OWNER_WRITE);
                permissionSet.add(PosixFilePermission.OWNER_EXECUTE);

                try {
                    Files.find(javaPath, Integer.MAX_VALUE, (p, attributes) -> attributes.isRegularFile())
                            .forEach(p -> {
                                try {
                                    Files.setPosixFilePermissions(p, permissionSet);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return javaPath;
        } else return null;
    }

    /**
     * Before check() has run this is still the unpack directory passed in.
     */
    public Path getJavaPath() {
        return javaPath;
    }
}

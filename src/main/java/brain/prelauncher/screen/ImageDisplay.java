/*
 * Splash window showing the logo, a progress bar and a status line, plus the localized strings
 * that stages look up by key. The constructor loads the language's properties file and the logo
 * from the classpath and shows the window at once; stages then set a maximum, add progress as
 * bytes or entries arrive and swap the status text. displayError is a separate static path that
 * shows a modal error dialog and ends the process with exit code 1.
 */
package brain.prelauncher.screen;

import brain.prelauncher.util.DirBridge;
import brain.prelauncher.util.OS;

import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class ImageDisplay implements Closeable {
    private final JFrame frame;
    public JProgressBar progressBar;
    public JLabel progressLabel;
    public ResourceBundle resources;

    public ImageDisplay(String lang) throws IOException {
        // Resource name is the language code plus .properties at the classpath root, e.g. en gives
        // /en.properties.
        try (final InputStream in = ImageDisplay.class.getResourceAsStream("/" + String.format("%s.properties", lang))) {
            resources = new PropertyResourceBundle(in);
        }

        frame = new JFrame();
        final BufferedImage logo;

        try (final InputStream logoStream = ImageDisplay.class.getResourceAsStream("/logo.png")) {
            logo = ImageIO.read(logoStream);
        }

        frame.setUndecorated(true);
        frame.setLayout(new FlowLayout());
        frame.setIconImage(logo);
        // Leaves 70 pixels beyond the logo in each dimension for the bar and label in the flow
        // layout.
        frame.setSize(logo.getWidth() + 70, logo.getHeight() + 70);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        final JLabel lbl = new JLabel();
        lbl.setIcon(new ImageIcon(logo));
        lbl.setOpaque(false);
        frame.add(lbl);
        // Starting maximum; every downloading stage replaces it through setProgressMaximum before
        // adding progress.
        progressBar = new JProgressBar(0, 76960667);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setOpaque(false);
        frame.add(progressBar);
        progressLabel = new JLabel(localization("runtime"));
        frame.add(progressLabel);
    }

    /**
     * Returns the key itself when it is missing or the lookup fails, so an unknown key shows as
     * raw text instead of throwing.
     */
    public String localization(String key) {
        try {
            return resources.getString(key);
        } catch (Throwable t) {
            return key;
        }
    }

    @Override
    public void close() {
        // Only hides the frame; it is not disposed.
        frame.setVisible(false);
    }

    public void setMessage(String message) {
        this.progressLabel.setText(localization(message));
    }

    public void clearProgress() {
        progressBar.setValue(0);
    }

    public void incrementProgress(int amount) {
        progressBar.setValue(progressBar.getValue() + amount);
    }

    public void setProgressMaximum(long maximum) {
        // Narrowed to int, so only sizes up to Integer.MAX_VALUE carry over exactly.
        progressBar.setMaximum((int) maximum);
    }

    public double getProgressPercent() {
        // Percent floored to two decimals, e.g. a fraction of 0.123456 gives 12.3456, shown as
        // 12.34.
        return BigDecimal.valueOf(progressBar.getPercentComplete() * 100).setScale(2, RoundingMode.FLOOR).doubleValue();
    }

    public static void displayError(Object message) {
        if (message instanceof Throwable) ((Throwable) message).printStackTrace();
        // Removes complete.txt from the Java unpack directory when it exists.
        if (new File(DirBridge.LAUNCHER + "/updates/java8-" + OS.TYPE.name + "-" + OS.BITS + "/complete.txt").delete())
            System.out.println("File success.txt remove");

        try {
            final JFrame frame = new JFrame("GravityCraft Error");
            frame.setUndecorated(true);
            frame.setVisible(true);
            frame.setLocationRelativeTo(null);
            // A Throwable passed in is shown through its toString text.
            JOptionPane.showMessageDialog(frame, message, "GravityCraft Error", JOptionPane.ERROR_MESSAGE);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // Exits with code 1 even when the dialog cannot be shown.
        System.exit(1);
    }
}

/*
 * Checks that the English splash screen shows a message key as English text and that localization
 * returns an unknown key unchanged.
 */
package brain.prelauncher.screen;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ImageDisplayTest {
    @Test
    public void splashShowsEnglishStatus() throws Exception {
        final ImageDisplay screen = new ImageDisplay("en");
        screen.setMessage("stage.launcher.check");
        assertEquals("Checking the launcher...", screen.progressLabel.getText());
        assertEquals("no.such.key", screen.localization("no.such.key"));
        screen.close();
    }
}

/*
 * Switches Swing to the operating system's look and feel. A failure is only logged, and Swing
 * keeps the look and feel it already had.
 */
package utils;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuiUtils {

    private static final Logger logger = LoggerFactory.getLogger(GuiUtils.class);

    public static void initLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}

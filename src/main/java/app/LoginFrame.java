package app;

import constant.PluginConstant;

import javax.swing.JFrame;

/**
 * The program's own frame: the PIN and certificate dialogs open over it.
 */
public class LoginFrame extends JFrame {

    public LoginFrame() {
        super(PluginConstant.APP_NAME);
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        // Undecorated and 1x1, centred on screen, so it only serves as an owner window; dialogs
        // opened over it show up centred.
        setUndecorated(true);
        setSize(1, 1);
        setLocationRelativeTo(null);
    }

    public void showFocus() {
        // Always on top, brought to front and focused, so dialogs opened over it come above other
        // programs' windows.
        setAlwaysOnTop(true);
        setVisible(true);
        toFront();
        requestFocus();
    }

    public void hideFocus() {
        setAlwaysOnTop(false);
        setVisible(false);
    }
}

/*
 * Launcher. It loads properties from the first argument or Updater.DEFAULT_CONFIG, configures
 * log4j, runs the Updater in hidden mode, and then starts the executable under application.home.
 * If the settings cannot be read, it shows an error dialog and stops before both updating and
 * launching. A failed update is only printed, and the application is started anyway.
 */
package kz.peldarix.services.updater;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;

import org.apache.log4j.xml.DOMConfigurator;

public class StradeStarterWithUpdate {

    public static final String APPLICATION_EXECUTABLE = "application.executable";

    public static void executeStrade(String executable) {
        try {
            // Starts the process without waiting for it. If it cannot be started, the error is
            // shown in a dialog.
            Runtime.getRuntime().exec(executable);
        } catch (Exception err) {
            err.printStackTrace();
            viewDialog("Ошибка",
                    "Не удалось запустить программу из-за ошибки:\n" + err.getMessage(),
                    JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Uses a non-focusable text pane in the panel's background colour so long, multi-line messages
     * read as plain dialog text. The call blocks until the dialog is dismissed.
     */
    public static void viewDialog(String title, String msg, int msgType) {
        JTextPane textPane = new JTextPane();
        textPane.setText(msg);
        Color bg = (Color) UIManager.get("Panel.background");
        if (bg != null) {
            textPane.setBackground(bg);
        }
        textPane.setFocusable(false);
        if (JOptionPane.showOptionDialog(null, textPane, title,
                JOptionPane.DEFAULT_OPTION, msgType, null, null, null) == JOptionPane.OK_OPTION) {
        }
    }

    public static void main(String[] args) {
        // update
        String configFile = Updater.DEFAULT_CONFIG;
        if (args.length > 0) {
            configFile = args[0];
        }
        Properties props = new Properties();
        try {
            Updater.loadProperties(props, configFile);
        } catch (IOException e) {
            e.printStackTrace();
            viewDialog("Ошибка", "Не удалось прочитать настройки из-за ошибки:\n" + e.getMessage(),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Logging is configured only after the properties load, because the config path comes from
        // them. The default is updater-log4j.xml.
        DOMConfigurator.configure(props.getProperty("log4j.config", "updater-log4j.xml"));
        Updater updater = new Updater(props);
        updater.setHiddenMode(true);
        try {
            // Any exception from the update is printed, and control falls through to the launch
            // below.
            updater.update();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // strade starter
        String executable = props.getProperty(APPLICATION_EXECUTABLE);
        // If application.home is not set, the program uses Updater.USER_DIR as the base for the
        // executable path.
        String appHome = props.getProperty("application.home", Updater.USER_DIR);
        executeStrade(appHome + File.separator + executable);
    }
}

/*
 * Starts the client from the command line, taking the server URL as the first argument and the
 * polling interval in seconds as the second. It then builds and shows the window around a
 * WlprinterPanel.
 */
package ch.vellatia.wlprinter;

import java.awt.Dimension;
import java.text.DecimalFormat;

import javax.swing.JFrame;

public class WlprinterApplication extends JFrame {

    private static final long serialVersionUID = 115L;
    private String serverUrl;
    private int interval;
    
    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
    
    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public static void main(String[] args) {
        WlprinterApplication app = new WlprinterApplication();
        app.setLocationByPlatform(true);
        app.setPreferredSize(new Dimension(400, 370));
        app.setTitle("Vellatia WLprinter " + new DecimalFormat("0.00").format(1.15f));
        // Without arguments the URL is empty and the interval is "10".
        app.setServerUrl(args.length >= 1 ? args[0] : "");
        // A non-numeric interval throws NumberFormatException before any window is shown.
        app.setInterval(new Integer(args.length >= 2 ? args[1] : "10"));
        app.createGUI();
    }

    private void createGUI() {
        WlprinterPanel newContentPane = new WlprinterPanel(getServerUrl(), getInterval());
        newContentPane.setOpaque(true);
        setContentPane(newContentPane);
        // Closing the window exits the JVM, which also ends the polling thread.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pack();
        setVisible(true);
    }
}

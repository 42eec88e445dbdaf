/*
 * Drives the printing client behind a Swing panel: it finds local printers, connects to the
 * server, then polls the server's job queue on a background thread and prints each job on the
 * selected printer. The runner takes the first queued id, checks its type, prints and deletes it,
 * and repeats until the list is empty. For a type the printer cannot take, it enables the two
 * delete buttons and waits until a printer change or a button click wakes it. docId,
 * selectedPrinter, tryAgain and isRunning are shared between the Swing thread and the runner.
 */
package ch.vellatia.wlprinter;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Wlprinter {

    private static final long serialVersionUID = 115L;
    private String serverUrl;
    /**
     * Id of the job the runner currently holds; empty when none, which makes the delete-job button
     * do nothing.
     */
    private String docId = "";
    private JList printerList;
    private JTextPane console;
    private List<LocalPrinter> printers;
    private static final String translationPath = "ch.vellatia.wlprinter.locale.wlprinter";
    private ResourceBundle translation;
    private ServerConnection wlServer;
    private LocalPrinter selectedPrinter;
    private JButton leftButton;
    private JButton rightButton;
    private ActionListener deleteJob;
    private ActionListener deleteAll;
    private boolean isRunning = false;
    /**
     * Set by a printer change so the runner retries the waiting job; cleared at the start of each
     * try.
     */
    private boolean tryAgain = false;
    private Runner runner;
    private int waitTime;
    private final SimpleDateFormat hhmmss = new SimpleDateFormat("HH:mm:ss");

    public Wlprinter(WlprinterPanel panel, String serverUrl, int waitTime) {
        this.serverUrl = serverUrl;
        // Seconds between polls, at least 10: a value of 3 becomes 10, 30 stays 30.
        this.waitTime = Math.max(waitTime, 10);
        printerList = panel.getPrinterList();
        console = panel.getConsole();
        JButton[] buttons = panel.getButtons();
        leftButton = buttons[0];
        rightButton = buttons[1];
        // Loaded before init, since init translates labels and messages.
        translation = ResourceBundle.getBundle(translationPath);
        init();
    }

    private void init() {
        console.setText("Vellatia WLprinter " + new DecimalFormat("0.00").format(1.15f));
        // Created first so the listeners below can wake it, but started only after printers and
        // server were found; if either fails, end runs and the thread never starts.
        runner = new Runner();
        try {
            leftButton.setText(translate("bdelj"));
            rightButton.setText(translate("bdela"));
            
            // Runs before the selection listener exists, so choosing the default printer here
            // prints no change message.
            searchPrinters();
            connectToServer();

            printerList.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    LocalPrinter newPrinter = (LocalPrinter) printerList.getSelectedValue();
                    // Ignores a cleared selection and reselection of the same printer, so the runner
                    // is not woken needlessly.
                    if (newPrinter != null && !newPrinter.equals(selectedPrinter)) {
                        selectedPrinter = newPrinter;
                        tryAgain = true;
                        printToConsole(translate("prchg") + ": " + selectedPrinter.getName());
                        runner.wakeUpRunner();
                    }
                }
            });

            deleteJob = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!docId.isEmpty()) {
                        deleteDoc();
                        // After the delete, docId is empty and tryAgain is false, so the woken
                        // runner leaves its retry loop and fetches the job list again.
                        runner.wakeUpRunner();
                    }
                }
            };
            leftButton.addActionListener(deleteJob);
            deleteAll = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    deleteAll();
                    runner.wakeUpRunner();
                }
            };
            rightButton.addActionListener(deleteAll);

            isRunning = true;
            runner.start();
        } catch (WlException ex) {
            end(ex);
        }
    }

    private void searchPrinters() throws WlException {
        //Search for printers
        printers = PrinterLookup.getLocalPrinters();
        Collections.sort(printers);
        printerList.setListData(printers.toArray());

        //Tell how many printers were found
        if (printers.size() == 0) {
            throw new WlException(translate("noprf"));
        } else {
            printToConsole(printers.size() + " " + translate("prf"));
        }
        //Get default printer
        for (LocalPrinter printer : printers) {
            if (printer.isDefault()) {
                selectedPrinter = printer;
                printerList.setSelectedValue(printer, true);
                break;
            }
        }

        //If no default printer was found
        if (selectedPrinter == null) {
            // Without a default, the first printer by name is chosen.
            printerList.setSelectedIndex(0);
            selectedPrinter = printers.get(0);
        }

        //Print selected printer to console
        printToConsole("\"" + selectedPrinter.getName() + "\" " + translate("defpr"));
    }

    private void connectToServer() throws WlException {
        String version;
        try {
            wlServer = new ServerConnection(serverUrl);
            version = wlServer.getVersion();
            printToConsole(translate("version") + " " + version);
        } catch (MalformedURLException ex) {
            // Connection errors become translation keys; a server error message is itself tried as
            // a key, and translate falls back to the raw text.
            throw new WlException(translate("isu"));
        } catch (IOException ex) {
            throw new WlException(translate("ccon"));
        } catch (WlException ex) {
            throw new WlException(translate(ex.getMessage()));
        }
    }

    /**
     * Synchronized because the Swing thread and the runner both append, and each append reads and
     * then rewrites the whole text.
     */
    private synchronized void printToConsole(String text) {
        console.setText(console.getText() + "\n" + text);
    }

    private void activateButtons() {
        leftButton.setEnabled(true);
        rightButton.setEnabled(true);
    }

    private void deactivateButtons() {
        leftButton.setEnabled(false);
        rightButton.setEnabled(false);
    }

    /**
     * The deleted job's id is cleared only on success; any failure ends the run.
     */
    private void deleteDoc() {
        try {
            wlServer.deleteJob(docId);
            docId = "";
            deactivateButtons();
            printToConsole(translate("delj"));
        } catch (MalformedURLException ex) {
            end(new WlException(translate("isu")));
        } catch (IOException ex) {
            end(new WlException(translate("ccon")));
        } catch (WlException ex) {
            end(ex);
        }
    }

    private void deleteAll() {
        try {
            wlServer.deleteAllJobs();
            docId = "";
            deactivateButtons();
            printToConsole(translate("dela"));
        } catch (MalformedURLException ex) {
            end(new WlException(translate("isu")));
        } catch (IOException ex) {
            end(new WlException(translate("ccon")));
        } catch (WlException ex) {
            end(ex);
        }
    }

    public String translate(String stringCode) {
        String tempString;
        try {
            tempString = translation.getString(stringCode);
        } catch (MissingResourceException ex) {
            System.err.println("Missing translation: " + stringCode);
            tempString = stringCode;
        }
        return tempString;
    }

    private class Runner extends Thread {

        List<String> queue;
        Document toPrint;

        public Runner() {
        }

        /**
         * Waits on the runner's own monitor and returns on the first notify or interrupt.
         */
        public synchronized void suspendRunner() {
            try {
                this.wait();
            } catch (InterruptedException ex) {
            }
        }

        public synchronized void wakeUpRunner() {
            this.notifyAll();
        }

        @Override
        public void run() {
            while (isRunning) {
                //Wait until it is time to get new job list
                try {
                    // Sleeps first, so the first poll comes waitTime seconds after start; an
                    // interrupt only shortens the wait.
                    sleep(waitTime * 1000);
                } catch (InterruptedException ex) {
                }

                //Repeat while at least one document is left on the server
                try {
                    do {
                        // Each pass handles only the first id, then fetches the list again, so
                        // jobs deleted meanwhile are not picked up.
                        queue = wlServer.getJobs();
                        if (!queue.isEmpty()) {
                            docId = queue.get(0);
                            try {
                                // Fetches the document head and picks PDF or PostScript from its
                                // first bytes; anything else throws UnsupportedFormatException.
                                toPrint = new Document(wlServer, docId);

                                //Repeat while user wants to try to print again
                                do {
                                    tryAgain = false;
                                    // E.g. a PostScript document and a printer that only takes PDF
                                    // lead to the waiting branch.
                                    if (selectedPrinter.supports(toPrint.getType())) {
                                        printToConsole(hhmmss.format(new Date()) + ": " + translate("printing") + " " + selectedPrinter.getName());
                                        selectedPrinter.print(toPrint);
                                        wlServer.deleteJob(docId);
                                        // A printed job is not retried, and the buttons no longer act on it.
                                        docId = "";
                                        tryAgain = false;
                                        deactivateButtons();
                                    } else {
                                        Toolkit.getDefaultToolkit().beep();
                                        // The key is built from the type code, "no2" for PDF or
                                        // "no4" for PostScript.
                                        printToConsole(translate("no" + toPrint.getType()) + " " + translate("choose"));
                                        //Activate buttons to allow deleting pages and wait for the user;
                                        //the lock holds a click back until the wait has begun
                                        synchronized (this) {
                                            activateButtons();
                                            suspendRunner();
                                        }
                                    }
                                } while (tryAgain);
                            } catch (UnsupportedFormatException ex) {
                                Toolkit.getDefaultToolkit().beep();
                                printToConsole(translate("usf"));
                                // A job of unknown format is removed from the server so it does
                                // not block the queue.
                                wlServer.deleteJob(docId);
                            }
                        }
                    } while (!queue.isEmpty());
                } catch (MalformedURLException ex) {
                    // Mapped to the same keys as in connectToServer; the loop then ends, since end
                    // clears isRunning.
                    end(new WlException(translate("isu")));
                } catch (IOException ex) {
                    end(new WlException(translate("ccon")));
                } catch (WlException ex) {
                    end(ex);
                }
            }
        }
    }

    /**
     * Clears tryAgain and wakes the runner so a waiting retry loop exits; isRunning is checked
     * only at the top of each polling cycle. The message is passed through translate, so both keys
     * and server texts can be shown.
     */
    private void end(WlException ex) {
        isRunning = false;
        tryAgain = false;
        runner.wakeUpRunner();
        Toolkit.getDefaultToolkit().beep();
        deactivateButtons();
        printToConsole(translate(ex.getMessage()));
        printToConsole(translate("stop"));
    }
}

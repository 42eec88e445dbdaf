/*
 * Prints a document by copying its content from the server into a file in the TMP directory and
 * handing that file to an external Acrobat process. The process sends it either to the default
 * printer or to this driver's named printer. The process is started and never waited on. A
 * background thread deletes the file a fixed number of seconds later, so the reader must have
 * opened it by then.
 */
package ch.vellatia.wlprinter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;

public class AcrobatDriver implements PrinterDriver {

    private PrintService printer;
    private String pathToAcrobat;
    private String tempPath;
    private String tempFile;
    /**
     * Seconds the background thread waits before deleting the copied file.
     */
    private int waitBeforeDelete = 15;
    private boolean isDefault;

    public AcrobatDriver(PrintService printer, String pathToAcrobat, boolean isDefault) {
        this.printer = printer;
        this.pathToAcrobat = pathToAcrobat;
        this.isDefault = isDefault;
        this.tempPath = System.getenv("TMP");
    }

    @Override
    public void print(Document toPrint, HashPrintRequestAttributeSet attributeSet) throws MalformedURLException, IOException, WlException {
        tempFile = tempPath + System.getProperty("file.separator") + toPrint.getDocId();
        File baseDir = new File(String.valueOf(tempPath)).getCanonicalFile();
        File target = new File(tempFile).getCanonicalFile();
        // Rejects an id whose resolved path is the temp directory itself or lies outside it, for
        // example an id of "../x"; canonical paths are compared, so such segments are resolved
        // first.
        if (target.equals(baseDir) || !target.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Invalid document id: " + toPrint.getDocId());
        }
        try (BufferedInputStream in = toPrint.getContent(); FileOutputStream out = new FileOutputStream(tempFile)) {
            byte[] buf = new byte[512];
            int len;

            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
        // The default printer is reached with /p, with the window hidden by /h; any other printer
        // is named after /t in quotes.
        String[] command = isDefault ? new String[]{pathToAcrobat, "/h", "/p", tempFile} : new String[]{pathToAcrobat, "/t", tempFile, "\"" + printer.getName() + "\""};

        // The last element is never touched: in the /t form it is the already quoted printer name,
        // in the /p form the temp file. Earlier elements holding a space, such as a path under
        // Program Files, get quotes.
        for (int i = 0; i < command.length - 1; i++) {
            if (command[i].contains(" ")) {
                command[i] = "\"" + command[i] + "\"";
            }
        }
        ProcessBuilder printToAcrobat = new ProcessBuilder(command);
        printToAcrobat.start();

        //Delete this print job after 15 seconds
        final String printedFile = tempFile;
        // A copy of the path is kept because tempFile is overwritten by the next print call,
        // possibly before this thread runs its delete.
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(waitBeforeDelete * 1000);
                } catch (InterruptedException ex) {
                }
                new File(printedFile).delete();
            }
        }.start();
    }
}

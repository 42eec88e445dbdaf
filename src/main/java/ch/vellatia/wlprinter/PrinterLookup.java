/*
 * Lists the local print services that can print server documents, as LocalPrinter objects marked
 * with whether each is the default. On Windows it first looks for the Acrobat reader executable.
 * When that is found, every service is kept, since PDF can then go through Acrobat. Otherwise only
 * services accepting raw PDF or PostScript are kept.
 */
package ch.vellatia.wlprinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class PrinterLookup {

    public final static int OS_OTHER = 0;
    public final static int OS_LINUX = 1;
    public final static int OS_WINDOWS = 2;
    public final static int OS_MAC = 3;

    public static List<LocalPrinter> getLocalPrinters() {
        String osName = System.getProperty("os.name").toLowerCase();
        int osType = PrinterLookup.OS_OTHER;
        // The checks run in this order, so a name matching several substrings takes the first;
        // anything else stays OS_OTHER, which skips the lpoptions lookup.
        if (osName.indexOf("win") >= 0) {
            osType = PrinterLookup.OS_WINDOWS;
        } else if (osName.indexOf("linux") >= 0) {
            osType = PrinterLookup.OS_LINUX;
        } else if (osName.indexOf("mac") >= 0) {
            osType = PrinterLookup.OS_MAC;
        }

        boolean hasAcrobat = false;
        String acrobat = "";

        List<LocalPrinter> usefulPrinters = new ArrayList<LocalPrinter>();

        PrintService defaultPrinter = PrintServiceLookup.lookupDefaultPrintService();
        if (osType == OS_WINDOWS) {
            // Searches the program folder tree recursively and prints bare full paths, one per
            // match; only the first line is used.
            String[] command = {"cmd", "/c", "dir", "/b", "/s", "acrord32.exe"};
            ProcessBuilder searchAcrobat = new ProcessBuilder(command);
            // Falls back to ProgramFiles when the 32-bit folder variable is absent.
            String programfolder = System.getenv("ProgramFiles(x86)") == null ? System.getenv("ProgramFiles") : System.getenv("ProgramFiles(x86)");
            searchAcrobat.directory(new File(programfolder));
            Process process;
            try {
                process = searchAcrobat.start();
                BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                acrobat = br.readLine();
                process.destroy();
                // When the search prints no line, readLine gives null and Acrobat stays unused.
                if (acrobat != null) {
                    hasAcrobat = true;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        for (PrintService thisPrinter : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (hasAcrobat) {
                // The Acrobat constructor is used for every service, even one without raw PDF or
                // PostScript support.
                usefulPrinters.add(new LocalPrinter(thisPrinter, thisPrinter.equals(defaultPrinter), acrobat));
            } else {
                if (thisPrinter.isDocFlavorSupported(DocFlavor.INPUT_STREAM.PDF) || thisPrinter.isDocFlavorSupported(DocFlavor.INPUT_STREAM.POSTSCRIPT)) {
                    usefulPrinters.add(new LocalPrinter(thisPrinter, thisPrinter.equals(defaultPrinter), osType));
                }
            }
        }
        return usefulPrinters;
    }

    private String searchAcrobat() {
        String acrobat = "";
        return acrobat;
    }
}

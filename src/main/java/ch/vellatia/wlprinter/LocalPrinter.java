/*
 * Wraps one print service with what it can take: a bit set of supported document types, one driver
 * per type, and the paper size sent with each job. On Linux and macOS the paper size is read from
 * the starred PageSize choice of the lpoptions command, replacing the service's default media when
 * it is A4 or Letter. A raw driver is made for each flavor the service accepts, and the Acrobat
 * constructor adds a PDF driver only when raw PDF is missing. print picks the driver matching the
 * document's type.
 */
package ch.vellatia.wlprinter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;

public class LocalPrinter implements Comparable<LocalPrinter> {

    private String printerName;
    /**
     * Bit set of Document type codes, e.g. PS and PDF give 4 | 2 = 6.
     */
    private int supported;
    private boolean isDefault;
    private PrinterDriver psDriver;
    private PrinterDriver pdfDriver;
    private Media media;

    public LocalPrinter(PrintService printer, boolean isDefault, int osType) {
        this.isDefault = isDefault;
        this.printerName = printer.getName();
        this.media = (Media) printer.getDefaultAttributeValue(Media.class);

        //Try to get page size on linux or mac
        if (osType == PrinterLookup.OS_LINUX || osType == PrinterLookup.OS_MAC) {
            // On macOS the options of the default destination are listed, elsewhere those of this
            // printer by name.
            String[] command = osType == PrinterLookup.OS_MAC ? new String[]{"lpoptions", "-l"} : new String[]{"lpoptions", "-p", printer.getName(), "-l"};
            ProcessBuilder printerOptions = new ProcessBuilder(command);
            Process process;
            String options;
            try {
                process = printerOptions.start();
                //TODO error handling
                BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Skips to the first PageSize line; if none exists, options ends as null, the
                // matcher call throws, and the catch below keeps the service's default media.
                while ((options = br.readLine()) != null && !options.startsWith("PageSize")) {
                }
                process.destroy();
                // The chosen size is the one starred, e.g. "*A4" yields "A4", also at the line's end.
                Pattern p = Pattern.compile("\\*(\\S*)");
                Matcher m = p.matcher(options);

                if (m.find()) {
                    String format = m.group(1).toLowerCase();
                    // Only A4 and Letter, matched by prefix after lowercasing, change the media;
                    // any other size keeps the default.
                    if (format.startsWith("a4")) {
                        media = MediaSizeName.ISO_A4;
                    } else if (format.startsWith("letter") || format.startsWith("8.5x11")) {
                        media = MediaSizeName.NA_LETTER;
                    }
                }
            } catch (Exception ex) {
            }
        }

        //Check if it supports PS
        if (printer.isDocFlavorSupported(DocFlavor.INPUT_STREAM.POSTSCRIPT)) {
            supported |= Document.DOC_PS;
            psDriver = new RawDriver(printer, DocFlavor.INPUT_STREAM.POSTSCRIPT);
        }

        //Check if it supports PDF
        if (printer.isDocFlavorSupported(DocFlavor.INPUT_STREAM.PDF)) {
            supported |= Document.DOC_PDF;
            pdfDriver = new RawDriver(printer, DocFlavor.INPUT_STREAM.PDF);
        }
    }

    public LocalPrinter(PrintService printer, boolean isDefault, String pathToAcrobat) {
        // Passing the Windows code skips the lpoptions lookup.
        this(printer, isDefault, PrinterLookup.OS_WINDOWS);
        // Raw PDF printing takes precedence; Acrobat is only the fallback driver.
        if (!this.supports(Document.DOC_PDF)) {
            this.pdfDriver = new AcrobatDriver(printer, pathToAcrobat, isDefault);
            supported |= Document.DOC_PDF;
        }
    }

    public String getName() {
        return printerName;
    }

    @Override
    public String toString() {
        // Builds, e.g., "(PDF, PS) Office, ISO-A4": the supported types, the name, then the media
        // if known.
        StringBuilder returnString = new StringBuilder();
        returnString.append("(");
        boolean first = true;
        if (this.supports(Document.DOC_PDF)) {
            returnString.append("PDF");
            first = false;
        }
        if (this.supports(Document.DOC_PS)) {
            if (!first) {
                returnString.append(", ");
            }
            returnString.append("PS");
        }
        returnString.append(") ").append(this.getName());
        if (media != null) {
            returnString.append(", ").append(media.toString().toUpperCase());
        }
        return returnString.toString();
    }

    public boolean supports(int docType) {
        // Any non-zero masked bit means supported; DOC_UNKNOWN (1) is never set, so asking for it
        // yields false.
        return (supported & docType) > 0;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * A fresh set per job, holding the media only when one is known.
     */
    private HashPrintRequestAttributeSet getAttributeSet() {
        HashPrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        if (media != null) {
            aset.add(media);
        }
        return aset;
    }

    @Override
    public int compareTo(LocalPrinter o) {
        // Orders printers by name, which is how the printer list shown to the user gets sorted.
        return this.getName().compareTo(o.getName());
    }

    public void print(Document toPrint) throws MalformedURLException, IOException, WlException {
        // A document whose type has no supported driver is skipped without error.
        if (toPrint.getType() == Document.DOC_PS && this.supports(Document.DOC_PS)) {
            psDriver.print(toPrint, this.getAttributeSet());
        } else if (toPrint.getType() == Document.DOC_PDF && this.supports(Document.DOC_PDF)) {
            pdfDriver.print(toPrint, this.getAttributeSet());
        }
    }
}

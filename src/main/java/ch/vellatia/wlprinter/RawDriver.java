/*
 * Sends the document's content stream straight to a print service in the flavor chosen at
 * construction, PDF or PostScript.
 */
package ch.vellatia.wlprinter;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;

public class RawDriver implements PrinterDriver {

    private PrintService printer;
    private DocFlavor docFlavor;

    public RawDriver(PrintService printer, DocFlavor docFlavor) {
        this.printer = printer;
        this.docFlavor = docFlavor;
    }

    @Override
    public void print(Document toPrint, HashPrintRequestAttributeSet attributeSet) throws MalformedURLException, IOException, WlException {
        DocPrintJob pj = printer.createPrintJob();
        // Opens a new stream from the server on each call; no document attributes are set, only
        // the request attributes such as media.
        Doc doc = new SimpleDoc(toPrint.getContent(), docFlavor, null);
        try {
            // A failed job is passed on, so the caller does not count it as printed.
            pj.print(doc, attributeSet);
        } catch (PrintException ex) {
            // Only the message of the print failure is carried over.
            throw new WlException(ex.getMessage());
        }
    }
}

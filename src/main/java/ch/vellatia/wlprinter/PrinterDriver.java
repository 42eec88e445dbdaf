/*
 * Common print call implemented by the raw and Acrobat drivers.
 */
package ch.vellatia.wlprinter;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.print.attribute.HashPrintRequestAttributeSet;

public interface PrinterDriver {

    void print(Document toPrint, HashPrintRequestAttributeSet attributeSet) throws MalformedURLException, IOException, WlException;
}

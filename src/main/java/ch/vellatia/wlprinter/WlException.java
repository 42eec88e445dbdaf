/*
 * Checked exception whose message reports a server, print or setup failure.
 */
package ch.vellatia.wlprinter;

public class WlException extends Exception {

    public WlException() {
    }

    public WlException(String msg) {
        super(msg);
    }
}

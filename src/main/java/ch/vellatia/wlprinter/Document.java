package ch.vellatia.wlprinter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * A server document whose type is found by sniffing its first bytes.
 */
public class Document {

    //Document types
    public static final int DOC_UNKNOWN = 1;
    public static final int DOC_PDF = 2;
    public static final int DOC_PS = 4;

    //Class variables
    private int docType;
    private ServerConnection server;
    private String docId;

    /**
     * Creates a new instance of the document using a connection to a server and
     * a document id.
     *
     * @param server connection to a server
     * @param docId id of a document at the server
     * @throws MalformedURLException if a request yields a wrong URL
     * @throws IOException if no connection can be made
     * @throws WlException if an exception happens at the server
     * @throws UnsupportedFormatException if the format is unknown
     */
    public Document(ServerConnection server, String docId) throws MalformedURLException, IOException, WlException, UnsupportedFormatException {
        this.server = server;
        this.docId = docId;
        // Bytes are decoded with the platform charset; only the leading ASCII magic is inspected.
        String head = new String(server.getHead(docId));

        //Determine document type
        if (head.startsWith("%PDF-")) {
            docType = DOC_PDF;
        } else if (head.startsWith("%!PS-Adobe")) {
            docType = DOC_PS;
        } else {
            // The type is set before throwing, but the constructor still fails, so callers never
            // get an unknown document.
            docType = DOC_UNKNOWN;
            throw new UnsupportedFormatException("Unknown format.");
        }
    }

    /**
     * Returns the document type.
     *
     * @return document type
     */
    public int getType() {
        return docType;
    }

    /**
     * Returns the document id.
     *
     * @return document id
     */
    public String getDocId() {
        return docId;
    }

    /**
     * Returns a buffered input stream for this document.
     *
     * @return document content
     * @throws MalformedURLException if a request yields a wrong URL
     * @throws IOException if no connection can be made
     * @throws WlException if an exception happens at the server
     */
    public BufferedInputStream getContent() throws MalformedURLException, IOException, WlException {
        return server.getDocument(docId);
    }
}

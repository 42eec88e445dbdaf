package ch.vellatia.wlprinter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to a line-based HTTP API; requests are serverUrl plus "&" and the parameters.
 */
public class ServerConnection {

    private String serverUrl;
    private URLConnection server; //TODO bad idea to use variable here

    /**
     * Creates a new instance of the server connection, setting the url of the
     * server.
     *
     * @param serverUrl api of the server to connect to
     * @throws MalformedURLException if the api url of the server is
     * malformed
     * @throws IOException if no connection can be made to the server
     */
    public ServerConnection(String serverUrl) throws MalformedURLException, IOException {
        this.serverUrl = serverUrl;
        // Only builds a connection object; nothing is sent until a request reads from it.
        server = new URL(serverUrl).openConnection();
    }

    /**
     * Reads the version of the server.
     *
     * @return version of the server
     * @throws MalformedURLException if the api url of the server is
     * malformed
     * @throws IOException if no connection can be made to the server
     * @throws WlException if the server returns an error
     */
    public String getVersion() throws MalformedURLException, IOException, WlException {
        // Version is the first line after the status line; an empty reply throws
        // IndexOutOfBoundsException.
        return get("action=version").get(0);
    }

    /**
     * Returns a list of the doc-ids in the queue of the server.
     *
     * @return list of doc-ids
     * @throws MalformedURLException if the api url of the server is
     * malformed
     * @throws IOException if no connection can be made to the server
     * @throws WlException if the server returns an error
     */
    public List<String> getJobs() throws MalformedURLException, IOException, WlException {
        return get("action=list");
    }

    /**
     * Deletes one document from the queue of the server.
     *
     * @param docid id of the document to delete
     * @throws MalformedURLException if the api url of the server is
     * malformed
     * @throws IOException if no connection can be made to the server
     * @throws WlException if the server returns an error
     */
    public void deleteJob(String docid) throws MalformedURLException, IOException, WlException {
        get("action=delete&docid=" + docid);
    }

    /**
     * Deletes all documents from the queue of the server.
     *
     * @throws MalformedURLException if the api url of the server is
     * malformed
     * @throws IOException if no connection can be made to the server
     * @throws WlException if the server returns an error
     */
    public void deleteAllJobs() throws MalformedURLException, IOException, WlException {
        get("action=deleteall");
    }

    //Sends a request and returns the lines after the status line
    private List<String> get(String params) throws MalformedURLException, IOException, WlException {
        List<String> answer = new ArrayList<String>();
        // serverUrl must already hold a query string, because parameters are appended with "&".
        server = new URL(this.serverUrl + "&" + params).openConnection();
        BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // A status line starting "-1" means failure, and its whole text becomes the exception
        // message; an empty reply gives null and a NullPointerException.
        String inputLine = in.readLine();
        if (inputLine.startsWith("-1")) {
            in.close();
            throw new WlException(inputLine);
        }
        while ((inputLine = in.readLine()) != null) {
            answer.add(inputLine);
        }
        in.close();
        return answer;
    }

    /**
     * Returns the first bits of a document.
     *
     * @param docId id of the document
     * @return head of the document
     * @throws MalformedURLException if the api url of the server is
     * malformed
     * @throws IOException if no connection can be made to the server
     * @throws WlException if the server returns an error
     */
    public byte[] getHead(String docId) throws MalformedURLException, IOException, WlException {
        // The whole head response is loaded into memory, then the stream is closed.
        BufferedInputStream in = read("action=head&docid=" + docId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Returns a buffered input stream of a document.
     *
     * @param docId id of the document to get
     * @return document
     * @throws MalformedURLException if the api url of the server is
     * malformed
     * @throws IOException if no connection can be made to the server
     * @throws WlException if the server returns an error
     */
    public BufferedInputStream getDocument(String docId) throws MalformedURLException, IOException, WlException {
        return read("action=get&docid=" + docId);
    }

    //A text answer is an error message from the server
    private BufferedInputStream read(String params) throws MalformedURLException, IOException, WlException {
        server = new URL(this.serverUrl + "&" + params).openConnection();
        // A text content type marks an error whose first line is the message; a missing content
        // type throws NullPointerException.
        if (server.getContentType().startsWith("text")) {
            try (BufferedReader error = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                throw new WlException(error.readLine());
            }
        } else {
            return new BufferedInputStream(server.getInputStream());
        }
    }
}

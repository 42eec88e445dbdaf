/*
 * Runs the print-queue program end to end against a local HTTP server, started as a separate java
 * process for each test, whose job queue is a temporary folder. Two PrintService proxies are
 * registered once for the whole class and record the MIME type and bytes of every job they are
 * sent, so tests can compare what reached a printer with what was queued. A test drops files into
 * the queue folder and then polls with await until the panel's console, its buttons, the recorders
 * or the folder reach the expected state, because the program prints on its own thread. Setup
 * resets the recorders' shared static state and starts a fresh server on a free port, and teardown
 * kills that server.
 */
package ch.vellatia.wlprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JButton;
import javax.swing.JList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WlprinterTest {

    /**
     * Assertions look console messages up by key in this bundle instead of hard-coding their
     * wording.
     */
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("ch.vellatia.wlprinter.locale.wlprinter");
    /**
     * 9 + 8×300 + 2 + 6 = 2417 bytes, more than the 1024 bytes the server's head action returns,
     * and including bytes above 0x7F, so a job that was cut short or decoded as text would fail
     * the byte comparison.
     */
    private static final byte[] PDF = ("%PDF-1.4\n" + "1 0 obj\n".repeat(300) + "\u00e4\u00ff%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] PS = "%!PS-Adobe-3.0\n/Courier findfont 12 scalefont setfont\nshowpage\n".getBytes(StandardCharsets.ISO_8859_1);
    // Registered first, so that the list shows them sorted only if the program sorts them.
    private static final Recorder PS_ONLY = new Recorder("zeta-ps", DocFlavor.INPUT_STREAM.POSTSCRIPT);
    /**
     * PS_ONLY claims PostScript alone, which is how tests make a PDF job unprintable; BOTH accepts
     * either flavor.
     */
    private static final Recorder BOTH = new Recorder("alpha-both", DocFlavor.INPUT_STREAM.PDF, DocFlavor.INPUT_STREAM.POSTSCRIPT);

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so neither queued jobs nor
     * script output carry over to the next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Path queue;
    private Process server;
    private String url;

    /** A local printer that keeps the flavor and bytes of each job it is sent. */
    private static class Recorder {

        /**
         * Written on the program's print thread and read on the test thread, hence a thread-safe
         * list.
         */
        final List<String> jobs = new CopyOnWriteArrayList<>();
        // Set by a test to hold each print at a closed gate, or to fail it.
        volatile Semaphore gate = new Semaphore(1);
        volatile boolean failing;
        final PrintService service;

        /**
         * The job proxy acts only on print and returns null for every other DocPrintJob method.
         */
        Recorder(String name, DocFlavor... flavors) {
            DocPrintJob job = (DocPrintJob) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DocPrintJob.class}, (proxy, method, args) -> {
                if (method.getName().equals("print")) {
                    // Taking and giving back the permit at once lets a one-permit gate pass every
                    // print; with zero permits the print thread blocks here until the test
                    // releases one, after which all later prints pass as well.
                    gate.acquire();
                    gate.release();
                    if (failing) {
                        // The message "offline" is what the test later expects to see on the
                        // console.
                        throw new PrintException("offline");
                    }
                    Doc doc = (Doc) args[0];
                    // Casting to InputStream holds because both recorders only claim INPUT_STREAM
                    // flavors.
                    jobs.add(entry(doc.getDocFlavor(), ((InputStream) doc.getPrintData()).readAllBytes()));
                }
                return null;
            });
            // createPrintJob hands back the same job proxy every time, and any method not named
            // here returns null.
            service = (PrintService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PrintService.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getName":
                    case "toString":
                        return name;
                    case "hashCode":
                        return name.hashCode();
                    case "equals":
                        // Identity equality, so each recorder's service equals only itself.
                        return proxy == args[0];
                    case "isDocFlavorSupported":
                        return Arrays.asList(flavors).contains(args[0]);
                    case "createPrintJob":
                        return job;
                    default:
                        return null;
                }
            });
        }
    }

    /**
     * ISO-8859-1 maps each byte to one char, so equal strings mean equal bytes; for example PS
     * gives "application/postscript %!PS-Adobe-3.0…".
     */
    private static String entry(DocFlavor flavor, byte[] content) {
        return flavor.getMimeType() + " " + new String(content, StandardCharsets.ISO_8859_1);
    }

    /**
     * Registered services stay for the life of the JVM, which is why per-test setup resets their
     * state instead of registering again.
     */
    @BeforeClass
    public static void registerPrinters() {
        PrintServiceLookup.registerService(PS_ONLY.service);
        PrintServiceLookup.registerService(BOTH.service);
    }

    @Before
    public void startServer() throws Exception {
        PS_ONLY.jobs.clear();
        BOTH.jobs.clear();
        // Only the fields that tests change are reset: BOTH's gate and PS_ONLY's failure flag.
        BOTH.gate = new Semaphore(1);
        PS_ONLY.failing = false;
        queue = tmp.newFolder("queue").toPath();
        int port = freePort();
        url = "http://127.0.0.1:" + port + "/?user=test";
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The JDK launches the .java file as a single-file program, resolved against the working
        // directory; inheritIO shows the server's output with the test's output.
        server = new ProcessBuilder(java, "stubs/WlServer.java", String.valueOf(port), queue.toString()).inheritIO().start();
        // Connection errors while the server is still starting count as not ready, so polling goes
        // on.
        await(() -> {
            try {
                return !new ServerConnection(url).getVersion().isEmpty();
            } catch (Exception ex) {
                return false;
            }
        });
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    @Test
    public void startShowsSortedPrintersAndServerVersion() throws Exception {
        WlprinterPanel panel = new WlprinterPanel(url, 10);
        await(() -> console(panel).contains(text("version")));
        List<String> entries = new ArrayList<>();
        JList list = panel.getPrinterList();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            entries.add(list.getModel().getElementAt(i).toString());
        }
        // indexOf gives -1 for a missing entry, so the check fails if either printer is missing or
        // if the order is wrong.
        int both = entries.indexOf("(PDF, PS) alpha-both");
        assertTrue(entries.toString(), both >= 0 && both < entries.indexOf("(PS) zeta-ps"));
        // Whichever printer the program picked by default is the one its console must name.
        String selected = ((LocalPrinter) list.getSelectedValue()).getName();
        assertTrue(console(panel), console(panel).endsWith("\n" + entries.size() + " " + text("prf")
                + "\n\"" + selected + "\" " + text("defpr") + "\n" + text("version") + " WlServer stub 1.0"));
    }

    @Test
    public void queuedJobsArePrintedWithTheirFlavorAndRemoved() throws Exception {
        WlprinterPanel panel = startRunning();
        choose(panel, "alpha-both");
        queue("1.pdf", PDF);
        queue("2.ps", PS);
        // Waiting for an empty folder as well checks that printed jobs are deleted from the
        // server.
        await(() -> BOTH.jobs.size() == 2 && isEmpty(queue));
        assertEquals(Arrays.asList(entry(DocFlavor.INPUT_STREAM.PDF, PDF), entry(DocFlavor.INPUT_STREAM.POSTSCRIPT, PS)), BOTH.jobs);

        // A printer chosen while a job prints takes the next job; the printed one is not sent again.
        BOTH.gate = new Semaphore(0);
        queue("3.ps", PS);
        // A queued thread means the print thread is stuck inside print of 3.ps at the closed gate.
        await(() -> BOTH.gate.hasQueuedThreads());
        choose(panel, "zeta-ps");
        queue("4.ps", PS);
        BOTH.gate.release();
        await(() -> isEmpty(queue) && PS_ONLY.jobs.size() == 1);
        // 3.ps finished on the printer it started on, and 4.ps went to zeta-ps alone.
        assertEquals(3, BOTH.jobs.size());

        // A job the printer fails stays on the server, and the program stops.
        PS_ONLY.failing = true;
        queue("5.ps", PS);
        // The console must end with the exception's message followed by the stop text.
        await(() -> console(panel).endsWith("\noffline\n" + text("stop")));
        assertTrue(Files.exists(queue.resolve("5.ps")));
    }

    @Test
    public void jobOfUnknownFormatIsRemovedUnprinted() throws Exception {
        WlprinterPanel panel = startRunning();
        queue("1.txt", "plain text".getBytes(StandardCharsets.UTF_8));
        await(() -> console(panel).contains(text("usf")) && isEmpty(queue));
        assertTrue(BOTH.jobs.isEmpty() && PS_ONLY.jobs.isEmpty());
    }

    @Test
    public void jobThePrinterCannotTakeWaitsForTheUser() throws Exception {
        // Index 0 is the "delete job" button and index 1 deletes every job, as the clicks below
        // show.
        WlprinterPanel panel = startRunning();
        JButton[] buttons = panel.getButtons();
        choose(panel, "zeta-ps");
        queue("1.pdf", PDF);
        queue("2.ps", PS);
        awaitBlocked(panel, 1);

        // "Delete job" removes the waiting job alone; the next one prints.
        buttons[0].doClick();
        assertFalse(Files.exists(queue.resolve("1.pdf")));
        assertFalse(buttons[0].isEnabled() || buttons[1].isEnabled());
        await(() -> isEmpty(queue) && PS_ONLY.jobs.equals(List.of(entry(DocFlavor.INPUT_STREAM.POSTSCRIPT, PS))));

        queue("3.pdf", PDF);
        queue("4.pdf", PDF);
        // The count covers the whole console, so the second block is the second occurrence.
        awaitBlocked(panel, 2);
        buttons[1].doClick();
        // Both 3.pdf and 4.pdf are gone, so this button cleared the whole queue.
        assertTrue(isEmpty(queue));
        assertFalse(buttons[0].isEnabled() || buttons[1].isEnabled());

        // Choosing a printer that takes PDF prints the waiting job there.
        queue("5.pdf", PDF);
        awaitBlocked(panel, 3);
        choose(panel, "alpha-both");
        await(() -> isEmpty(queue) && BOTH.jobs.equals(List.of(entry(DocFlavor.INPUT_STREAM.PDF, PDF))));
        // Still only the 2.ps printed earlier.
        assertEquals(1, PS_ONLY.jobs.size());
        assertFalse(buttons[0].isEnabled() || buttons[1].isEnabled());
    }

    @Test
    public void badUrlOrNoServerStopsTheProgram() throws Exception {
        WlprinterPanel invalid = new WlprinterPanel("", 10);
        // The port was free a moment ago and nothing listens on it, so the connection is refused.
        WlprinterPanel unreachable = new WlprinterPanel("http://127.0.0.1:" + freePort() + "/?user=test", 10);
        await(() -> console(invalid).endsWith(text("isu") + "\n" + text("stop"))
                && console(unreachable).endsWith(text("ccon") + "\n" + text("stop")));
    }

    @Test
    public void serverErrorsBecomeWlExceptions() throws Exception {
        ServerConnection connection = new ServerConnection(url);
        try {
            connection.deleteJob("nope");
            fail();
        } catch (WlException ex) {
            // The message is the server's error line without its newline.
            assertEquals("-1 unknown docid", ex.getMessage());
        }
        try {
            connection.getHead("nope");
            fail();
        } catch (WlException ex) {
            assertEquals("-1 unknown docid", ex.getMessage());
        }
    }

    @Test
    public void acrobatPrintsPdfThroughATempFile() throws Exception {
        Path acrobat = tmp.newFile("acrobat").toPath();
        // The script copies its third argument to acrobat.pdf and writes all its arguments to
        // acrobat.args.
        Files.writeString(acrobat, "#!/bin/sh\ncp \"$3\" \"$0.pdf\"\necho \"$@\" > \"$0.args\"\n");
        acrobat.toFile().setExecutable(true);
        queue("1.pdf", PDF);
        queue("2.pdf", PDF);
        // With true and a program path, the test expects PDF to go to that program instead of the
        // print service.
        LocalPrinter printer = new LocalPrinter(PS_ONLY.service, true, acrobat.toString());
        printer.print(new Document(new ServerConnection(url), "1.pdf"));
        Path args = Paths.get(acrobat + ".args");
        // The redirection creates the file before echo fills it, so waiting for content avoids an
        // empty read; cp runs first, so the copy is complete by then.
        await(() -> Files.exists(args) && Files.size(args) > 0);
        // Requires the TMP variable and a POSIX shell to run the script.
        assertEquals("/h /p " + System.getenv("TMP") + File.separator + "1.pdf", Files.readString(args).trim());
        assertArrayEquals(PDF, Files.readAllBytes(Paths.get(acrobat + ".pdf")));
        assertTrue(PS_ONLY.jobs.isEmpty());

        // Each print's temp file is removed, also when a second print follows within the delay.
        printer.print(new Document(new ServerConnection(url), "2.pdf"));
        Path tempDir = Paths.get(System.getenv("TMP"));
        // print returns before its temp file is removed, so removal is awaited.
        await(() -> !Files.exists(tempDir.resolve("1.pdf")) && !Files.exists(tempDir.resolve("2.pdf")));
    }

    private WlprinterPanel startRunning() throws Exception {
        WlprinterPanel panel = new WlprinterPanel(url, 10);
        // The right button's listener is the last thing the program adds before its runner starts.
        await(() -> panel.getButtons()[1].getActionListeners().length > 0);
        return panel;
    }

    /**
     * A name with no match leaves the selection unchanged; selecting fires the list's listeners,
     * as a user's click would.
     */
    private void choose(WlprinterPanel panel, String name) {
        JList list = panel.getPrinterList();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (((LocalPrinter) list.getModel().getElementAt(i)).getName().equals(name)) {
                list.setSelectedIndex(i);
            }
        }
    }

    private void awaitBlocked(WlprinterPanel panel, int times) throws Exception {
        String blocked = text("no2") + " " + text("choose");
        // A limit of -1 keeps trailing empty pieces, so n occurrences give n+1 pieces; one message
        // at the very end splits into ["…", ""], which is 1 + 1; Pattern.quote stops the text from
        // being read as a regex.
        await(() -> console(panel).split(Pattern.quote(blocked), -1).length == times + 1
                && panel.getButtons()[0].isEnabled() && panel.getButtons()[1].isEnabled());
    }

    // Moved in whole, so the runner never sees a half-written job.
    private void queue(String docId, byte[] content) throws Exception {
        // The file name becomes the job's docid on the server.
        Path file = Files.write(tmp.getRoot().toPath().resolve(docId), content);
        Files.move(file, queue.resolve(docId));
    }

    private static boolean isEmpty(Path folder) throws Exception {
        return folder.toFile().list().length == 0;
    }

    /**
     * String.valueOf turns a null text into "null", so a check during a write just fails that
     * round instead of throwing.
     */
    private static String console(WlprinterPanel panel) {
        // getText gives null while the runner is writing.
        return String.valueOf(panel.getConsole().getText());
    }

    private static String text(String key) {
        return TEXTS.getString(key);
    }

    private static int freePort() throws Exception {
        // Port 0 makes the OS pick a free port; the socket closes before returning so the server
        // can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls every 100 ms for up to 60 s; an exception thrown by the condition ends the wait and
     * fails the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            Thread.sleep(100);
        }
    }
}

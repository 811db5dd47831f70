/*
 * Runs the content code check, content download, licence and error report handlers against a local
 * shop server and a report receiver. Both are started once for the class on free ports. pointAt
 * writes their addresses into system properties; because the last test repoints them at a closed
 * port and gets "no-internet" and "error", the program reads them when each request is made. That
 * test restores the real addresses in finally, so test order doesn't matter. Reports are checked
 * by what the receiver has collected since a count taken before sending.
 */
package de.obviza.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.obviza.util.EncodingUtils;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ErrorReportStub;
import stubs.ShopStub;

/** Content shop (code check, download, licence) and error report, against the stand-ins in stubs/. */
public class ContentShopAndErrorReportTest extends WebAppTestBase {

    private static ShopStub shop;
    private static ErrorReportStub receiver;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Port 0 picks a free port; the real ones are read back for the properties.
        shop = ShopStub.start(0);
        receiver = ErrorReportStub.start(0);
        pointAt(shop.getPort(), receiver.getPort());
    }

    @AfterClass
    public static void stopStandIns() {
        shop.stop();
        receiver.stop();
    }

    private static void pointAt(int shopPort, int receiverPort) {
        System.setProperty("shop.url", "http://localhost:" + shopPort);
        // Code check and content download go to the same shop server.
        System.setProperty("shop.download.url", "http://localhost:" + shopPort);
        // The report address also carries the path the receiver answers on.
        System.setProperty("error.report.url", "http://localhost:" + receiverPort + "/opencms/v2/submit_error.jsp");
    }

    /** A new user, logged in (the page's script hashes the password it registers). */
    private static Browser login() throws Exception {
        Browser b = new Browser();
        String name = "u" + UUID.randomUUID().toString().substring(0, 8);
        b.post("/user/register", "userName", name, "password", EncodingUtils.hashPassword("pw"));
        b.post("/user/login", "userName", name, "password", "pw");
        return b;
    }

    @Test
    public void codeCheckAndDownloadOfUnpaidCodes() throws Exception {
        Browser b = new Browser();
        // Malformed and blank codes are refused as "wrong-code"; a "+" in a query string decodes
        // to a space.
        assertEquals("wrong-code", b.get("/content/checkP6cCode?code=ABC-123"));
        assertEquals("wrong-code", b.get("/content/checkP6cCode?code=+"));
        assertEquals("wrong-code", b.get("/content/downloadP6cFile?code="));
        // the shop does not hand out content of an unpaid code: no file path comes back
        assertEquals("no-internet", b.get("/content/downloadP6cFile?code=ABC-123"));
    }

    @Test
    public void licenceTextArrives() throws Exception {
        String licence = login().get("/content/getP6cLicence");
        assertTrue(licence, licence.contains("<h1>Licence terms"));
    }

    @Test
    public void errorReportArrivesWithCommentAndLog() throws Exception {
        // A temporary log file with two lines; pointing the logger property at it makes the
        // report's ErrorLog carry exactly these lines.
        Path logFile = Files.createTempFile("trainer", ".log");
        Files.writeString(logFile, "INFO first line\nERROR second line\n");
        System.setProperty("org.slf4j.simpleLogger.logFile", logFile.toString());
        try {
            Browser b = new Browser();
            int before = receiver.getReports().size();
            assertEquals("", b.post("/common/errorSend", "comment", "Cards vanish after import", "email", "me@mail.example"));
            // A client error is sent, but the comment is cut before the "CAUSED BY" marker,
            // keeping the trailing space, as the last assertion shows.
            assertEquals("", b.post("/common/errorSend", "comment", "CLIENT ERROR TypeError: x is null CAUSED BY at line 1"));
            assertEquals("", b.post("/common/errorSend", "comment", "CLIENT LOG page opened"));

            List<Map<String, String>> reports = receiver.getReports();
            assertEquals(before + 2, reports.size()); // a client log message is not sent
            Map<String, String> report = reports.get(before);
            assertEquals("Cards vanish after import", report.get("Comment"));
            assertEquals("me@mail.example", report.get("email"));
            assertEquals("INFO first line\nERROR second line\n", report.get("ErrorLog"));
            assertTrue(report.toString(), report.containsKey("P6Version") && report.containsKey("DatabaseP6Version"));
            assertEquals("CLIENT ERROR TypeError: x is null ", reports.get(before + 1).get("Comment"));
        } finally {
            // Cleared in finally, so later tests don't log to or report from the temporary file.
            System.clearProperty("org.slf4j.simpleLogger.logFile");
        }
    }

    @Test
    public void withoutServersEachAnswersNoInternetOrError() throws Exception {
        int closedPort;
        // The port is closed when the try block ends, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pointAt(closedPort, closedPort);
        try {
            Browser b = login();
            assertEquals("no-internet", b.get("/content/checkP6cCode?code=ABC-123"));
            assertEquals("no-internet", b.get("/content/getP6cLicence"));
            // Without a receiver the error report answers "error" instead of the empty answer
            // given on success.
            assertEquals("error", b.post("/common/errorSend", "comment", "Cards vanish after import"));
        } finally {
            pointAt(shop.getPort(), receiver.getPort());
        }
    }
}

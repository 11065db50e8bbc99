package com.fendedex.dci;

import static org.junit.jupiter.api.Assertions.*;

import dcistub.DCIStubServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DCIAppletWebSessionTest {

    static Server server;
    static int port;
    /**
     * Counts calls of the Authorization supplier built in applet(), one per login; it is static
     * and shared, so a test that reads it resets it first.
     */
    static int logins;
    static final byte[] MSG = "<mt511/>".getBytes();
    static final byte[] CSV = "a,b\n1,2\n".getBytes();

    @BeforeAll
    static void start() throws Exception {
        server = DCIStubServer.start("0", "alice:secret", "-appletVersion", "1.0");
        port = DCIStubServer.port(server);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static DCIFileAppletWebSession applet(int port, String buildLabel) throws Exception {
        return new DCIFileAppletWebSession("http", "localhost", port, "/dci/login", "mt511", "/dci/submit", buildLabel, () -> {
            logins++;
            return DCIAppletWebSession.toBasicAuthorization("alice", "secret");
        });
    }

    /**
     * Puts a.csv with an ordinary session first, so the applet session has a file to read under
     * the test's own application.
     */
    static DCIFileAppletWebSession withFile(String application) throws Exception {
        DCIWebSession session = new DCIWebSession("http", "localhost", port, "/dci/login", "alice", "secret", null, 0);
        session.putFile("/dci/file/put", "BIC", "BANK1", application, "in", "a.csv", "text/csv", null, CSV, 0, CSV.length);
        return applet(port, "1.0");
    }

    @Test
    void logsInOnFirstRequestAndAgainAfterLogout() throws Exception {
        logins = 0;
        DCIFileAppletWebSession applet = applet(port, "1.0");
        applet.sendAndReceiveMessage(MSG, false, "L-1", null, null);
        applet.sendAndReceiveMessage(MSG, false, "L-2", null, null);
        // Two sends but one supplier call: the session is expected to keep its cookie after the
        // first login.
        assertEquals(1, logins);
        applet.logout();
        assertEquals("Accepted mt511 message L-3", new String(applet.sendAndReceiveMessage(MSG, false, "L-3", null, null)));
        assertEquals(2, logins);
    }

    @Test
    void stuffedCookiesReuseAnExistingSession() throws Exception {
        // Logs in by hand so a valid session cookie exists; getHeaderField sends the request, and
        // split keeps only DCISESSION=id without the path attribute.
        HttpURLConnection login = (HttpURLConnection) new URL("http://localhost:" + port + "/dci/login").openConnection();
        login.setRequestProperty("Authorization", DCIAppletWebSession.toBasicAuthorization("alice", "secret"));
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        // The supplier gives null, so this session cannot log in by itself and the first send is
        // expected to fail with LoginFailure.
        DCIAppletWebSession applet = new DCIAppletWebSession("http", "localhost", port, "/dci/login", "mt511", "/dci/submit",
            "1.0", () -> null);
        assertThrows(DCIAppletWebSession.LoginFailure.class, () -> applet.sendAndReceiveMessage(MSG, false, "C-1", null, null));
        applet.setStuffedCookies(cookie);
        // stderr is captured and restored in finally so the test can check that the stuffed cookie
        // value is never printed.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            assertEquals("Accepted mt511 message C-2", new String(applet.sendAndReceiveMessage(MSG, false, "C-2", null, null)));
        } finally {
            System.setErr(stderr);
        }
        assertFalse(err.toString().contains(cookie), err.toString());
    }

    @Test
    void getsAFileAndRefusesACorruptedOne() throws Exception {
        DCIFileAppletWebSession applet = withFile("get");
        assertArrayEquals(CSV, applet.getFile("/dci/file/get", "BIC", "BANK1", "get", "in", "a.csv", null));
        // The responder answers every request with 200 and a fixed Content-MD5 header that the
        // test expects the body not to match.
        DCIFileAppletWebSession corrupted = applet(StandIn.responder(200, "Content-MD5", "AAAAAAAAAAAAAAAAAAAAAA==", "x"), "1.0");
        assertThrows(DCIAppletWebSession.BadChecksumException.class,
            () -> corrupted.getFile("/dci/file/get", "BIC", "BANK1", "get", "in", "a.csv", null));
    }

    @Test
    void listsAndMarksFilesAsReadOrUnread() throws Exception {
        DCIFileAppletWebSession applet = withFile("mark");
        applet.markFileAsRead("/dci/file/read", "BIC", "BANK1", "mark", "in", "a.csv", "Y");
        // A Boolean made with the constructor is a separate object from Boolean.TRUE; the
        // annotation only silences the removal warning.
        @SuppressWarnings("removal")
        Boolean read = new Boolean(true);
        // The expected prefix runs through an empty format type, read flag Y and the empty status
        // a fresh put leaves, stopping before the two timestamps that vary.
        String lines = new String(applet.listFiles("/dci/file/list", "BIC", "BANK1", "mark", "in", "a.csv", "text/csv", read,
            "", null, null, null));
        assertTrue(lines.startsWith("mark|in|a.csv|BIC|BANK1|text/csv||Y||"), lines);
        applet.markFileAsRead("/dci/file/read", "BIC", "BANK1", "mark", "in", "a.csv", "N");
        assertEquals("", new String(applet.listFiles("/dci/file/list", null, null, "mark", "in", null, null, read, null,
            null, null, null)));
    }

    @Test
    void readsAFileHistoryAndConvertsItsErrors() throws Exception {
        DCIFileAppletWebSession applet = withFile("history");
        applet.markFileAsRead("/dci/file/read", "BIC", "BANK1", "history", "in", "a.csv", "Y");
        String[] history = new String(applet.getFileHistory("/dci/file/history", null, null, "history", "in", "a.csv")).split("\n");
        assertEquals(2, history.length);
        assertTrue(history[0].matches("\\d{14} alice put"), history[0]);
        assertTrue(history[1].matches("\\d{14} alice read Y"), history[1]);
        assertThrows(DCIAppletWebSession.InvalidMessageException.class,
            () -> applet.getFileHistory("/dci/file/history", null, null, "history", "in", "none.csv"));
    }

    @Test
    void submitsWithSessionPropertiesInAndOut() throws Exception {
        DCIAppletWebSession applet = applet(port, "1.0");
        Map<String, String> out = new HashMap<>();
        byte[] ack = applet.submit("/dci/submit", MSG, 0, MSG.length, "mt305", "P-1", true, Map.of("dciSessionProp_desk", "fx"), out);
        assertEquals("Accepted mt305 message P-1", new String(ack));
        assertEquals("desk;", out.get("dciSessionProps"));
        assertEquals("fx", out.get("dciSessionProp_desk"));
    }

    @Test
    void tellsADuplicateFromAConflictAndAVersionMismatch() throws Exception {
        DCIAppletWebSession applet = applet(port, "1.0");
        applet.sendAndReceiveMessage(MSG, false, "V-1", null, null);
        assertThrows(DCIAppletWebSession.DuplicateMessageException.class, () -> applet.sendAndReceiveMessage(MSG, false, "V-1", null, null));
        applet.sendAndReceiveMessage(MSG, true, "V-1", null, null);
        DCIAppletWebSession old = applet(port, "0.9");
        assertThrows(DCIAppletWebSession.AppletVersionException.class, () -> old.sendAndReceiveMessage(MSG, false, "V-2", null, null));
        // A 409 with any other reason is expected to give a plain ConflictException, not the
        // version subtype.
        DCIAppletWebSession busy = applet(StandIn.responder(409, null, null, "Conflict: locked"), "1.0");
        DCIAppletWebSession.ConflictException ex = assertThrows(DCIAppletWebSession.ConflictException.class,
            () -> busy.sendAndReceiveMessage(MSG, false, "V-3", null, null));
        assertFalse(ex instanceof DCIAppletWebSession.AppletVersionException);
    }

    @Test
    void aSecondRedirectEndsInMovedTemporarily() throws Exception {
        // Every request here gets the same 302, so following the redirect only meets another; the
        // exception is expected to carry that Location.
        DCIAppletWebSession applet = applet(StandIn.responder(302, "Location", "https://localhost:1/dci/login", ""), "1.0");
        DCIAppletWebSession.MovedTemporarilyException ex = assertThrows(DCIAppletWebSession.MovedTemporarilyException.class,
            () -> applet.sendAndReceiveMessage(MSG, false, "M-1", null, null));
        assertEquals("https://localhost:1/dci/login", ex.location_);
    }

    @Test
    void aLoginPageInPlaceOfTheResponseEndsInLoginFailure() throws Exception {
        logins = 0;
        // A 200 body that looks like a login page is expected to end in LoginFailure after a
        // single supplier call, with no repeated login.
        DCIAppletWebSession applet = applet(StandIn.responder(200, null, null, "<html><include \"omhead.html\"></html>"), "1.0");
        assertThrows(DCIAppletWebSession.LoginFailure.class, () -> applet.sendAndReceiveMessage(MSG, false, "W-1", null, null));
        assertEquals(1, logins);
    }

    @Test
    void traceGoesToTheLogStream() throws Exception {
        DCIAppletWebSession applet = applet(port, "1.0");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        applet.setLogStream(new PrintStream(log, true));
        applet.setTrace(true);
        applet.sendAndReceiveMessage(MSG, false, "T-1", null, null);
        assertTrue(log.toString().contains("## RETRY: DCIWebSessionImpl.send(url=http://localhost:" + port + "/dci/submit"), log.toString());
    }
}

package com.fendedex.dci;

import static org.junit.jupiter.api.Assertions.*;

import dcistub.DCIStubServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DCIWebSessionTest {

    static Server server;
    static int port;
    static final byte[] CSV = "a,b\n1,2\n".getBytes();

    @BeforeAll
    static void start() throws Exception {
        server = DCIStubServer.start("0", "alice:secret");
        port = DCIStubServer.port(server);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * A wrong password is expected to fail inside the constructor, so a session returned here has
     * already logged in.
     */
    static DCIWebSession login() throws Exception {
        return new DCIWebSession("http", "localhost", port, "/dci/login", "alice", "secret", null, 0);
    }

    static String list(DCIWebSession session, String application, String name, String contentType, Boolean read,
            String status, String minCreate, String maxCreate) throws IOException {
        return new String(session.listFiles("/dci/file/list", null, null, application, "in", name, contentType, read,
            status, minCreate, maxCreate, null));
    }

    /**
     * Null encoding is expected to give plain content, and gzip the compressed bytes.
     */
    static byte[] get(DCIWebSession session, String application, String name, String encoding) throws IOException {
        return session.getFile("/dci/file/get", "BIC", "BANK1", application, "in", name, encoding);
    }

    @Test
    void logsInAndAgainAfterLogoutButRefusesAWrongPassword() throws Exception {
        DCIWebSession session = login();
        assertFalse(session.impl_.cookieMap_.isEmpty());
        session.logout();
        // The post after logout is expected to log in again by itself, which the filled cookie map
        // then confirms.
        assertEquals("hi", new String(session.doPost("/dci/echo", "text/plain", "hi".getBytes(), 0, 2, null, null)));
        assertFalse(session.impl_.cookieMap_.isEmpty());
        assertThrows(DCIWebSessionImpl.LoginFailure.class,
            () -> new DCIWebSession("http", "localhost", port, "/dci/login", "alice", "wrong", null, 0));
        // A 407 answer is expected as HttpException rather than LoginFailure.
        int proxyRefuses = StandIn.responder(407, null, null, "Proxy authentication required");
        assertThrows(DCIWebSessionImpl.HttpException.class,
            () -> new DCIWebSession("http", "localhost", proxyRefuses, "/dci/login", "alice", "secret", null, 0));
    }

    @Test
    void putsPlainContentGzippedAndGzipContentAsIs() throws Exception {
        DCIWebSession session = login();
        // The last argument is the format type; it shows as the seventh listing field, which stays
        // empty for the file put without one.
        session.putFile("/dci/file/put", "BIC", "BANK1", "put", "in", "plain.csv", "text/csv", null, CSV, 0, CSV.length, "CSV");
        byte[] gzip = session.impl_.compress(CSV, 0, CSV.length, "gzip");
        session.putFile("/dci/file/put", "BIC", "BANK1", "put", "in", "packed.csv", "text/csv", "gzip", gzip, 0, gzip.length);
        String lines = list(session, "put", null, null, null, null, null, null);
        assertTrue(lines.contains("put|in|plain.csv|BIC|BANK1|text/csv|CSV|N||"), lines);
        assertTrue(lines.contains("put|in|packed.csv|BIC|BANK1|text/csv||N||"), lines);
        assertArrayEquals(CSV, get(session, "put", "plain.csv", null));
        assertArrayEquals(CSV, get(session, "put", "packed.csv", null));
    }

    @Test
    void getsAFileGunzippedOrAsSentAndRefusesAnUnknownOne() throws Exception {
        DCIWebSession session = login();
        session.putFile("/dci/file/put", "BIC", "BANK1", "get", "in", "a.csv", "text/csv", null, CSV, 0, CSV.length);
        assertArrayEquals(CSV, get(session, "get", "a.csv", null));
        // With gzip asked for, the caller gets compressed bytes and must uncompress them itself.
        byte[] gzip = get(session, "get", "a.csv", "gzip");
        assertArrayEquals(CSV, session.impl_.uncompress(gzip, 0, gzip.length, "gzip"));
        assertThrows(DCIWebSession.InvalidMessageException.class, () -> get(session, "get", "none.csv", null));
    }

    @Test
    void putsAndGetsAFileWhenMessagesAreCompressed() throws Exception {
        // Set before login and cleared in finally, so the property does not reach other tests in
        // the same JVM.
        System.setProperty("DCI_COMPRESS_MESSAGES", "TRUE");
        try {
            DCIWebSession session = login();
            session.putFile("/dci/file/put", "BIC", "BANK1", "compress", "in", "a.csv", "text/csv", null, CSV, 0, CSV.length);
            assertArrayEquals(CSV, get(session, "compress", "a.csv", null));
        } finally {
            System.clearProperty("DCI_COMPRESS_MESSAGES");
        }
    }

    @Test
    void getFileRefusesABodyThatDoesNotMatchItsChecksum() throws Exception {
        int responder = StandIn.responder(200, "Content-MD5", "AAAAAAAAAAAAAAAAAAAAAA==", "corrupted");
        DCIWebSession session = new DCIWebSession("http", "localhost", responder, null, null, null, null, 0);
        assertThrows(DCIWebSession.BadChecksumException.class, () -> get(session, "get", "a.csv", null));
    }

    @Test
    void listsFilesByEachFilter() throws Exception {
        DCIWebSession session = login();
        session.putFile("/dci/file/put", "BIC", "BANK1", "list", "in", "a.csv", "text/csv", null, CSV, 0, CSV.length);
        session.putFile("/dci/file/put", "BIC", "BANK1", "list", "in", "b.xml", "text/xml", null, CSV, 0, CSV.length);
        assertEquals(2, list(session, "list", null, null, null, null, null, null).split("\n").length);
        assertTrue(list(session, "list", "b.xml", null, null, null, null, null).startsWith("list|in|b.xml|"));
        assertTrue(list(session, "list", null, "text/csv", null, null, null, null).startsWith("list|in|a.csv|"));
        assertEquals("", list(session, "list", null, null, Boolean.TRUE, null, null, null));
        assertEquals("", list(session, "list", null, null, null, "DONE", null, null));
        assertEquals("", list(session, "list", null, null, null, null, "99990101000000", null));
        assertEquals("", list(session, "list", null, null, null, null, null, "20000101000000"));
    }

    @Test
    void marksAFileAsReadAndChangesItsStatus() throws Exception {
        DCIWebSession session = login();
        session.putFile("/dci/file/put", "BIC", "BANK1", "mark", "in", "a.csv", "text/csv", null, CSV, 0, CSV.length);
        session.markFileAsRead("/dci/file/read", "BIC", "BANK1", "mark", "in", "a.csv");
        session.changeFileStatus("/dci/file/status", "BIC", "BANK1", "mark", "in", "a.csv", "DONE");
        assertTrue(list(session, "mark", null, null, Boolean.TRUE, "DONE", null, null).startsWith("mark|in|a.csv|"));
    }

    @Test
    void submitsAndRefusesARepeatedIdUnlessDuplicatesAreAllowed() throws Exception {
        DCIWebSession session = login();
        byte[] msg = "<mt305/>".getBytes();
        assertEquals("Accepted mt305 message S-1", new String(session.submit("/dci/submit", msg, 0, msg.length, "X", "mt305", "S-1")));
        assertThrows(DCIWebSession.DuplicateMessageException.class,
            () -> session.submit("/dci/submit", msg, 0, msg.length, "mt305", "S-1", true));
        session.submit("/dci/submit", msg, 0, msg.length, "mt305", "S-1", false);
        assertThrows(DCIWebSessionImpl.InvalidMessageException.class,
            () -> session.submit("/dci/submit", msg, 0, 0, "mt305", "S-2", true));
    }

    @Test
    void sendsAMessageAndGetsTheReply() throws Exception {
        byte[] msg = "<request/>".getBytes();
        assertEquals("<request/>", new String(login().send("/dci/echo", msg, 0, msg.length)));
        // The responder claims gzip for a body that is not gzip, so decoding the reply is expected
        // to fail with IOException.
        int notGzip = StandIn.responder(200, "Content-Encoding", "gzip", "not gzip");
        DCIWebSession session = new DCIWebSession("http", "localhost", notGzip, null, null, null, null, 0);
        assertThrows(IOException.class, () -> session.send("/dci/echo", msg, 0, msg.length));
    }

    @Test
    void retrievesTheNextMessageDeletingThePreviousOne() throws Exception {
        DCIWebSession session = login();
        session.submit("/dci/submit", "first".getBytes(), 0, 5, "mt201", "R-1", true);
        session.submit("/dci/submit", "second".getBytes(), 0, 6, "mt201", "R-2", true);
        DCIWebSession.DCIRetrieveInfo info = new DCIWebSession.DCIRetrieveInfo();
        // Null deletes nothing and fills info from the oldest message. Each later call deletes the
        // given ID before taking the next. An emptied queue gives an empty body with no ID header,
        // so msgID_ becomes null.
        session.retrieve("/dci/retrieve", "default", "mt201.submit", null, info);
        assertEquals("first", new String(info.msgBytes_));
        assertEquals("R-1", info.msgID_);
        assertEquals("default", info.recipient_);
        session.retrieve("/dci/retrieve", "default", "mt201.submit", "R-1", info);
        assertEquals("second", new String(info.msgBytes_));
        session.retrieve("/dci/retrieve", "default", "mt201.submit", "R-2", info);
        assertEquals(0, info.msgBytes_.length);
        assertNull(info.msgID_);
        IOException ex = assertThrows(IOException.class, () -> session.retrieve("/dci/retrieve", "default", null, null, info));
        assertEquals("Invalid arguments", ex.getMessage());
    }

    @Test
    void deletesAMessageFromAQueue() throws Exception {
        DCIWebSession session = login();
        session.submit("/dci/submit", "gone".getBytes(), 0, 4, "mt495", "D-1", true);
        // After this delete the queue is empty, and a second delete of D-1 gets 400 No message
        // D-1.
        session.delete("/dci/delete", "default", "mt495.submit", "D-1");
        DCIWebSession.DCIRetrieveInfo info = new DCIWebSession.DCIRetrieveInfo();
        session.retrieve("/dci/retrieve", "default", "mt495.submit", null, info);
        assertNull(info.msgID_);
        assertThrows(DCIWebSessionImpl.InvalidMessageException.class,
            () -> session.delete("/dci/delete", "default", "mt495.submit", "D-1"));
    }

    @Test
    void echoesPlainAndGzipContent() throws Exception {
        DCIWebSession session = login();
        assertEquals("ping", new String(session.echo("/dci/echo", "text/plain", null, "ping".getBytes(), 0, 4, null, null)));
        byte[] gzip = session.impl_.compress("ping".getBytes(), 0, 4, "gzip");
        assertArrayEquals(gzip, session.echo("/dci/echo", "text/plain", "gzip", gzip, 0, gzip.length, null, null));
    }

    @Test
    void doGetAndDoPostSendRequestPropertiesAndGiveResponseHeaders() throws Exception {
        DCIWebSession session = login();
        session.putFile("/dci/file/put", "BIC", "BANK1", "raw", "in", "a.csv", "text/csv", null, CSV, 0, CSV.length);
        Map<String, String> props = new HashMap<>(Map.of("dciFileApplication", "raw", "dciFileFolder", "in"));
        assertTrue(new String(session.doGet("/dci/file/list", "text/plain", null, 0, 0, props, null)).startsWith("raw|in|a.csv|"));
        Map<String, String> headers = new HashMap<>();
        // Response headers land in the map, including the echoed session prop and its name list.
        byte[] r = session.doPost("/dci/echo", "text/plain", "body".getBytes(), 0, 4, Map.of("dciSessionProp_lang", "en"), headers);
        assertEquals("body", new String(r));
        assertEquals("en", headers.get("dciSessionProp_lang"));
        assertEquals("lang;", headers.get("dciSessionProps"));
    }

    @Test
    void traceGoesToStandardError() throws Exception {
        DCIWebSession session = login();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // stderr is swapped for a buffer and restored in finally; without a log stream set, trace
        // is expected on standard error.
        System.setErr(new PrintStream(err, true));
        try {
            session.setTrace(true);
            session.send("/dci/echo", "x".getBytes(), 0, 1);
        } finally {
            System.setErr(stderr);
        }
        assertTrue(err.toString().contains("## SEND: DCIWebSessionImpl.send(url=http://localhost:" + port + "/dci/echo"), err.toString());
    }
}

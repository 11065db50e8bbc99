/*
 * A stand-in for the DCI web server, not the server itself: an embedded Jetty with one servlet
 * that keeps sessions, files and message queues in memory, so that the library, its tests and
 * the example have a server to talk to. README lists its paths and settings.
 */
package dcistub;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class DCIStubServer extends HttpServlet {

    static final String COOKIE = "DCISESSION";
    static final String PROP = "dciSessionProp_";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** An answer other than 200, with its plain-text reason. */
    static class Refusal extends RuntimeException {
        final int code;
        Refusal(int code, String reason) { super(reason); this.code = code; }
    }

    static class Session {
        final String user;
        final Map<String, String> props = new TreeMap<>();
        Session(String user) { this.user = user; }
    }

    static class StubFile {
        String application, folder, name, partyType, partyValue, contentType, formatType, created, updated;
        String read = "N", status = "";
        byte[] content;
        final List<String> history = new ArrayList<>();
    }

    final Map<String, String> accounts = new HashMap<>();
    String appletVersion;
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, StubFile> files = new LinkedHashMap<>();
    /** Keyed by queue name and service name; each queue keeps its messages by ID, oldest first. */
    final Map<String, Map<String, byte[]>> queues = new HashMap<>();
    final Set<String> messageIds = new HashSet<>();

    /**
     * Starts the stand-in: port (0 for a free one), then user:password accounts, then optionally
     * -appletVersion version and -keystore file.p12 password (https instead of http).
     */
    public static Server start(String... args) throws Exception {
        DCIStubServer stub = new DCIStubServer();
        SslContextFactory.Server ssl = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("-appletVersion")) {
                stub.appletVersion = args[++i];
            } else if (args[i].equals("-keystore")) {
                ssl = new SslContextFactory.Server();
                ssl.setKeyStoreType("PKCS12");
                ssl.setKeyStorePath(args[++i]);
                ssl.setKeyStorePassword(args[++i]);
            } else {
                String[] account = args[i].split(":", 2);
                stub.accounts.put(account[0], account[1]);
            }
        }
        Server server = new Server();
        ServerConnector connector = ssl == null ? new ServerConnector(server) : new ServerConnector(server, ssl);
        connector.setPort(Integer.parseInt(args[0]));
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(stub), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args);
        System.out.println("DCI stand-in listening on port " + port(server));
        server.join();
    }

    @Override
    protected synchronized void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        String path = req.getRequestURI();
        byte[] body = req.getInputStream().readAllBytes();
        try {
            if (path.equals("/dci/login")) {
                String user = authenticate(req.getHeader("Authorization"));
                String id = UUID.randomUUID().toString();
                sessions.put(id, new Session(user));
                rsp.addHeader("Set-Cookie", COOKIE + "=" + id + "; path=/");
                reply(req, rsp, 200, ("Logged in " + user).getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            Session session = session(req);
            if (session == null) {
                rsp.setHeader("Dciforcelogin", "true");
                return;
            }
            for (String name : Collections.list(req.getHeaderNames()))
                if (name.regionMatches(true, 0, PROP, 0, PROP.length()))
                    session.props.put(name.substring(PROP.length()), req.getHeader(name));
            StringBuilder names = new StringBuilder();
            for (Map.Entry<String, String> e : session.props.entrySet()) {
                names.append(e.getKey()).append(';');
                rsp.setHeader(PROP + e.getKey(), e.getValue());
            }
            rsp.setHeader("dciSessionProps", names.toString());
            String version = req.getHeader("dciAppletVersion");
            if (appletVersion != null && version != null && !appletVersion.equals(version))
                throw new Refusal(409, "Conflict: Applet Version Mismatch: expected " + appletVersion + ", got " + version);
            if (!path.equals("/dci/file/put"))
                body = decode(body, req.getHeader("Content-Encoding"));
            reply(req, rsp, 200, answer(path, req, rsp, session, body));
        } catch (Refusal ex) {
            reply(req, rsp, ex.code, ex.getMessage().getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    byte[] answer(String path, HttpServletRequest req, HttpServletResponse rsp, Session session, byte[] body) throws IOException {
        String now = LocalDateTime.now().format(TIME);
        switch (path) {
        case "/dci/file/put": {
            String application = req.getHeader("dciFileApplication"), folder = req.getHeader("dciFileFolder"), name = req.getHeader("dciFileName");
            if (application == null || folder == null || name == null)
                throw new Refusal(400, "dciFileApplication, dciFileFolder and dciFileName are required");
            if (!md5(body).equals(req.getHeader("Content-MD5")))
                throw new Refusal(400, "Content-MD5 does not match the body");
            StubFile f = files.computeIfAbsent(application + "/" + folder + "/" + name, k -> new StubFile());
            f.application = application;
            f.folder = folder;
            f.name = name;
            f.content = decode(body, req.getHeader("Content-Encoding"));
            f.contentType = req.getContentType();
            f.formatType = req.getHeader("Format-type");
            f.partyType = req.getHeader("dciFileSubmitterPartyType");
            f.partyValue = req.getHeader("dciFileSubmitterPartyValue");
            f.created = f.created == null ? now : f.created;
            f.updated = now;
            f.read = "N";
            f.status = "";
            return history(f, now, session, "put");
        }
        case "/dci/file/get":
            return file(req).content;
        case "/dci/file/list": {
            StringBuilder lines = new StringBuilder();
            for (StubFile f : files.values())
                if (listed(req, f))
                    lines.append(String.join("|", f.application, f.folder, f.name, f.partyType, f.partyValue, f.contentType,
                        f.formatType, f.read, f.status, f.created, f.updated)).append('\n');
            return lines.toString().getBytes(StandardCharsets.ISO_8859_1);
        }
        case "/dci/file/read": {
            StubFile f = file(req);
            String flag = req.getHeader("dciFileReadFlagUpdate");
            f.read = flag == null ? "Y" : flag;
            f.updated = now;
            return history(f, now, session, "read " + f.read);
        }
        case "/dci/file/status": {
            StubFile f = file(req);
            f.status = req.getHeader("dciClientStatus");
            f.updated = now;
            return history(f, now, session, "status " + f.status);
        }
        case "/dci/file/history":
            return String.join("\n", file(req).history).getBytes(StandardCharsets.ISO_8859_1);
        case "/dci/submit": {
            String msgClass = req.getHeader("dciMessageClass"), id = req.getHeader("dciMessageID");
            if (body.length == 0)
                throw new Refusal(400, "Empty message");
            if (!messageIds.add(id) && !"true".equals(req.getHeader("dciAllowDuplicates")))
                throw new Refusal(409, "Duplicate message ID " + id);
            queue("default", msgClass + ".submit").put(id, body);
            return ("Accepted " + msgClass + " message " + id).getBytes(StandardCharsets.ISO_8859_1);
        }
        case "/dci/retrieve": {
            String queueName = req.getHeader("dciQueueName"), delete = req.getHeader("dciDeleteMessageID");
            Map<String, byte[]> queue = queue(queueName, req.getHeader("dciServiceName"));
            if (delete != null)
                queue.remove(delete);
            Iterator<Map.Entry<String, byte[]>> oldest = queue.entrySet().iterator();
            if (!oldest.hasNext())
                return new byte[0];
            Map.Entry<String, byte[]> message = oldest.next();
            rsp.setHeader("dciMessageID", message.getKey());
            rsp.setHeader("dciRecipient", queueName);
            return message.getValue();
        }
        case "/dci/delete": {
            String id = req.getHeader("dciDeleteMessageID");
            if (queue(req.getHeader("dciQueueName"), req.getHeader("dciServiceName")).remove(id) == null)
                throw new Refusal(400, "No message " + id);
            return new byte[0];
        }
        case "/dci/echo":
            return body;
        default:
            throw new Refusal(400, "Unknown path " + path);
        }
    }

    String authenticate(String authorization) {
        if (authorization != null && authorization.regionMatches(true, 0, "BASIC ", 0, 6)) {
            String[] account = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.ISO_8859_1).split(":", 2);
            if (account.length == 2 && account[1].equals(accounts.get(account[0])))
                return account[0];
        }
        throw new Refusal(401, "Login failed");
    }

    Session session(HttpServletRequest req) {
        if (req.getCookies() != null)
            for (Cookie cookie : req.getCookies())
                if (cookie.getName().equals(COOKIE) && sessions.containsKey(cookie.getValue()))
                    return sessions.get(cookie.getValue());
        return null;
    }

    StubFile file(HttpServletRequest req) {
        StubFile f = files.get(req.getHeader("dciFileApplication") + "/" + req.getHeader("dciFileFolder") + "/" + req.getHeader("dciFileName"));
        if (f == null)
            throw new Refusal(400, "No such file");
        return f;
    }

    static byte[] history(StubFile f, String now, Session session, String what) {
        f.history.add(now + " " + session.user + " " + what);
        return new byte[0];
    }

    /** Each filter that the request gives must match; times compare as text. */
    static boolean listed(HttpServletRequest req, StubFile f) {
        String[] exact = {"dciFileSubmitterPartyType", f.partyType, "dciFileSubmitterPartyValue", f.partyValue,
            "dciFileApplication", f.application, "dciFileFolder", f.folder, "dciFileName", f.name,
            "dciFileContentType", f.contentType, "dciIsFileMarkedAsRead", f.read, "dciClientStatus", f.status};
        for (int i = 0; i < exact.length; i += 2) {
            String filter = req.getHeader(exact[i]);
            if (filter != null && !filter.equals(exact[i + 1]))
                return false;
        }
        return notBefore(f.created, req.getHeader("dciMinCreateDateTimeExt"))
            && notBefore(req.getHeader("dciMaxCreateDateTimeExt"), f.created)
            && notBefore(f.updated, req.getHeader("dciMinLastUpdateTimeExt"));
    }

    static boolean notBefore(String time, String bound) {
        return time == null || bound == null || time.compareTo(bound) >= 0;
    }

    Map<String, byte[]> queue(String queueName, String serviceName) {
        return queues.computeIfAbsent(queueName + " " + serviceName, k -> new LinkedHashMap<>());
    }

    /** Decodes a body by its Content-encoding: gzip, or compress for the first zip entry. */
    static byte[] decode(byte[] body, String encoding) throws IOException {
        InputStream in = new ByteArrayInputStream(body);
        if (encoding != null && encoding.endsWith("gzip")) {
            in = new GZIPInputStream(in);
        } else if (encoding != null && encoding.endsWith("compress")) {
            ZipInputStream zip = new ZipInputStream(in);
            zip.getNextEntry();
            in = zip;
        }
        return in.readAllBytes();
    }

    static String md5(byte[] bytes) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Gzips a body when the request accepts gzip, and gives the MD5 of what is sent. */
    static void reply(HttpServletRequest req, HttpServletResponse rsp, int code, byte[] body) throws IOException {
        String accept = req.getHeader("Accept-Encoding");
        if (body.length > 0 && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
                out.write(body);
            }
            body = gzipped.toByteArray();
            rsp.setHeader("Content-Encoding", "gzip");
        }
        rsp.setStatus(code);
        rsp.setContentType("text/plain");
        rsp.setHeader("Content-MD5", md5(body));
        rsp.setContentLength(body.length);
        rsp.getOutputStream().write(body);
    }
}

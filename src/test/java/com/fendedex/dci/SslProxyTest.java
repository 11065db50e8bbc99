package com.fendedex.dci;

import static org.junit.jupiter.api.Assertions.*;

import dcistub.DCIStubServer;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ConnectHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslProxyTest {

    @Test
    void logsInOverHttpsThroughAConnectProxy(@TempDir Path dir) throws Exception {
        String keystore = dir.resolve("stand-in.p12").toString();
        // SAN dns:localhost lets host-name checks pass for localhost; the exit-code check stops
        // the test before it uses a keystore that keytool failed to write.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
            "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(KeyStore.getInstance(new java.io.File(keystore), "changeit".toCharArray()));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // Sets the default for every later HttpsURLConnection in this JVM, so the session trusts
        // the self-signed certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // by default the JDK never sends localhost through a proxy
        System.setProperty("http.nonProxyHosts", "");

        Server stub = DCIStubServer.start("0", "alice:secret", "-keystore", keystore, "changeit");
        List<String> tunnels = new ArrayList<>();
        Server proxy = new Server(0);
        proxy.setHandler(new ConnectHandler() {
            @Override
            protected boolean handleAuthentication(Request request, Response response, String address) {
                if (DCIWebSessionImpl.toBasicAuthorization("proxy", "pass").equalsIgnoreCase(request.getHeaders().get("Proxy-Authorization")))
                    return true;
                response.getHeaders().put("Proxy-Authenticate", "Basic realm=\"proxy\"");
                return false;
            }

            @Override
            public boolean validateDestination(String host, int port) {
                tunnels.add(host + ":" + port);
                return super.validateDestination(host, port);
            }
        });
        proxy.start();
        try {
            int port = DCIStubServer.port(stub);
            DCIWebSession session = new DCIWebSession("https", "localhost", port, "/dci/login", "alice", "secret",
                "localhost", DCIStubServer.port(proxy), "proxy", "pass");
            assertEquals("over tls", new String(session.doPost("/dci/echo", "text/plain", "over tls".getBytes(), 0, 8, null, null)));
            assertFalse(tunnels.isEmpty());
            assertTrue(tunnels.stream().allMatch(("localhost:" + port)::equals), tunnels.toString());
        } finally {
            proxy.stop();
            stub.stop();
        }
    }
}

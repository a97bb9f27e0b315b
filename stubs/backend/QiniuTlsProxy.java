// Stand-in for Qiniu's upload hosts: a loopback CONNECT proxy that serves TLS (self-signed, keytool) and relays to the backend stand-in.
package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sets https.proxyHost/https.proxyPort to itself and javax.net.ssl.trustStore to its key store, so Qiniu's SDK
 * reaches the backend's plain port instead of the real hosts. It never connects anywhere but that port.
 */
public class QiniuTlsProxy {
    static final String HOSTS = "dns:upload.qiniup.com,dns:up.qiniup.com";
    private static ServerSocket server;

    public static synchronized void start(final int backendPort) throws IOException {
        if (server == null) {
            try {
                listen(backendPort);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    private static void listen(final int backendPort) throws IOException, GeneralSecurityException, InterruptedException {
        File dir = Files.createTempDirectory("qiniu-tls").toFile();
        File ks = new File(dir, "proxy.p12");
        dir.deleteOnExit();
        ks.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-alias", "qiniu", "-dname", "CN=upload.qiniup.com", "-ext", "SAN=" + HOSTS, "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        drain(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        final SSLSocketFactory tls = ctx.getSocketFactory();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // These JVM-wide properties make default TLS clients trust only this self-signed key store
        // instead of the JDK's usual CA list. The JDK reads them when its default SSL context is
        // first built, so a context built before this point ignores them.
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        daemon(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket s = server.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(s, tls, backendPort);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private static void serve(Socket client, SSLSocketFactory tls, int backendPort) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    client.close();
                    return;
                }
                head.append((char) b);
            }
            OutputStream out = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            // The CONNECT target is never parsed, so every tunnel ends in plain bytes at
            // backendPort on loopback. A standard HTTP proxy would instead connect to the host and
            // port named in the request line.
            out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            SSLSocket ssl = (SSLSocket) tls.createSocket(client, "127.0.0.1", client.getPort(), true);
            ssl.setUseClientMode(false);
            ssl.startHandshake();
            Socket backend = new Socket(InetAddress.getLoopbackAddress(), backendPort);
            pump(backend.getInputStream(), ssl.getOutputStream(), ssl, backend);
            pump(ssl.getInputStream(), backend.getOutputStream(), ssl, backend);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pump(final InputStream in, final OutputStream out, final Socket a, final Socket b) {
        daemon(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[16384];
                try {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                } catch (IOException ignored) {
                }
                try {
                    a.close();
                    b.close();
                } catch (IOException ignored) {
                }
            }
        });
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buf = new byte[4096];
        while (in.read(buf) > 0) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "qiniu-tls-proxy");
        t.setDaemon(true);
        t.start();
    }
}

/*
 * Serves one folder over HTTPS on 127.0.0.1. A GET for a regular file inside the folder returns
 * 200 with its bytes; anything else returns 404 with no body.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update server https://updates.example, which can't be had here: serves the files
 * of one folder over HTTPS with the JDK's HttpsServer, as the real server serves
 * /downloads/latest.json and /downloads/Messenger-Android-v<version>.apk; anything else is 404.
 * Run: java stubs/UpdateServer.java <folder> <keystore.p12> <password> [port, 443 by default]
 * (its own JVM: the tests' Android host puts Conscrypt first, which the JDK's TLS server can't use).
 */
public final class UpdateServer {
    private UpdateServer() {}

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", args.length > 3 ? Integer.parseInt(args[3]) : 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file) && "GET".equals(exchange.getRequestMethod());
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.jpountz.lz4.LZ4FrameInputStream;

/**
 * Stand-in for the health check data processor, which can't be had here. It listens on 127.0.0.1
 * at the given port, over HTTPS when a JKS keystore and its password follow. Each
 * PUT /&lt;type&gt;/upload has its LZ4 frame decompressed, the JSON written into the folder as
 * &lt;type&gt;.&lt;n&gt;.json, its type, record count and Authorization value printed, and is
 * answered 200.
 *
 * <p>Usage: DataProcessorStandIn PORT FOLDER [KEYSTORE PASSWORD]
 */
public class DataProcessorStandIn {

    public static void main(String[] args) throws Exception {
        final Path folder = Files.createDirectories(Path.of(args[1]));
        final InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0]));
        final HttpServer server;
        if (args.length > 3) {
            final char[] password = args[3].toCharArray();
            final KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream keyStoreInput = Files.newInputStream(Path.of(args[2]))) {
                keyStore.load(keyStoreInput, password);
            }
            final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            final HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }

        final ObjectMapper objectMapper = new ObjectMapper();
        final AtomicInteger uploads = new AtomicInteger();
        server.createContext("/", exchange -> {
            final String[] path = exchange.getRequestURI().getPath().split("/");
            if (!"PUT".equals(exchange.getRequestMethod()) || path.length != 3 || !"upload".equals(path[2])) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            final byte[] json;
            try (InputStream body = new LZ4FrameInputStream(exchange.getRequestBody())) {
                json = body.readAllBytes();
            }
            Files.write(folder.resolve(path[1] + "." + uploads.incrementAndGet() + ".json"), json);
            System.out.printf("%s: %d records, Authorization %s%n", path[1], objectMapper.readTree(json).size(),
                    exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Data processor stand-in listening on " + (args.length > 3 ? "https" : "http") + "://127.0.0.1:" + address.getPort());
    }
}

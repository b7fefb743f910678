// Stand-in for the Belmetor upload API (not the real service), for tests and the example.
// HTTPS on localhost with the self-signed stubs/stub.p12 (clients trust stubs/trust.p12 through
// javax.net.ssl.trustStore). Each multipart POST is stored under <store>/<n>/: the request path in
// "path", each field in a file of its name, each file part as <name>/<filename>; the answer is
// 200, or 500 for the first <failFirst> requests (stored too, for the retry path).
// Run from the project root: java stubs/UploadStub.java <port, 0 for any> <store> [failFirst]
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UploadStub {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");

    public static void main(String[] args) throws Exception {
        Path store = Path.of(args[1]);
        AtomicInteger failures = new AtomicInteger(args.length > 2 ? Integer.parseInt(args[2]) : 0);
        AtomicInteger count = new AtomicInteger();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/stub.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            Path dir = store.resolve(String.valueOf(count.incrementAndGet()));
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("path"), exchange.getRequestURI().getPath());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            if (type != null && type.contains("boundary=")) {
                for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
                    int split = part.indexOf("\r\n\r\n");
                    Matcher m = NAME.matcher(split < 0 ? "" : part.substring(0, split));
                    if (!m.find()) continue;
                    Path target = m.group(2) == null ? dir.resolve(m.group(1)) : dir.resolve(m.group(1)).resolve(m.group(2));
                    Files.createDirectories(target.getParent());
                    Files.write(target, part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            int code = failures.getAndDecrement() > 0 ? 500 : 200;
            System.out.println(code + " " + exchange.getRequestURI() + " -> " + dir);
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        System.out.println("listening on localhost:" + server.getAddress().getPort());
    }
}

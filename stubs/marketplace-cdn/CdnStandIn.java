/*
 * Stand-in for the Marketplace catalog CDN, the update feed and the analytics endpoint, on loopback.
 * It is not the real service: it serves a folder of files over HTTPS with a self-signed certificate,
 * signs "<file>.sig" requests with an Ed25519 key of its own (Base64 of the signature over the file's
 * bytes, as the app's SignatureVerifier expects), and appends POSTed analytics events to
 * events.jsonl in its state folder.
 *
 * Run (JDK 17, no build step):  java CdnStandIn.java <folder-to-serve> [port] [state-dir]
 * It prints the -D settings that point the app at it:
 *   -Dipek.catalogBaseUrl, -Dipek.catalogPublicKeys, -Dipek.updateManifestUrl,
 *   -Dipek.analytics.endpoint, -Djavax.net.ssl.trustStore/-Password
 * The catalog index goes in <folder>/catalog/index.json, the update manifest in
 * <folder>/releases/latest.json; worker/workflow/project files anywhere below the folder.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CdnStandIn {
    private static final String STORE_PASSWORD = "standin";

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java CdnStandIn.java <folder-to-serve> [port] [state-dir]");
            System.exit(2);
        }
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        Path state = (args.length > 2 ? Path.of(args[2]) : root.resolveSibling(root.getFileName() + "-standin-state")).toAbsolutePath();
        Files.createDirectories(state);

        KeyPair signing = loadOrCreateSigningKey(state);
        Path keyStoreFile = state.resolve("tls.p12");
        if (!Files.exists(keyStoreFile)) createTlsKeyStore(keyStoreFile);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile.toFile())) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                handle(exchange, root, state, signing.getPrivate());
            } catch (Exception e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();

        String base = "https://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("Serving " + root + " at " + base);
        System.out.println("-Dipek.catalogBaseUrl=" + base);
        System.out.println("-Dipek.catalogPublicKeys=" + Base64.getEncoder().encodeToString(signing.getPublic().getEncoded()));
        System.out.println("-Dipek.updateManifestUrl=" + base + "/releases/latest.json");
        System.out.println("-Dipek.analytics.endpoint=" + base + "/capture/");
        System.out.println("-Djavax.net.ssl.trustStore=" + keyStoreFile + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
    }

    private static void handle(HttpExchange exchange, Path root, Path state, PrivateKey key) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Files.write(state.resolve("events.jsonl"), concat(body, "\n".getBytes(StandardCharsets.UTF_8)),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            send(exchange, 200, "{\"status\":1}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            send(exchange, 403, new byte[0]);
            return;
        }
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
            return;
        }
        // A missing "<name>.sig" is the signature of "<name>", made now with the stand-in's key.
        String name = file.getFileName() == null ? "" : file.getFileName().toString();
        if (name.endsWith(".sig")) {
            Path signed = file.resolveSibling(name.substring(0, name.length() - 4));
            if (Files.isRegularFile(signed)) {
                Signature signer = Signature.getInstance("Ed25519");
                signer.initSign(key);
                signer.update(Files.readAllBytes(signed));
                send(exchange, 200, Base64.getEncoder().encode(signer.sign()));
                return;
            }
        }
        send(exchange, 404, new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static KeyPair loadOrCreateSigningKey(Path state) throws Exception {
        Path privateFile = state.resolve("signing-key.pk8");
        Path publicFile = state.resolve("signing-key.pub");
        KeyFactory factory = KeyFactory.getInstance("Ed25519");
        if (Files.exists(privateFile) && Files.exists(publicFile)) {
            return new KeyPair(
                factory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicFile))),
                factory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile))));
        }
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Files.write(privateFile, pair.getPrivate().getEncoded());
        Files.write(publicFile, pair.getPublic().getEncoded());
        return pair;
    }

    private static void createTlsKeyStore(Path file) throws Exception {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "EC", "-alias", "standin",
            "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "3650",
            "-storetype", "PKCS12", "-keystore", file.toString(),
            "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
            .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }
}

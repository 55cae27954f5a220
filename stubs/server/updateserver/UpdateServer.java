/*
 * Stand-in for the update server https://update.example, which can't be had here: a small HTTPS
 * server on 127.0.0.1:443 answering from update-server.properties beside it. The tests that need
 * it call start(), which runs main() in a JVM of its own (inside Robolectric's sandbox the JDK's
 * TLS server can't start); surefire's argLine points update.example at this machine (the hosts
 * file) and trusts its certificate (update.example.p12, which also holds its key).
 * Run it alone from the project's root: java -cp target/test-classes updateserver.UpdateServer
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private static final String DIR = "stubs/server/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final InetSocketAddress ADDRESS = new InetSocketAddress("127.0.0.1", 443);

    /** Starts the server in its own JVM unless one is listening already, and waits for it. */
    public static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process process = new ProcessBuilder(java, "-cp", "target/test-classes", UpdateServer.class.getName())
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(ADDRESS, 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        final Properties settings = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(DIR + "update-server.properties"),
                StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "update.example.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(ADDRESS, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api_toggle_sdk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "application/json", "{\"jinjusdk\":" + quote(settings.getProperty("jinjusdk")) + "}");
            }
        });
        server.createContext("/api_update/index", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String version = query(exchange, "version");
                int latest = Integer.parseInt(settings.getProperty("versionCode"));
                String answer = "{}";
                if (version != null && Integer.parseInt(version) < latest) {
                    answer = "{\"data\":{\"download_url\":"
                            + quote("https://update.example/" + settings.getProperty("apk"))
                            + ",\"des\":" + quote(settings.getProperty("description")) + "}}";
                }
                send(exchange, "application/json", answer);
            }
        });
        server.createContext("/" + settings.getProperty("apk"), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "application/vnd.android.package-archive",
                        Files.readAllBytes(Paths.get(DIR + settings.getProperty("apk"))));
            }
        });
        server.start();
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the account service, an HTTPS server on this machine (127.0.0.1, port 443) with a
 * certificate made for service.example on its first start. It is given one user's name, password
 * and subscription text: POST /api/login {"login", "password"} answers {"token"} for the
 * right pair, GET /api/account with that Bearer token answers {"login", "subscription_url"}, and
 * the subscription URL (on the same server) serves the text. Refusals answer
 * {"error": {"code", "message"}}. Clients reach it as service.example through a hosts file and
 * trust it through socketFactory().
 */
public final class AccountServiceStandIn {
    private final String login;
    private final String password;
    private final String subscription;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final String subscriptionKey = UUID.randomUUID().toString();
    private volatile String outage;
    private HttpsServer server;
    private static SSLContext context;

    public AccountServiceStandIn(String login, String password, String subscription) {
        this.login = login;
        this.password = password;
        this.subscription = subscription;
    }

    public void start() throws Exception {
        synchronized (AccountServiceStandIn.class) {
            if (context == null) {
                context = makeContext();
            }
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** A socket factory that trusts this server's certificate. */
    public static SSLSocketFactory socketFactory() {
        return context.getSocketFactory();
    }

    /** The subscription URL the account answers. */
    public String subscriptionUrl() {
        return "https://service.example/sub/" + subscriptionKey;
    }

    /** While set, every request is answered 503 with this body, as by a maintenance page. */
    public void setOutage(String body) {
        outage = body;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (outage != null) {
                send(exchange, 503, "text/html", outage);
            } else if (path.equals("/api/login") && method.equals("POST")) {
                login(exchange);
            } else if (path.equals("/api/account") && method.equals("GET")) {
                account(exchange);
            } else if (path.equals("/sub/" + subscriptionKey) && method.equals("GET")) {
                send(exchange, 200, "text/plain", subscription);
            } else {
                refuse(exchange, 404, "not_found", "No such resource");
            }
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        JSONObject body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            refuse(exchange, 400, "bad_request", "The body is not JSON");
            return;
        }
        if (!login.equals(body.optString("login")) || !password.equals(body.optString("password"))) {
            refuse(exchange, 401, "invalid_credentials", "Wrong login or password");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, login);
        sendJson(exchange, 200, json("token", token));
    }

    private void account(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String user = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (user == null) {
            refuse(exchange, 401, "unauthorized", "Sign in again");
            return;
        }
        try {
            sendJson(exchange, 200, json("login", user).put("subscription_url", subscriptionUrl()));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void refuse(HttpExchange exchange, int status, String code, String message) throws IOException {
        try {
            sendJson(exchange, status, new JSONObject().put("error", json("code", code).put("message", message)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject json(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Makes a key pair and certificate for service.example with the JDK's keytool. */
    private static SSLContext makeContext() throws Exception {
        File file = File.createTempFile("service-example", ".p12");
        file.delete();
        file.deleteOnExit();
        char[] secret = UUID.randomUUID().toString().toCharArray();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "service", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=service.example",
                "-ext", "SAN=dns:service.example", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(secret), "-keypass", new String(secret))
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, secret);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, secret);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), new SecureRandom());
        return context;
    }
}

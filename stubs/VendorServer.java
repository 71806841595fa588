/*
 * Stand-in for the vendor's accounts and API servers, which can't be had here: one HTTPS server on
 * port 443 of this machine answers for both host names (stubs/hosts points them here; its key is
 * stubs/vendor.p12, which the JVM trusts). It keeps real state: pending sign-ins, tokens and their
 * users. Signing in is a plain stand-in: a browser's visit to the authorization URL approves it for
 * the server's user. Chat is a plain stand-in for a model: the reply is computed from the last user
 * message, with no model behind it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VendorServer {
    /** The user that a visit approves; the start takes them from -Dvendor.user and -Dvendor.retainData. */
    public static volatile String username = System.getProperty("vendor.user", "tester");
    public static volatile boolean retainData = Boolean.getBoolean("vendor.retainData");
    /** Signed-in users by access token. */
    public static final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    /** Sign-ins by device code: challenge, request and, once approved, user. */
    private static final Map<String, JSONObject> pending = new ConcurrentHashMap<>();
    private static final List<String> MODELS = List.of("936-0.1", "936-0.5", "936-1.0-preview");
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", VendorServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject out = new JSONObject();
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
            JSONObject user = tokens.get(token);
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            if (route.equals("POST /api/client-auth/start")) {
                if (in.optString("client_id").isEmpty() || in.optString("code_challenge").isEmpty() || !"S256".equals(in.optString("code_challenge_method"))) {
                    status = 400;
                    out.put("error", "invalid_request");
                } else {
                    String device = random(), request = random();
                    pending.put(device, new JSONObject().put("challenge", in.getString("code_challenge")).put("request", request));
                    out.put("device_code", device).put("expires_in", 600).put("verification_uri", "https://accounts.sample-vendor.example/auth?request=" + request);
                }
            } else if (route.equals("GET /auth")) {
                String request = String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^request=", "");
                JSONObject signIn = pending.values().stream().filter(value -> value.optString("request").equals(request)).findFirst().orElse(null);
                if (signIn == null) {
                    status = 404;
                    out.put("error", "unknown_request");
                } else {
                    signIn.put("user", new JSONObject().put("username", username).put("retainData", retainData));
                    out.put("approved", true);
                }
            } else if (route.equals("POST /api/client-auth/poll")) {
                JSONObject signIn = pending.get(in.optString("device_code"));
                if (signIn == null) {
                    status = 400;
                    out.put("error", "invalid_device_code");
                } else if (!signIn.has("user")) {
                    status = 202;
                    out.put("pending", true);
                } else if (!challenge(in.optString("code_verifier")).equals(signIn.getString("challenge"))) {
                    status = 400;
                    out.put("error", "invalid_verifier");
                } else {
                    pending.remove(in.getString("device_code"));
                    String issued = random();
                    tokens.put(issued, signIn.getJSONObject("user"));
                    out.put("access_token", issued).put("user", signIn.getJSONObject("user"));
                }
            } else if (route.startsWith("GET /v1/") || route.startsWith("POST /v1/") || route.equals("POST /api/client-auth/revoke")) {
                if (user == null) {
                    status = 401;
                    out.put("error", "invalid_token");
                } else if (route.endsWith("/revoke")) {
                    tokens.remove(token);
                    out.put("revoked", true);
                } else if (route.equals("GET /v1/account")) {
                    out = user;
                } else if (route.equals("GET /v1/models")) {
                    JSONArray data = new JSONArray();
                    for (String id : MODELS) data.put(new JSONObject().put("id", id).put("object", "model"));
                    out.put("object", "list").put("data", data);
                } else if (route.equals("POST /v1/chat/completions") && MODELS.contains(in.optString("model"))) {
                    out = chat(in);
                } else {
                    status = 404;
                    out.put("error", route.endsWith("/completions") ? "model_not_found" : "not_found");
                }
            } else {
                status = 404;
                out.put("error", "not_found");
            }
        } catch (Exception failure) {
            status = 400;
            out = new JSONObject(Map.of("error", "invalid_request"));
        }
        byte[] data = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(data); }
    }

    /** The reply repeats the last user message, cut to max_tokens characters. */
    private static JSONObject chat(JSONObject in) throws Exception {
        JSONArray messages = in.getJSONArray("messages");
        String last = "";
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.getJSONObject(index);
            if (message.optString("role").equals("user")) last = message.optString("content");
        }
        String content = "收到：" + last;
        int limit = in.optInt("max_tokens", content.length());
        boolean cut = content.length() > limit;
        JSONObject message = new JSONObject().put("role", "assistant").put("content", cut ? content.substring(0, limit) : content);
        return new JSONObject().put("id", "chatcmpl-" + random()).put("object", "chat.completion").put("model", in.getString("model"))
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message).put("finish_reason", cut ? "length" : "stop")));
    }

    /** 32 random bytes in unpadded base64url: 43 characters. */
    private static String random() {
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** The S256 challenge of a verifier. */
    private static String challenge(String verifier) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8)));
    }
}

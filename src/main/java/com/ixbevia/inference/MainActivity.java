/*
 * Hosts a bundled web page in a WebView and answers its requests through a JavaScript bridge,
 * running every request on one background thread. The page posts JSON messages carrying an id, an
 * action and a payload. invoke dispatches each one to device, sign-in, history or chat handling,
 * and the result is sent back by calling a page function with the same id. Sign-in is a
 * device-code flow with a PKCE verifier. The resulting bearer token is kept in fields and
 * persisted encrypted under an Android Keystore AES key, and every network call goes through
 * request, which accepts only the two fixed base hosts.
 */
package com.ixbevia.inference;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String API = "https://api.sample-vendor.example";
    private static final String ACCOUNTS = "https://accounts.sample-vendor.example";
    /**
     * With a single thread, invoke and the fields below are only ever touched by one message at a
     * time, in arrival order, so the session fields need no locking.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private WebView web;
    private SharedPreferences prefs;
    /**
     * token and mode are what save persists; device, verifier and expires are set by accountStart
     * and carry the sign-in in progress until accountPoll succeeds.
     */
    private String token = "", mode = "", device = "", verifier = "";
    /**
     * Filled by accountPoll or refresh; while it is null, invoke rejects every action after logout
     * with a sign-in error.
     */
    private JSONObject profile = null;
    private long expires = 0;

    /**
     * The body is parsed as JSON even for error statuses, so an error reply that is not JSON makes
     * request throw instead of returning a Reply.
     */
    private static class Reply { int status; JSONObject data; Reply(int s, JSONObject d){status=s;data=d;} }
    /**
     * Its message is passed to the page verbatim, while every other exception is replaced by one
     * generic message in postMessage.
     */
    private static class UserError extends Exception { UserError(String message){super(message);} }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Every value written to these preferences goes through put, so each is stored encrypted.
        prefs = getSharedPreferences("936-vault-v2", MODE_PRIVATE);
        Window window = getWindow();
        window.setStatusBarColor(Color.WHITE);
        window.setNavigationBarColor(Color.WHITE);
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        setContentView(web);
        // From API 30 the WebView pads itself by the system bar insets, so page content is not
        // drawn under the status or navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            web.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        web.addJavascriptInterface(new Bridge(), "Lab936Android");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so the WebView never leaves pages under
                // the bundled www folder, and other links are neither loaded nor opened elsewhere.
                return !request.getUrl().toString().startsWith("file:///android_asset/www/");
            }
            // Web requests from the page are answered with an empty body; the network is reached only through the bridge.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Any other scheme, such as the bundled asset files, gets null, so the WebView
                // loads it normally.
                return (url.startsWith("https:") || url.startsWith("http:")) ? new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])) : null;
            }
        });
        web.loadUrl("file:///android_asset/www/index.html");
    }

    /**
     * JavaScript calls arrive on a WebView background thread, so postMessage only checks the size
     * and hands the real work to worker.
     */
    private class Bridge {
        @JavascriptInterface public void postMessage(String messageString) {
            // A null or oversized message is dropped without any reply, so the page's callback for
            // that id never fires.
            if (messageString == null || messageString.length() > 2_200_000) return;
            worker.execute(() -> {
                String id = "";
                JSONObject reply = new JSONObject();
                try {
                    JSONObject message = new JSONObject(messageString);
                    id = message.optString("id");
                    // An id must be 1 to 12 digits, for example "42"; a value like "a1" or a
                    // 13-digit id ends the task with no reply.
                    if (!id.matches("[0-9]{1,12}")) return;
                    JSONObject payload = message.optJSONObject("payload");
                    // A missing payload becomes an empty object, so the handlers can call
                    // optString on it without null checks.
                    Object data = invoke(message.optString("action"), payload == null ? new JSONObject() : payload);
                    reply.put("ok", true).put("data", data);
                } catch (Exception failure) {
                    try {
                        reply.put("ok", false).put("message", failure instanceof UserError ? failure.getMessage() : "暂时无法完成，请检查网络后重试。");
                    } catch (Exception ignored) {}
                }
                // Calls window.__lab936Receive with the quoted id and either ok true plus data, or
                // ok false plus a message; the reply JSON is also a valid JavaScript literal.
                String script = "window.__lab936Receive(" + JSONObject.quote(id) + "," + reply.toString() + ")";
                // evaluateJavascript must run on the UI thread, so the finished script is posted
                // there from the worker.
                runOnUiThread(() -> web.evaluateJavascript(script, null));
            });
        }
    }

    /**
     * Actions are matched in order. Everything up to logout works without a session, and the guard
     * further down protects models, history and chat.
     */
    private Object invoke(String action, JSONObject payload) throws Exception {
        if (action.equals("status")) {
            // The stored session is read only when no token is in memory; a stored session whose
            // mode is anything but account is deleted.
            if (token.isEmpty()) {
                String stored = get("session");
                if (stored != null) {
                    JSONObject value = new JSONObject(stored);
                    if ("account".equals(value.optString("mode"))) {
                        token = value.optString("token");
                        mode = value.optString("mode");
                    } else prefs.edit().remove("session").commit();
                }
            }
            if (token.isEmpty()) return new JSONObject().put("loggedIn", false);
            // refresh confirms the token and reloads profile. On any failure the answer is signed
            // out, but the token and the stored session stay, so a later status call retries.
            try { refresh(); return logged(); }
            catch (Exception ignored) { return new JSONObject().put("loggedIn", false).put("message", "请检查网络连接，或重新登录。"); }
        }
        if (action.equals("deviceInfo")) {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            if (manager != null) manager.getMemoryInfo(info);
            return new JSONObject()
                    .put("platform", "android")
                    .put("memory", manager == null ? 0 : Math.round((info.totalMem / (1024d * 1024d * 1024d)) * 10.0) / 10.0)
                    .put("cores", Runtime.getRuntime().availableProcessors());
        }
        if (action.equals("localModels")) {
            JSONArray models = new JSONArray();
            // A fixed list whose entries always report not downloaded and zero progress.
            models.put(new JSONObject().put("id", "local:936-0.1").put("downloaded", false).put("downloading", false).put("progress", 0).put("size", 91230560));
            models.put(new JSONObject().put("id", "local:936-0.5").put("downloaded", false).put("downloading", false).put("progress", 0).put("size", 397807520));
            return new JSONObject().put("models", models);
        }
        if (action.equals("localDownload")) {
            String id = payload.optString("id");
            // A known id only opens its file URL in an external browser; any other id gets null
            // and a UserError.
            String url = id.equals("local:936-0.1")
                    ? "https://download.sample-vendor.example/models/936-0.1-Final/936-0.1-Final-Q4_K_M.gguf"
                    : id.equals("local:936-0.5")
                    ? "https://download.sample-vendor.example/models/936-0.5-series/936-0.5-exp-3-Q4_K_M.gguf"
                    : null;
            if (url == null) throw new UserError("不支持的模型。");
            openExternal(url, "无法打开浏览器，请安装浏览器后重试。");
            return new JSONObject().put("opened", true);
        }
        if (action.equals("chatLocal")) throw new UserError("本地推理当前仅在 Windows 与 Linux 客户端提供。");
        if (action.equals("accountStart")) {
            // The verifier is 32 random bytes in unpadded base64url (43 characters), and the
            // challenge is the base64url SHA-256 of it, as S256 requires; the verifier is kept for
            // accountPoll.
            verifier = random();
            String challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8)));
            Reply response = request(ACCOUNTS, "/api/client-auth/start", "POST", new JSONObject()
                .put("client_id", "YOUR_CLIENT_ID")
                .put("code_challenge_method", "S256")
                .put("code_challenge", challenge), null);
            if (response.status != 200) throw new UserError("暂时无法开始登录。");
            // getString and getLong throw if a field is missing, and the page then sees only the
            // generic error.
            device = response.data.getString("device_code");
            // For example, expires_in 600 gives a deadline 600,000 ms after now.
            expires = System.currentTimeMillis() + response.data.getLong("expires_in") * 1000;
            String url = response.data.getString("verification_uri");
            // If the URI fails validation, device and expires stay set, but no browser is opened
            // and the page gets an error.
            openAuthorization(url);
            return new JSONObject().put("verification_uri", url);
        }
        if (action.equals("accountPoll")) {
            if (device.isEmpty() || System.currentTimeMillis() > expires) throw new UserError("授权已过期，请重新登录。");
            Reply response = request(ACCOUNTS, "/api/client-auth/poll", "POST", new JSONObject().put("device_code", device).put("code_verifier", verifier), null);
            // Both 202 and 429 mean "keep polling"; the page decides how often to call again.
            if (response.status == 202 || response.status == 429) return new JSONObject().put("pending", true);
            if (response.status != 200) throw new UserError("授权未完成，请重新登录。");
            token = response.data.getString("access_token");
            profile = response.data.getJSONObject("user");
            mode = "account";
            device = "";
            verifier = "";
            // If the commit fails, save throws after the fields are already set, so the sign-in
            // still holds in memory for this run.
            save();
            return logged();
        }
        if (action.equals("logout")) {
            // The token is revoked on the server first; if that fails, the local state is left
            // untouched.
            if (mode.equals("account") && !token.isEmpty()) {
                Reply response = request(ACCOUNTS, "/api/client-auth/revoke", "POST", new JSONObject(), token);
                if (response.status != 200) throw new UserError("暂时无法退出，请稍后重试。");
            }
            token = "";
            profile = null;
            device = "";
            // Only the session is removed; the per-user history entries stay in prefs.
            prefs.edit().remove("session").commit();
            return new JSONObject().put("ok", true);
        }
        if (token.isEmpty() || profile == null) throw new UserError("请先登录。");
        if (action.equals("models")) {
            Reply response = request(API, "/v1/models", "GET", null, token);
            if (response.status != 200) throw new UserError("暂时无法载入模型。");
            JSONArray models = new JSONArray();
            JSONArray values = response.data.optJSONArray("data");
            if (values != null) for (int index = 0; index < values.length(); index++) {
                String id = values.getJSONObject(index).optString("id");
                // Only the two known ids are kept, each with its id reused as the name and an
                // empty desc.
                if (id.equals("936-0.1") || id.equals("936-0.5")) models.put(new JSONObject().put("id", id).put("name", id).put("desc", ""));
            }
            return new JSONObject().put("models", models);
        }
        // The key uses the hex SHA-256 of the username, so each account gets its own history
        // entry.
        String history = "history-" + sha(profile.getString("username"));
        if (action.equals("historyLoad")) {
            boolean retain = profile.optBoolean("retainData", false);
            // When retainData is off, any saved history for the user is deleted and an empty chat
            // list with a null currentId is returned.
            if (!retain) prefs.edit().remove(history).commit();
            String value = retain ? get(history) : null;
            JSONObject base = value == null ? new JSONObject().put("chats", new JSONArray()).put("currentId", JSONObject.NULL) : new JSONObject(value);
            return base.put("retainData", retain);
        }
        if (action.equals("historySave")) {
            if (profile.optBoolean("retainData", false)) {
                String value = payload.toString();
                // A payload over 2,097,152 characters is rejected and nothing is written; with
                // retainData off, the call succeeds without saving.
                if (value.length() > 2_097_152) throw new UserError("对话记录过长。");
                put(history, value);
            }
            return new JSONObject().put("ok", true);
        }
        if (!action.equals("chat")) throw new UserError("不支持此操作。");
        String model = payload.optString("model");
        JSONArray messages = payload.optJSONArray("messages");
        // Rejects unknown models, a missing list, more than 80 messages, or a serialized payload
        // over 128,000 characters.
        if (!(model.equals("936-0.1") || model.equals("936-0.5")) || messages == null || messages.length() > 80 || payload.toString().length() > 128_000) throw new UserError("请缩短对话后重试。");
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = messages.getJSONObject(index);
            String role = item.optString("role");
            // Each entry must have an allowed role and string content of at most 16,000
            // characters; a non-object entry or missing content throws a JSONException, which
            // reaches the page as the generic message.
            if (!(role.equals("user") || role.equals("assistant") || role.equals("system")) || !(item.get("content") instanceof String) || item.getString("content").length() > 16_000) throw new UserError("对话内容无效。");
        }
        // The request is non-streaming with max_tokens 200, and the parsed reply goes back to the
        // page unchanged.
        Reply response = request(API, "/v1/chat/completions", "POST", new JSONObject().put("model", model).put("messages", messages).put("stream", false).put("max_tokens", 200), token);
        if (response.status != 200) throw new UserError(response.status == 401 ? "登录已失效，请重新登录。" : "暂时无法回复，请稍后重试。");
        return response.data;
    }

    private void openAuthorization(String value) throws Exception {
        Uri uri = Uri.parse(value);
        // The scheme and host are rebuilt and must equal ACCOUNTS exactly, the path must be /auth,
        // and the request parameter must be exactly 43 URL-safe base64 characters.
        if (!ACCOUNTS.equals(uri.getScheme() + "://" + uri.getHost()) || !"/auth".equals(uri.getPath()) || uri.getQueryParameter("request") == null || !uri.getQueryParameter("request").matches("[A-Za-z0-9_-]{43}"))
            throw new UserError("授权地址无效。");
        openExternal(value, "无法打开浏览器，请安装浏览器后重试。");
    }

    private void openExternal(String value, String message) throws Exception {
        // startActivity runs on the UI thread, and the latch lets the worker wait for its outcome.
        CountDownLatch done = new CountDownLatch(1);
        boolean[] started = {false};
        runOnUiThread(() -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
                started[0] = true;
            } catch (Exception ignored) {} finally { done.countDown(); }
        });
        // After 5 seconds the wait gives up; started is then still false and the error is thrown
        // even if the browser opens later.
        done.await(5, TimeUnit.SECONDS);
        if (!started[0]) throw new UserError(message);
    }

    private void refresh() throws Exception {
        Reply response = request(API, "/v1/account", "GET", null, token);
        // Any status other than 200 counts as an expired sign-in, which status turns into a
        // signed-out answer.
        if (response.status != 200) throw new UserError("登录已失效，请重新登录。");
        profile = response.data;
    }

    private JSONObject logged() throws Exception {
        // persistent is always true, and the page only receives the username and retainData from
        // profile.
        return new JSONObject().put("loggedIn", true).put("persistent", true).put("user", new JSONObject()
                .put("username", profile.getString("username"))
                .put("retainData", profile.optBoolean("retainData", false)));
    }

    private Reply request(String base, String path, String method, JSONObject body, String bearer) throws Exception {
        // Only the two constant hosts can be reached, whatever path is passed.
        if (!base.equals(API) && !base.equals(ACCOUNTS)) throw new UserError("请求无效。");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so a 3xx status is returned to the caller as it is.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(120000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (bearer != null && !bearer.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int status = connection.getResponseCode();
            // A status of 400 or more is read from the error stream, which can be null.
            InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) throw new UserError("服务暂时不可用。");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (input) {
                byte[] chunk = new byte[4096];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    // The size is checked before each write, so for example 2,095,000 buffered
                    // bytes plus a 4096-byte chunk goes over 2,097,152 and throws.
                    if (buffer.size() + count > 2_097_152) throw new UserError("响应过长，请缩短对话后重试。");
                    buffer.write(chunk, 0, count);
                }
            }
            // An empty or non-JSON body makes the JSONObject constructor throw, which reaches the
            // page as the generic error.
            return new Reply(status, new JSONObject(buffer.toString("UTF-8")));
        } finally { connection.disconnect(); }
    }

    private void save() throws Exception {
        // Only the token and mode are persisted; profile is fetched again by refresh on the next
        // status call.
        put("session", new JSONObject().put("token", token).put("mode", mode).toString());
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        String alias = "936-inference-vault-v2";
        // The key is generated once under the alias, for AES-GCM with no padding, and stays in the
        // Android Keystore; later calls load that same key.
        if (!store.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(alias, null);
    }
    // Stored as "<iv>.<ciphertext>", both Base64.
    private void put(String key, String value) throws Exception {
        // Initializing without parameters makes the Keystore cipher pick a fresh random IV, which
        // getIV then reads for storage.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String saved = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit writes synchronously, so a failed write surfaces here as an error.
        if (!prefs.edit().putString(key, saved).commit()) throw new UserError("暂时无法保存登录，请重试。");
    }
    // Entries that cannot be decrypted are discarded.
    private String get(String key) throws Exception {
        String saved = prefs.getString(key, null);
        if (saved == null) return null;
        try {
            // The split is limited to the first dot; without one, parts[1] throws and the entry is
            // removed.
            String[] parts = saved.split("\\.", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit GCM tag is checked in doFinal, so any tampered value or one written
            // under a different key throws and is removed.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.DEFAULT)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // apply is enough here, because the value is discarded anyway and null is returned
            // whether or not the removal has finished.
            prefs.edit().remove(key).apply();
            return null;
        }
    }
    private static String sha(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        for (byte item : hash) output.append(String.format("%02x", item & 255));
        return output.toString();
    }
    private static String random() { byte[] value = new byte[32]; new SecureRandom().nextBytes(value); return b64(value); }
    private static String b64(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING); }

    /**
     * shutdownNow interrupts the running task and drops queued messages, and the bridge is removed
     * before the WebView is destroyed.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); if (web != null) { web.removeJavascriptInterface("Lab936Android"); web.destroy(); } super.onDestroy(); }
}

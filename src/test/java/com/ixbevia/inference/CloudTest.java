/*
 * Tests the app's cloud actions (the model list, chat and chat history), driven through Page
 * against the VendorServer stub after a browser sign-in done before each test. Each test posts
 * bridge actions with page.call and reads either the data of an ok reply or the message of a
 * refused one. The static VendorServer fields username, retainData and tokens are state shared
 * with the server. Tests change them to set what the next sign-in approves, or to invalidate the
 * current session.
 */
package com.ixbevia.inference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private Page page;

    /**
     * The server fields must be set before page.signIn. The browser visit inside it approves the
     * pending sign-in for whatever username and retainData the server holds at that moment.
     */
    @Before public void signIn() throws Exception {
        VendorServer.username = "ada";
        VendorServer.retainData = true;
        page = new Page();
        page.signIn();
    }

    /**
     * Content is typed Object so a test can send non-string content, as the number 5 below.
     */
    private static JSONObject message(String role, Object content) throws Exception { return new JSONObject().put("role", role).put("content", content); }

    private String chat(String model, JSONArray messages) throws Exception {
        JSONObject reply = page.call("chat", new JSONObject().put("model", model).put("messages", messages));
        // On success it returns the first choice's message content; on a refusal it returns the
        // app's message. Either way each assertion compares a single string.
        return reply.getBoolean("ok") ? reply.getJSONObject("data").getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content") : reply.getString("message");
    }

    @Test public void modelsKeepsTheTwoKnownModels() throws Exception {
        // The server lists three models, including 936-1.0-preview, but the app is expected to
        // keep only these two, each with name equal to id and an empty desc.
        assertEquals("[{\"id\":\"936-0.1\",\"name\":\"936-0.1\",\"desc\":\"\"},{\"id\":\"936-0.5\",\"name\":\"936-0.5\",\"desc\":\"\"}]",
                page.call("models").getJSONObject("data").getJSONArray("models").toString());
    }

    @Test public void chatSendsOnlyCheckedMessages() throws Exception {
        JSONArray messages = new JSONArray().put(message("system", "简短回答")).put(message("user", "天气如何"));
        // The stub answers with "收到：" ("received:") plus the last user message, so the system
        // message leaves the reply unchanged.
        assertEquals("收到：天气如何", chat("936-0.5", messages));
        assertEquals("请缩短对话后重试。", chat("936-9", messages));
        JSONArray many = new JSONArray();
        // 81 messages are expected to be refused; this pins only that 81 is too many, not where
        // the limit lies.
        for (int index = 0; index < 81; index++) many.put(message("user", "好"));
        assertEquals("请缩短对话后重试。", chat("936-0.1", many));
        // A "tool" role and non-string content are both expected to be rejected as invalid
        // conversation content.
        assertEquals("对话内容无效。", chat("936-0.1", new JSONArray().put(message("tool", "好"))));
        assertEquals("对话内容无效。", chat("936-0.1", new JSONArray().put(message("user", 5))));
        // With the server's tokens cleared, the stub answers the saved token with 401, and the app
        // is expected to report the login as expired.
        VendorServer.tokens.clear();
        assertEquals("登录已失效，请重新登录。", chat("936-0.5", messages));
    }

    /**
     * History saved by "ada" loads back unchanged with currentId "7" and retainData true. After
     * logout and a sign-in as "bob", the load gives no chats, so saved history belongs to one
     * user.
     */
    @Test public void historyIsKeptForEachUserWhoRetainsData() throws Exception {
        JSONArray chats = new JSONArray().put(new JSONObject().put("id", "7").put("title", "问候").put("messages", new JSONArray().put(message("user", "早"))));
        page.call("historySave", new JSONObject().put("chats", chats).put("currentId", "7"));
        JSONObject data = page.call("historyLoad").getJSONObject("data");
        assertEquals(chats.toString(), data.getJSONArray("chats").toString());
        assertEquals("7", data.getString("currentId"));
        assertTrue(data.getBoolean("retainData"));
        page.call("logout");
        VendorServer.username = "bob";
        page.signIn();
        assertEquals(0, page.call("historyLoad").getJSONObject("data").getJSONArray("chats").length());
    }

    @Test public void historyIsNotKeptWithoutRetainData() throws Exception {
        page.call("logout");
        VendorServer.retainData = false;
        page.signIn();
        assertTrue(page.call("historySave", new JSONObject().put("chats", new JSONArray().put(new JSONObject().put("id", "7"))).put("currentId", "7")).getBoolean("ok"));
        // With retainData false, the save still reports ok, but no preference key starting with
        // "history-" may be written. A load then gives no chats, a null currentId and retainData
        // false.
        for (String key : page.prefs().getAll().keySet()) assertFalse(key.startsWith("history-"));
        JSONObject data = page.call("historyLoad").getJSONObject("data");
        assertEquals(0, data.getJSONArray("chats").length());
        assertTrue(data.isNull("currentId"));
        assertFalse(data.getBoolean("retainData"));
    }
}

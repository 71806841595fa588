/*
 * Tests the activity's device-side behaviour without a sign-in. The WebView loads the bundled
 * index.html, whose script posts through the Lab936Android bridge. deviceInfo reports platform,
 * memory and cores. Local models are listed, and a download is opened as a browser intent. Cloud
 * actions and local chat are refused. Each test starts a fresh activity through a new Page.
 */
package com.ixbevia.inference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Page page;

    @Before public void open() throws Exception { page = new Page(); }

    @Test public void opensTheBundledPage() throws Exception {
        assertEquals("file:///android_asset/www/index.html", shadowOf(page.web).getLastLoadedUrl());
        try (InputStream input = page.activity.getAssets().open("www/index.html")) {
            assertTrue(new String(input.readAllBytes(), StandardCharsets.UTF_8).contains("Lab936Android.postMessage"));
        }
    }

    @Test public void deviceInfoGivesPlatformMemoryAndCores() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3,822,520,811 bytes divided by 1024³ (1,073,741,824) is 3.56, which rounds to the
        // expected 3.6. In decimal gigabytes it would be 3.82, so the test fixes binary units
        // rounded to one decimal.
        memory.totalMem = 3_822_520_811L; // 3.56 GB
        shadowOf(page.activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        JSONObject data = page.call("deviceInfo").getJSONObject("data");
        assertEquals("android", data.getString("platform"));
        assertEquals(3.6, data.getDouble("memory"), 0);
        // Cores are expected to equal the processor count of the JVM running the test.
        assertEquals(Runtime.getRuntime().availableProcessors(), data.getInt("cores"));
    }

    @Test public void localModelsAreListedAndOpenedInTheBrowser() throws Exception {
        JSONArray models = page.call("localModels").getJSONObject("data").getJSONArray("models");
        assertEquals(2, models.length());
        assertEquals("local:936-0.1", models.getJSONObject(0).getString("id"));
        assertEquals("local:936-0.5", models.getJSONObject(1).getString("id"));
        // Downloading a listed local model is expected to start an ACTION_VIEW intent for that
        // model's .gguf file on the download host. An unlisted id gives the unsupported-model
        // message and starts no activity.
        assertTrue(page.call("localDownload", new JSONObject().put("id", "local:936-0.1")).getJSONObject("data").getBoolean("opened"));
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://download.sample-vendor.example/models/936-0.1-Final/936-0.1-Final-Q4_K_M.gguf", intent.getDataString());
        assertEquals("不支持的模型。", page.call("localDownload", new JSONObject().put("id", "local:936-9")).getString("message"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test public void refusesWhatIsNotOffered() throws Exception {
        // chatLocal is refused with a message that local inference is offered only on the Windows
        // and Linux clients.
        assertEquals("本地推理当前仅在 Windows 与 Linux 客户端提供。", page.call("chatLocal").getString("message"));
        // This message has no payload field and gets no reply, so Page.post waits its full 10
        // seconds and returns null.
        assertNull(page.post("{\"id\":\"a1\",\"action\":\"deviceInfo\"}"));
        // Before sign-in, models, historyLoad and chat each answer "请先登录。" ("please log in
        // first").
        for (String action : new String[] {"models", "historyLoad", "chat"}) assertEquals("请先登录。", page.call(action).getString("message"));
    }
}

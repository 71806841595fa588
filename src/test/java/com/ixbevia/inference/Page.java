package com.ixbevia.inference;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import stubs.AndroidKeyStoreStub;
import stubs.VendorServer;

/** Plays the bundled page and the browser for MainActivity, as the start and the tests run it. */
final class Page {
    final MainActivity activity;
    final WebView web;
    private int next = 1;

    Page() throws Exception {
        AndroidKeyStoreStub.install();
        VendorServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Posts a message through the bridge and returns the reply script, or null when none comes in 10 seconds. */
    String post(String message) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("Lab936Android");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        String before = shadowOf(web).getLastEvaluatedJavascript();
        postMessage.invoke(bridge, message);
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            // The worker waits on the UI thread to open a browser and to deliver its reply.
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            if (script != before) return script;
        }
        return null;
    }

    /** Sends an action with the next id and returns the reply passed to window.__lab936Receive. */
    JSONObject call(String action, JSONObject payload) throws Exception {
        String script = post(new JSONObject().put("id", String.valueOf(next++)).put("action", action).put("payload", payload).toString());
        return new JSONObject(script.substring(script.indexOf(',') + 1, script.length() - 1));
    }

    JSONObject call(String action) throws Exception { return call(action, new JSONObject()); }

    /** The app's encrypted preferences. */
    SharedPreferences prefs() { return activity.getSharedPreferences("936-vault-v2", Context.MODE_PRIVATE); }

    /** The URLs that the app opened in a browser since the last look. */
    List<String> opened() {
        List<String> urls = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) urls.add(intent.getDataString());
        return urls;
    }

    /** The browser's visit to a URL; returns its status. */
    static int visit(String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try { return connection.getResponseCode(); } finally { connection.disconnect(); }
    }

    /** Signs in as the app does: accountStart, the browser's visit, accountPoll. */
    JSONObject signIn() throws Exception {
        call("accountStart");
        for (String url : opened()) visit(url);
        return call("accountPoll");
    }
}

/*
 * Tests the browser sign-in and the stored session against VendorServer. accountStart opens the
 * verification URL in a browser, and accountPoll stays pending until a visit to that URL approves
 * it. status restores a saved session in a new activity, and logout revokes the token and clears
 * the session. A stored value that fails to decrypt is dropped. The setup clears the server's
 * tokens and sets the user to "ada", so no earlier session stays valid on the server.
 */
package com.ixbevia.inference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Page page;

    @Before public void open() throws Exception {
        page = new Page();
        VendorServer.tokens.clear();
        VendorServer.username = "ada";
    }

    @Test public void signsInThroughTheBrowser() throws Exception {
        String url = page.call("accountStart").getJSONObject("data").getString("verification_uri");
        assertEquals(List.of(url), page.opened());
        assertTrue(page.call("accountPoll").getJSONObject("data").getBoolean("pending"));
        assertEquals(200, Page.visit(url));
        JSONObject data = page.call("accountPoll").getJSONObject("data");
        assertTrue(data.getBoolean("loggedIn"));
        assertEquals("ada", data.getJSONObject("user").getString("username"));
        String token = VendorServer.tokens.keySet().iterator().next();
        String stored = page.prefs().getString("session", null);
        // The stored session must contain neither the raw access token nor the word "account", so
        // it is not kept as readable JSON.
        assertFalse(stored.contains(token) || stored.contains("account"));
    }

    @Test public void statusRestoresTheSavedSession() throws Exception {
        page.signIn();
        // A second Page starts a new activity over the same preferences and the same in-memory
        // keystore keys, so status finds and restores the saved session.
        assertTrue(new Page().call("status").getJSONObject("data").getBoolean("loggedIn"));
        VendorServer.tokens.clear();
        // Once the server no longer knows the token, status reports logged out with a "check your
        // network or log in again" message but keeps the stored session. A failed decrypt, by
        // contrast, deletes it.
        JSONObject data = new Page().call("status").getJSONObject("data");
        assertFalse(data.getBoolean("loggedIn"));
        assertEquals("请检查网络连接，或重新登录。", data.getString("message"));
        assertNotNull(page.prefs().getString("session", null));
    }

    @Test public void logoutRevokesTheToken() throws Exception {
        page.signIn();
        assertEquals(1, VendorServer.tokens.size());
        assertTrue(page.call("logout").getJSONObject("data").getBoolean("ok"));
        assertTrue(VendorServer.tokens.isEmpty());
        assertFalse(page.call("status").getJSONObject("data").getBoolean("loggedIn"));
        assertNull(page.prefs().getString("session", null));
    }

    @Test public void dropsAValueThatFailsToDecrypt() throws Exception {
        // A made-up value that fails to decrypt with the app's key must make status report logged
        // out and remove the session entry.
        page.prefs().edit().putString("session", "AAAAAAAAAAAAAAAA.AAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertFalse(page.call("status").getJSONObject("data").getBoolean("loggedIn"));
        assertNull(page.prefs().getString("session", null));
    }
}

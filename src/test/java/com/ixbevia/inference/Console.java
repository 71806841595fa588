package com.ixbevia.inference;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -q test-compile exec:exec@console): Robolectric hosts MainActivity with the stand-ins
 * from stubs/. Each line typed is a bridge message, posted as the page posts it; the reply script is
 * printed. Each URL the app opens in a browser is printed, and one on the accounts host is visited.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    @Test public void run() throws Exception {
        Page page = new Page();
        // The device: this machine's total memory.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
        shadowOf(page.activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        System.out.println("loaded " + shadowOf(page.web).getLastLoadedUrl());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            String script = page.post(line);
            System.out.println(script == null ? "(no reply)" : script);
            for (String url : page.opened()) {
                System.out.println("browser opens " + url);
                if (url.startsWith("https://accounts.sample-vendor.example/")) System.out.println("browser visit: HTTP " + Page.visit(url));
            }
        }
    }
}

package com.pelrolio.gatecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsThePageWithTheBridge() throws Exception {
        AppHost app = new AppHost();
        assertEquals("file:///android_asset/index.html", shadowOf(app.webView).getLastLoadedUrl());
        assertTrue(app.bridge instanceof MainActivity.UsrCloudBridge);
        try (InputStream page = app.activity.getAssets().open("index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("window.usrCloudCallbacks = {}"));
        }
    }
}

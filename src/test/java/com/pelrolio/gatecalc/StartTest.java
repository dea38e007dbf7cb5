/*
 * Checks what starting the activity sets up: the page loaded from the app's assets, the bridge
 * registered, and a page script that declares the callback registry. It also checks that a first
 * Back press only warns while a second one finishes, and that the bridge's toast call shows its
 * text.
 */
package com.pelrolio.gatecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHost app = new AppHost();

    @Test
    public void startLoadsThePageWithTheBridge() throws Exception {
        // The WebView must load index.html from the app's assets.
        assertEquals("file:///android_asset/index.html", shadowOf(app.webView).getLastLoadedUrl());
        assertNotNull(app.bridge);
        try (InputStream page = app.activity.getAssets().open("index.html")) {
            // Bridge replies call into window.usrCloudCallbacks, so the page must declare it.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("window.usrCloudCallbacks = {}"));
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishes() {
        app.activity.onBackPressed();
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.isFinishing());
        // Pressed right after the first, this second press finishes the activity.
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void toastShowsTheMessage() {
        app.bridge.toast("已保存");
        // The toast is posted to the main looper, so it only shows once the looper runs idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }
}

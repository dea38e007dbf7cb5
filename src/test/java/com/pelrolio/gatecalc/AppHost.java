/*
 * Test helper that builds MainActivity through Robolectric, finds its WebView and the bridge
 * object registered on it, and drives the main looper by hand. step runs one queued task and
 * reports any new javascript the activity evaluated. await repeats step until a reply for a given
 * callback id appears, keeping replies for other ids in scripts. stub and writeStub place files in
 * the directory named by the stubs.data system property; tests write these before calling the
 * bridge.
 */
package com.pelrolio.gatecalc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the app starts and plays the WebView's part for the UsrCloud bridge. */
final class AppHost {
    final MainActivity activity;
    final WebView webView;
    final MainActivity.UsrCloudBridge bridge;
    /**
     * Javascript that await has seen but not yet claimed, so a reply for another id, or a second
     * reply for the same id, is still there for a later await.
     */
    private final List<String> scripts = new ArrayList<>();

    AppHost() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Assumes the WebView is the first child of the activity's content view; the cast fails if
        // the layout puts anything before it.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The bridge is read back from the shadow's registered interfaces by name, so it is the
        // same object the page would call.
        bridge = (MainActivity.UsrCloudBridge) shadowOf(webView).getJavascriptInterface("UsrCloud");
    }

    /** A file of the stand-ins' data copy (see stubs/run). */
    static File stub(String path) {
        return new File(System.getProperty("stubs.data"), path);
    }

    static void writeStub(String path, String text) throws Exception {
        stub(path).getParentFile().mkdirs();
        Files.write(stub(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs one task of the main looper; returns the javascript it handed the WebView, or null. */
    String step() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Returns null when nothing is queued, which callers take as a signal to sleep briefly
        // rather than spin.
        if (looper.isIdle()) return null;
        ShadowWebView web = shadowOf(webView);
        String before = web.getLastEvaluatedJavascript();
        looper.runOneTask();
        String after = web.getLastEvaluatedJavascript();
        // Compares references, not text, so any call that stores a different string object counts
        // as new output.
        return after != before ? after : null;
    }

    /** Waits for the callback with this id and returns the value the activity hands it. */
    JSONObject await(String cbId) throws Exception {
        String mark = "usrCloudCallbacks['" + cbId + "'](";
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Iterator<String> it = scripts.iterator(); it.hasNext(); ) {
                String js = it.next();
                int i = js.indexOf(mark);
                if (i >= 0) {
                    // Removing the claimed script lets a second await on the same id, as in the
                    // update download, get the next reply instead of this one.
                    it.remove();
                    // Takes the text between the mark and the last ");}" as the JSON reply, e.g.
                    // "usrCloudCallbacks['g1']({\"ok\":true});}" yields {"ok":true}.
                    return new JSONObject(js.substring(i + mark.length(), js.lastIndexOf(");}")));
                }
            }
            String js = step();
            if (js != null) scripts.add(js);
            else Thread.sleep(5);
        }
        throw new AssertionError("no callback " + cbId);
    }
}

/*
 * Tests the update check and download through the bridge. release writes a release page declaring
 * a version code, name and notes. checkUpdate must report an update only for a higher code, and
 * must move to the second address when the first serves a webblock page. downloadUpdate must fetch
 * the package and open the package installer, and must refuse a download that is not a zip.
 */
package com.pelrolio.gatecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Update check and download, against the release sites' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Package file name the download looks for in each address's folder.
     */
    private static final String APK = "pelrolio-gate-v4.13.apk";
    private final AppHost app = new AppHost();
    private final MainActivity.UsrCloudBridge bridge = app.bridge;

    private static void release(String folder, int code, String name) throws Exception {
        // The update check reads APP_VERSION_CODE, APP_VERSION_NAME and UPDATE_NOTES from this
        // script.
        AppHost.writeStub(folder + "/index.html", "<html><script>\nvar APP_VERSION_CODE = " + code
                + ";\nvar APP_VERSION_NAME = \"" + name + "\";\nvar UPDATE_NOTES = \"修复 " + name + "\";\n</script></html>\n");
    }

    private JSONObject check() throws Exception {
        bridge.checkUpdate("u");
        return app.await("u");
    }

    @Test
    public void newerCodeOnlyIsAnUpdate() throws Exception {
        // 414 is reported as an update with name and notes; rewriting the same page with 413 gives
        // update:false.
        release("gate.example", 414, "4.14");
        JSONObject newer = check();
        assertTrue(newer.getBoolean("update"));
        assertEquals("4.14", newer.getString("version"));
        assertEquals("修复 4.14", newer.getString("notes"));
        release("gate.example", 413, "4.13");
        assertFalse(check().getBoolean("update"));
    }

    @Test
    public void filingBlockPageFallsBackToTheNextAddress() throws Exception {
        AppHost.writeStub("gate.example/index.html", "<html><body>webblock: 网站未备案</body></html>\n");
        // The fallback folder is named by address and port; only its page declares a release.
        release("203.0.113.10_18702", 415, "4.15");
        JSONObject reply = check();
        assertTrue(reply.getBoolean("update"));
        assertEquals("4.15", reply.getString("version"));
    }

    @Test
    public void downloadOpensThePackageInstaller() throws Exception {
        // A fixed seed makes the random zip entry the same on every run.
        byte[] content = new byte[20000];
        new Random(7).nextBytes(content);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(AppHost.stub("gate.example/" + APK)))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(content);
        }
        bridge.downloadUpdate("d1");
        assertTrue(app.await("d1").getBoolean("downloading"));
        // The same id gets a second reply once the download ends; the earlier reply was removed,
        // so this await sees the later one.
        assertEquals("下载完成，请在弹出的界面完成安装", app.await("d1").getString("msg"));
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void downloadThatIsNoZipIsRefused() throws Exception {
        // Removing the first address's package forces the download to the second address, which
        // serves HTML instead.
        Files.deleteIfExists(AppHost.stub("gate.example/" + APK).toPath());
        // Padded with 12000 spaces; it is still refused because its content is not a zip.
        AppHost.writeStub("203.0.113.10_18702/" + APK, "<html>webblock</html>" + " ".repeat(12000));
        bridge.downloadUpdate("d1");
        app.await("d1");
        assertEquals("下载失败：下载内容不是 APK（疑似 webblock 页面）", app.await("d1").getString("msg"));
    }
}

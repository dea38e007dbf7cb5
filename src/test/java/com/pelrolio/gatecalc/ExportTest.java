/*
 * Exercises file export through the bridge: saving base64 data into the shared Downloads folder,
 * listing the exported files, and opening one by its MediaStore id, which must start an
 * ACTION_VIEW intent with the right type. Further cases cover data that is too short, a row
 * inserted directly with a trailing slash on its relative path, and an SDK level forced below
 * Android 10. That last case must get an answer, not an exception.
 */
package com.pelrolio.gatecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private final AppHost app = new AppHost();
    private final MainActivity.UsrCloudBridge bridge = app.bridge;

    /**
     * NO_WRAP keeps the encoded data on one line, with no line breaks added.
     */
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void savedFileIsListedAndOpens() throws Exception {
        bridge.saveFile("s1", base64("ts,event,gate\n1,open,1\n"), "records.csv", "text/csv");
        // The reply names the saved file by its path relative to shared storage.
        assertEquals("Download/赤坎水库闸门/records.csv", app.await("s1").getString("file"));
        bridge.listExportedFiles("l1");
        // Takes the first listed entry, assuming the file just saved is the only or first one.
        JSONObject file = app.await("l1").getJSONArray("files").getJSONObject(0);
        assertTrue(file.getString("name").startsWith("records"));
        assertEquals("text/csv", file.getString("mime"));

        bridge.openExportedFile("o1", file.getLong("id"));
        assertTrue(app.await("o1").getBoolean("ok"));
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent's URI must end with the same MediaStore id the listing returned.
        assertTrue(view.getData().toString().endsWith("/" + file.getLong("id")));
        assertEquals("text/csv", view.getType());
    }

    @Test
    public void dataUnderTenBytesIsRefused() throws Exception {
        // "a,b" is three bytes once decoded, and is refused with the empty-data message.
        bridge.saveFile("s1", base64("a,b"), "short.csv", "text/csv");
        assertEquals("保存失败：文件数据为空", app.await("s1").getString("msg"));
    }

    @Test
    public void fileKeptWithTheStoresTrailingSlashIsListed() throws Exception {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "flood.pdf");
        // Written with the trailing slash the store itself uses, so the listing must match the
        // folder with or without it.
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/赤坎水库闸门/");
        app.activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
        bridge.listExportedFiles("l1");
        assertEquals(1, app.await("l1").getJSONArray("files").length());
    }

    @Test
    public void savingBeforeAndroid10AnswersInsteadOfCrashing() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test in the process, so it is reset in
        // finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            bridge.saveFile("s1", base64("ts,event,gate\n1,open,1\n"), "records.csv", "text/csv");
            assertEquals("保存失败：需要 Android 10 及以上系统", app.await("s1").getString("msg"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}

/*
 * Checks the cloud sync calls on the bridge: two puts, then a get whose last two lines must be
 * those messages, then a poll from the first message's id that must return the second. A second
 * test points the https proxy port at 1 so every request fails, and checks that both get and put
 * answer not ok instead of hanging.
 */
package com.pelrolio.gatecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private final AppHost app = new AppHost();
    private final MainActivity.UsrCloudBridge bridge = app.bridge;

    /**
     * Asserts the reply succeeded, then parses only the first newline-separated line of data as a
     * JSON message.
     */
    private static JSONObject firstLine(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return new JSONObject(reply.getString("data").split("\n")[0]);
    }

    @Test
    public void putThenGetAndPollAfterAnId() throws Exception {
        // nanoTime makes the text unique, so messages left on the server by earlier runs cannot
        // satisfy the assertions.
        String text = "gate 2 open " + System.nanoTime();
        bridge.cloudPut("p1", text);
        assertTrue(app.await("p1").getBoolean("ok"));
        bridge.cloudPut("p2", text + " second");
        assertTrue(app.await("p2").getBoolean("ok"));

        bridge.cloudGet("g1", "2m");
        String[] lines = app.await("g1").getString("data").split("\n");
        // Relies on get listing messages oldest first, so the two puts just made are the final two
        // lines.
        JSONObject first = new JSONObject(lines[lines.length - 2]);
        assertEquals(text, first.getString("message"));
        assertEquals(text + " second", new JSONObject(lines[lines.length - 1]).getString("message"));

        // Polling from the first message's id must return the second as its first line, i.e.
        // messages after that id only.
        bridge.cloudPoll("c1", first.getString("id"));
        assertEquals(text + " second", firstLine(app.await("c1")).getString("message"));
    }

    @Test
    public void unreachableServerAnswersNotOk() throws Exception {
        String port = System.getProperty("https.proxyPort");
        // Port 1 makes the proxied requests fail to connect; the original value is put back in
        // finally so later tests in the same JVM are unaffected.
        System.setProperty("https.proxyPort", "1");
        try {
            bridge.cloudGet("g1", "all");
            JSONObject reply = app.await("g1");
            assertFalse(reply.getBoolean("ok"));
            assertTrue(reply.getString("msg"), reply.getString("msg").startsWith("云同步读取失败："));
            bridge.cloudPut("p1", "x");
            assertFalse(app.await("p1").getBoolean("ok"));
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }
}

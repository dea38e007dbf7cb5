/*
 * Tests the platform login and device readings. platform writes the server settings: whether a
 * captcha is required, the token lifetime in minutes and one account. device writes one device's
 * attributes. login fetches a captcha, reads the code the server recorded in last-captcha.txt, and
 * submits it correctly or spoiled. Before login, or once the token has expired, both reading calls
 * must answer needLogin. After login they map the device attributes to a level, flows and four
 * gate openings.
 */
package com.pelrolio.gatecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Platform login and readings, against the irrigation platform's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private final AppHost app = new AppHost();
    private final MainActivity.UsrCloudBridge bridge = app.bridge;

    private static void platform(boolean captcha, int tokenMinutes) throws Exception {
        AppHost.writeStub("flrd.example/platform.json", "{\"captchaEnabled\":" + captcha
                + ",\"tokenMinutes\":" + tokenMinutes + ",\"accounts\":{\"op\":\"pw1\"}}");
    }

    private static void device(String attributes) throws Exception {
        // The device file is named by the id W26073101; online is false and the attribute keys
        // decide what the reads return.
        AppHost.writeStub("flrd.example/devices/W26073101.json", "{\"online\":false,\"attributes\":" + attributes + "}");
    }

    private JSONObject login(boolean rightCode) throws Exception {
        bridge.flrdGetCaptcha("cap");
        JSONObject captcha = app.await("cap");
        // The captcha image arrives as a base64 PNG data URL.
        assertTrue(captcha.getString("img").startsWith("data:image/png;base64,iVBOR"));
        String code = Files.readString(AppHost.stub("flrd.example/last-captcha.txt").toPath()).trim();
        // Prefixing "x" guarantees a wrong code; the captcha's uuid must accompany the code.
        bridge.flrdLogin("login", "op", "pw1", rightCode ? code : "x" + code, captcha.getString("uuid"));
        return app.await("login");
    }

    @Test
    public void loginThenWaterLevelAndGateOpenings() throws Exception {
        platform(true, 30);
        device("{\"WL_RSV\":21.5,\"TOT_FLW_INST\":2.5,\"TOT_FLW_ACC\":100.25,\"ZJCK_GATE_VLUA1\":0.3,\"ZJCK_GATE_VLUA3\":0.1}");
        bridge.getWaterLevel("w0");
        // Without a login both reads answer needLogin instead of reading the device.
        assertTrue(app.await("w0").getBoolean("needLogin"));
        bridge.getGateOpenings("g0");
        assertTrue(app.await("g0").getBoolean("needLogin"));

        assertTrue(login(true).getBoolean("ok"));
        bridge.getWaterLevel("w1");
        JSONObject level = app.await("w1");
        assertEquals(21.5, level.getDouble("value"), 0);
        assertEquals(2.5, level.getDouble("flowInst"), 0);
        assertEquals(100.25, level.getDouble("flowAcc"), 0);
        assertFalse(level.getBoolean("online"));
        bridge.getGateOpenings("g1");
        // Gates 1 to 4 map to VLUA1 to VLUA4; missing fields become null, so 2 and 4 are null
        // here.
        assertEquals("[0.3,null,0.1,null]", app.await("g1").getJSONArray("values").toString());
    }

    @Test
    public void wrongCodeFailsAndAnExpiredTokenNeedsLoginAgain() throws Exception {
        // A lifetime of 0 minutes makes the token expired by the first read, which then asks to
        // log in again.
        platform(true, 0);
        JSONObject wrong = login(false);
        assertFalse(wrong.getBoolean("ok"));
        assertEquals("验证码错误", wrong.getString("msg"));

        // A wrong code does not block a following correct attempt with a fresh captcha.
        assertTrue(login(true).getBoolean("ok"));
        bridge.getWaterLevel("w1");
        JSONObject expired = app.await("w1");
        assertTrue(expired.getBoolean("needLogin"));
        assertEquals("登录已过期，请重新登录", expired.getString("msg"));
        bridge.getGateOpenings("g1");
        assertEquals("请先登录智慧灌区云平台", app.await("g1").getString("msg"));
    }

    @Test
    public void deviceWithoutLevelOrGatesGivesTheCodesMessages() throws Exception {
        platform(true, 30);
        // Only TOT_FLW_INST is present, so the level and gate reads each fail with their own
        // message.
        device("{\"TOT_FLW_INST\":2.5}");
        assertTrue(login(true).getBoolean("ok"));
        bridge.getWaterLevel("w1");
        assertEquals("平台未返回水位数值（WL_RSV）", app.await("w1").getString("msg"));
        bridge.getGateOpenings("g1");
        assertEquals("平台暂未推送闸门开度字段（ZJCK_GATE_VLUA1~4 缺失）", app.await("g1").getString("msg"));
    }

    @Test
    public void captchaSwitchedOffLogsInWithoutCode() throws Exception {
        platform(false, 30);
        bridge.flrdGetCaptcha("cap");
        JSONObject captcha = app.await("cap");
        assertTrue(captcha.getBoolean("ok"));
        assertFalse(captcha.getBoolean("captchaEnabled"));
        // With the captcha off an empty code is accepted, but the uuid from the captcha call is
        // still passed.
        bridge.flrdLogin("login", "op", "pw1", "", captcha.getString("uuid"));
        assertTrue(app.await("login").getBoolean("ok"));
    }
}

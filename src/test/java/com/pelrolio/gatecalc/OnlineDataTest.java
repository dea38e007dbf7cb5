/*
 * Tests three online calls against files written just before each call. getWeather must return the
 * weather file's JSON as its data string. tyGet must return a track file's text only for an
 * allowed host and refuse any other host. ezToken must issue a long-lived token only when the key
 * and secret match the apps file.
 */
package com.pelrolio.gatecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Weather, typhoon data and the camera token, against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OnlineDataTest {
    private final AppHost app = new AppHost();
    private final MainActivity.UsrCloudBridge bridge = app.bridge;

    @Test
    public void weatherIsTheForecastOfTheWeatherFile() throws Exception {
        // The file's JSON is returned unchanged as the reply's data string, so nested values
        // survive as written.
        AppHost.writeStub("api.open-meteo.com/weather.json", "{\"current\":{\"temperature_2m\":19.25,"
                + "\"relative_humidity_2m\":60,\"apparent_temperature\":18,\"precipitation\":0,\"weather_code\":2,"
                + "\"wind_speed_10m\":5,\"wind_direction_10m\":90},\"daily\":{\"weather_code\":[2,3],"
                + "\"temperature_2m_max\":[22,23],\"temperature_2m_min\":[15,16],"
                + "\"precipitation_probability_max\":[10,20],\"precipitation_sum\":[0,1.5]}}");
        bridge.getWeather("w1");
        JSONObject forecast = new JSONObject(app.await("w1").getString("data"));
        assertEquals(19.25, forecast.getJSONObject("current").getDouble("temperature_2m"), 0);
        assertEquals("[0,1.5]", forecast.getJSONObject("daily").getJSONArray("precipitation_sum").toString());
    }

    @Test
    public void typhoonDataOnlyFromAllowedHosts() throws Exception {
        String track = "{\"tfbh\":\"202601\",\"points\":[[20.1,115.2]]}\n";
        AppHost.writeStub("mp.wztf121.com/track/202601", track);
        // tyGet returns its JSON string directly instead of through a callback, so no await is
        // needed.
        JSONObject reply = new JSONObject(bridge.tyGet("https://mp.wztf121.com/track/202601"));
        // raw is the file's exact text, trailing newline included.
        assertEquals(track, reply.getString("raw"));
        // The same path on a host outside the allowed list is refused before any fetch is
        // attempted.
        assertEquals("域名不被允许", new JSONObject(bridge.tyGet("https://example.org/track/202601")).getString("msg"));
    }

    @Test
    public void cameraTokenForAKnownPairOnly() throws Exception {
        // The apps file maps each key to its secret; only a pair listed here gets a token.
        AppHost.writeStub("open.ys7.com/apps.json", "{\"key1\":\"secret1\"}");
        bridge.ezToken("t1", "key1", "secret1");
        JSONObject token = app.await("t1");
        assertTrue(token.getString("accessToken").length() > 10);
        // expireTime is in milliseconds and must lie more than six days past now.
        assertTrue(token.getLong("expireTime") > System.currentTimeMillis() + 6 * 86400000L);
        bridge.ezToken("t2", "key1", "wrong");
        JSONObject refused = app.await("t2");
        assertFalse(refused.getBoolean("ok"));
        assertEquals("获取萤石云凭证失败：appKey和appSecret不匹配", refused.getString("msg"));
    }
}

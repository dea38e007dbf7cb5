/*
 * Hosts one WebView that loads the bundled index.html and exposes a bridge object named UsrCloud,
 * through which page scripts reach the network, a local SQLite database, the shared Downloads
 * collection and the app updater. Almost every bridge method takes a callback id, does its work on
 * a new thread, and answers through jsCallback, which posts a script calling
 * window.usrCloudCallbacks[id] on the UI thread, so results always arrive asynchronously. Shared
 * state lives on the activity: flrdToken is set by flrdLogin and read or cleared by the attribute
 * readers, lastOkBase remembers which update source last answered, and the database helper is
 * opened lazily by getDb and closed in onDestroy. Plain readings go into gate_records, while a
 * flood event is opened by dbStartFlood, sampled by dbAddFloodSample and closed by dbStopFlood.
 */
package com.pelrolio.gatecalc;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single activity whose whole UI is the WebView, so every screen and control is drawn by the page
 * and reaches native code only through UsrCloudBridge.
 */
public class MainActivity extends Activity {

    /**
     * Set in onCreate and nulled in onDestroy; posted callbacks check it for null so a script that
     * finishes after teardown is dropped instead of touching a destroyed view.
     */
    private WebView webView;
    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
     * finishes the activity.
     */
    private long lastBackTime = 0L;

    /**
     * Base of the account service used by loginByPassword and exchangeJwt.
     */
    private static final String USR_ACCOUNT_API = "https://accountapi.usr.cn/api";
    /**
     * Base of the history service used by queryLastDataPoint.
     */
    private static final String USR_HISTORY_API = "https://history.usr.cn:7002/history";
    private static final String USR_USERNAME    = "YOUR_USR_USERNAME";
    private static final String USR_PASSWORD    = "YOUR_USR_PASSWORD";
    private static final String USR_APPID       = "YOUR_USR_APPID";
    private static final String USR_PLATFORM_ID = "YOUR_USR_PLATFORM_ID";
    /**
     * Device number sent as cusdeviceNo in queryLastDataPoint's request body.
     */
    private static final String DEVICE_NO       = "0000080396000043";
    /**
     * Data point id sent together with DEVICE_NO in queryLastDataPoint's request body.
     */
    private static final long   DATAPOINT_ID    = 37282776L;
    /**
     * 110 minutes, i.e. 110 × 60 × 1000 = 6,600,000 ms; obtainJwt returns the cached token while
     * it is younger than this.
     */
    private static final long   JWT_VALID_MS    = 110L * 60 * 1000;

    private static final String UPDATE_URL = "https://gate.example/";
    /**
     * Fallback update sources, tried in this order after lastOkBase; updateBases drops entries
     * that do not start with "http".
     */
    private static final String[] UPDATE_BASES = {UPDATE_URL, "http://203.0.113.10:18702/"};
    /**
     * File name appended to an update base by downloadUpdate to form the package URL.
     */
    private static final String APK_FILE = "pelrolio-gate-v4.13.apk";
    /**
     * Written by checkUpdate and downloadUpdate on worker threads and read by updateBases on
     * others, so it is volatile; it starts at UPDATE_URL so the first attempt goes there.
     */
    private volatile String lastOkBase = UPDATE_URL;

    /**
     * Handler bound to the main looper; every WebView call and every Toast from worker threads
     * goes through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Cached token from obtainJwt and the time it was fetched; both are only written inside the
     * synchronized obtainJwt.
     */
    private String cachedJwt = null;
    private long cachedJwtAt = 0L;

    // 智慧灌区云平台
    private static final String FLRD_BASE        = "https://flrd.example/prod-api";
    /**
     * Device id passed as deviceId to the attribute endpoint by both getWaterLevel and
     * getGateOpenings.
     */
    private static final String FLRD_DEVICE_ID   = "W26073101";
    /**
     * Bearer token set by flrdLogin on a code 200 reply; the attribute readers refuse to call out
     * while it is null or empty and reset it to null when the platform answers code 401.
     */
    private String flrdToken = null;

    /**
     * Created on first use by getDb and closed in onDestroy.
     */
    private GateDbHelper dbHelper = null;
    /**
     * Synchronized because bridge methods call it from many threads at once; without the lock two
     * threads could each build a separate helper. After onDestroy nulls the helper, a late call
     * would build a new one.
     */
    private synchronized SQLiteDatabase getDb() {
        if (dbHelper == null) dbHelper = new GateDbHelper(this);
        return dbHelper.getWritableDatabase();
    }

    // ========== 云同步（ntfy 话题中转）==========
    private static final String CLOUD_TOPIC = "your-ntfy-topic";
    /**
     * ntfy topic URL shared by cloudPut, cloudGet and cloudPoll; a POST publishes a message to the
     * topic and a GET on /json with poll=1 reads it back.
     */
    private static final String CLOUD_BASE  = "https://ntfy.sh/" + CLOUD_TOPIC;

    /**
     * Builds the WebView, enables JavaScript and DOM storage the page needs, turns off caching so
     * each load reads the asset afresh, and registers the bridge before loading index.html so it
     * already exists when the page's scripts run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setTextZoom(100);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new UsrCloudBridge(), "UsrCloud");
        webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Back first steps through WebView history; only when there is none does it need two presses
     * within 2000 ms to leave, the first press only showing a toast.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) { webView.goBack(); return; }
        long now = System.currentTimeMillis();
        if (now - lastBackTime < 2000) { super.onBackPressed(); }
        else { lastBackTime = now; Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Destroys the WebView and closes the database helper, nulling both so callbacks still queued
     * skip the view and a later getDb reopens instead of using a closed helper.
     */
    @Override
    protected void onDestroy() {
        if (webView != null) { webView.destroy(); webView = null; }
        if (dbHelper != null) { dbHelper.close(); dbHelper = null; }
        super.onDestroy();
    }

    /**
     * Delivers a result to the page. The json text is spliced in as a JavaScript expression, not
     * parsed, so the unquoted-key literals built across the bridge such as {ok:true,id:5} are
     * valid here; cbId is escaped because it sits inside single-quoted keys. The call is posted to
     * the main looper because evaluateJavascript must run on the UI thread, and if the page has no
     * callback under that id the script does nothing.
     */
    private void jsCallback(final String cbId, final String json) {
        final String js = "javascript:if(window.usrCloudCallbacks && window.usrCloudCallbacks['" +
                escapeJs(cbId) + "']){window.usrCloudCallbacks['" + escapeJs(cbId) + "'](" + json + ");}";
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (webView != null) webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Returns the update sources to try, lastOkBase first and then UPDATE_BASES, with duplicates
     * removed while keeping order. Example: with lastOkBase equal to UPDATE_URL the result has two
     * entries, UPDATE_URL then the second base; once the second base has worked, it comes first
     * and UPDATE_URL second.
     */
    private String[] updateBases() {
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        if (lastOkBase != null && lastOkBase.startsWith("http")) out.add(lastOkBase);
        for (String b : UPDATE_BASES) {
            if (b != null && b.startsWith("http")) out.add(b);
        }
        return out.toArray(new String[0]);
    }

    /**
     * Flags a line of an update page as a blocking page if, lower-cased, it contains any of the
     * three markers; checkUpdate stops reading a source as soon as one such line appears.
     */
    private boolean isWebBlockLine(String line) {
        if (line == null) return false;
        String l = line.toLowerCase();
        return l.contains("webblock") || l.contains("dnspod.qcloud.com") || l.contains("未备案");
    }

    public class UsrCloudBridge {
        // ========== 云同步：ntfy 中转 ==========
        @JavascriptInterface
        public void cloudPut(final String cbId, final String payload) {
            // Publishes payload as the body of one ntfy message. The response body is read to the
            // end before disconnecting, and ok is true only for a 2xx status; any exception
            // becomes ok:false with the message text.
            new Thread(new Runnable() { @Override public void run() {
                try {
                    HttpURLConnection c = open(CLOUD_BASE, "POST");
                    c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    writeBody(c, payload);
                    int code = c.getResponseCode();
                    readAll(c); c.disconnect();
                    jsCallback(cbId, "{ok:" + (code >= 200 && code < 300) + ",code:" + code + "}");
                } catch (Exception e) {
                    jsCallback(cbId, "{ok:false,msg:'" + escapeJs("云同步发布失败：" + e.getMessage()) + "'}");
                }
            }}).start();
        }

        /**
         * Reads topic messages published since `since`, defaulting to the last two minutes ("2m")
         * when it is null or empty. The raw newline-separated JSON body goes back as a string
         * under data, and the page has to split and parse it.
         */
        @JavascriptInterface
        public void cloudGet(final String cbId, final String since) {
            new Thread(new Runnable() { @Override public void run() {
                try {
                    // Empty and null both fall back to the default window, so the page can pass ""
                    // to mean "recent messages".
                    String s = (since == null || since.isEmpty()) ? "2m" : since;
                    HttpURLConnection c = open(CLOUD_BASE + "/json?poll=1&since=" + s, "GET");
                    c.setReadTimeout(20000);
                    String raw = readAll(c); c.disconnect();
                    JSONObject res = new JSONObject();
                    res.put("ok", true);
                    res.put("data", raw);
                    jsCallback(cbId, res.toString());
                } catch (Exception e) {
                    jsCallback(cbId, "{ok:false,msg:'" + escapeJs("云同步读取失败：" + e.getMessage()) + "'}");
                }
            }}).start();
        }

        // 长轮询：读到首条 message 事件（或首个非 open 事件的 JSON 行）即返回已读内容
        @JavascriptInterface
        public void cloudPoll(final String cbId, final String since) {
            // Defaults since to "now", so only messages published after the request count, and
            // allows up to 45 s of silence before the read times out, which ends in the catch with
            // ok:false.
            new Thread(new Runnable() { @Override public void run() {
                HttpURLConnection c = null;
                try {
                    String s = (since == null || since.isEmpty()) ? "now" : since;
                    c = open(CLOUD_BASE + "/json?poll=1&since=" + s, "GET");
                    c.setReadTimeout(45000);
                    int code = c.getResponseCode();
                    StringBuilder sb = new StringBuilder();
                    // The error stream is read for non-2xx answers so the server's error text
                    // still reaches the page as data.
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream(),
                            StandardCharsets.UTF_8));
                    String line;
                    // Every line read is kept. A message event ends the wait; open events are
                    // skipped; any other line starting with "{" also ends it; lines that do not
                    // start with "{" are kept and reading continues.
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                        if (line.indexOf("\"event\":\"message\"") >= 0) break;
                        if (line.indexOf("\"event\":\"open\"") >= 0) continue;
                        if (line.indexOf("{") == 0) break;
                    }
                    try { br.close(); } catch (Exception ignored) {}
                    JSONObject res = new JSONObject();
                    res.put("ok", true);
                    res.put("data", sb.toString());
                    jsCallback(cbId, res.toString());
                } catch (Exception e) {
                    jsCallback(cbId, "{ok:false,msg:'" + escapeJs("" + e.getMessage()) + "'}");
                } finally {
                    if (c != null) { try { c.disconnect(); } catch (Exception ignored) {} }
                }
            }}).start();
        }

        @JavascriptInterface
        public void getWaterLevel(final String cbId) {
            new Thread(new Runnable() { @Override public void run() {
                try {
                    // Without a token no request is made; needLogin:true tells the page to run the
                    // captcha and login flow first.
                    if (flrdToken == null || flrdToken.isEmpty()) {
                        jsCallback(cbId, "{ok:false,needLogin:true,msg:'请先登录智慧灌区云平台'}");
                        return;
                    }
                    // Same endpoint and device as getGateOpenings; here only WL_RSV, TOT_FLW_INST,
                    // TOT_FLW_ACC and the online flag are used.
                    HttpURLConnection c = open(FLRD_BASE + "/tool/mqtt/attributes?deviceId=" + FLRD_DEVICE_ID, "GET");
                    c.setRequestProperty("Authorization", "Bearer " + flrdToken);
                    String raw = readAll(c);
                    JSONObject resp = new JSONObject(raw);
                    int code = resp.optInt("code", -1);
                    // The platform's code field, not the HTTP status, signals an expired session;
                    // the token is dropped so the next call asks for login instead of retrying
                    // with it.
                    if (code == 401) {
                        flrdToken = null;
                        jsCallback(cbId, "{ok:false,needLogin:true,msg:'登录已过期，请重新登录'}");
                        return;
                    }
                    if (code != 200) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs(resp.optString("msg", "读取失败")) + "'}");
                        return;
                    }
                    JSONObject data = resp.getJSONObject("data");
                    JSONObject attrs = data.optJSONObject("attributes");
                    if (attrs == null) {
                        jsCallback(cbId, "{ok:false,msg:'平台返回数据缺少 attributes'}");
                        return;
                    }
                    // optDouble yields NaN for a missing or non-numeric attribute, which keeps
                    // absent values apart from a real zero.
                    double reservoirLevel = attrs.optDouble("WL_RSV", Double.NaN);
                    double flowInst = attrs.optDouble("TOT_FLW_INST", Double.NaN);
                    double flowAcc = attrs.optDouble("TOT_FLW_ACC", Double.NaN);
                    boolean online = data.optBoolean("online", false);
                    // A missing level is an error, while missing flow values become null in the
                    // reply.
                    if (Double.isNaN(reservoirLevel)) {
                        jsCallback(cbId, "{ok:false,msg:'平台未返回水位数值（WL_RSV）'}");
                        return;
                    }
                    // Builds the status text with two decimals, e.g. level 12.345 and flow 3.2
                    // online give "平台水位 12.35 m · 瞬时流量 3.20 m³/s · 在线"; the flow part is left out
                    // when it is NaN.
                    String msg = "平台水位 " + fmt(reservoirLevel) + " m"
                            + (Double.isNaN(flowInst) ? "" : " · 瞬时流量 " + fmt(flowInst) + " m³/s")
                            + (online ? " · 在线" : " · 离线");
                    // value and raw both carry the unrounded level; only msg is rounded.
                    jsCallback(cbId,
                            "{ok:true,value:" + reservoirLevel + ",raw:" + reservoirLevel + ",unit:'m',"
                                    + "flowInst:" + (Double.isNaN(flowInst) ? "null" : flowInst) + ","
                                    + "flowAcc:" + (Double.isNaN(flowAcc) ? "null" : flowAcc) + ","
                                    + "online:" + online + ",msg:'" + msg + "'}");
                } catch (Exception e) {
                    jsCallback(cbId, "{ok:false,msg:'" + escapeJs("读取水位失败：" + e.getMessage()) + "'}");
                }
            }}).start();
        }

        @JavascriptInterface
        public void ezToken(final String cbId, final String appKey, final String appSecret) {
            new Thread(new Runnable() { @Override public void run() {
                try {
                    // Both credentials are URL-encoded into a form body, so characters such as &
                    // or = in a key or secret do not split fields.
                    String body = "appKey=" + URLEncoder.encode(appKey, "UTF-8")
                            + "&appSecret=" + URLEncoder.encode(appSecret, "UTF-8");
                    HttpURLConnection c = open("https://open.ys7.com/api/lapp/token/get", "POST");
                    // Overrides the JSON content type that open() sets by default, since this
                    // endpoint takes form fields.
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    writeBody(c, body);
                    String raw = readAll(c);
                    JSONObject resp = new JSONObject(raw);
                    // The reply's code is compared as the string "200"; anything else is reported
                    // with the code and the reply's msg.
                    String status = resp.optString("code", "");
                    if (!"200".equals(status)) {
                        jsCallback(cbId, "{ok:false,code:'" + escapeJs(status) + "',msg:'获取萤石云凭证失败：" + escapeJs(resp.optString("msg", "未知错误")) + "'}");
                        return;
                    }
                    JSONObject data = resp.getJSONObject("data");
                    String at = data.optString("accessToken");
                    long et = data.optLong("expireTime");
                    // accessToken goes back escaped inside single quotes, and expireTime as a bare
                    // number exactly as the service sent it.
                    jsCallback(cbId, "{ok:true,accessToken:'" + escapeJs(at) + "',expireTime:" + et + "}");
                } catch (Exception e) {
                    jsCallback(cbId, "{ok:false,msg:'" + escapeJs("连接萤石云失败：" + e.getMessage()) + "'}");
                }
            }}).start();
        }

        // 获取智慧灌区登录验证码（/captchaImage，无需鉴权）
        @JavascriptInterface
        public void flrdGetCaptcha(final String cbId) {
            // Fetches a captcha image and the uuid that flrdLogin must send back with the typed
            // code.
            new Thread(new Runnable() { @Override public void run() {
                try {
                    HttpURLConnection c = open(FLRD_BASE + "/captchaImage", "GET");
                    String raw = readAll(c);
                    JSONObject resp = new JSONObject(raw);
                    String uuid = resp.optString("uuid");
                    String img = resp.optString("img");
                    // A reply without captchaEnabled counts as enabled; when disabled the page
                    // gets the uuid and an empty image and can log in without a code.
                    boolean enabled = resp.optBoolean("captchaEnabled", true);
                    if (!enabled) {
                        jsCallback(cbId, "{ok:true,uuid:'" + escapeJs(uuid) + "',captchaEnabled:false,img:''}");
                        return;
                    }
                    if (img == null || img.isEmpty()) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs(resp.optString("msg", "未获取到验证码")) + "'}");
                        return;
                    }
                    // A bare base64 image is turned into a data URI whose type is picked from its
                    // opening characters, with JPEG as the default; e.g. a value starting "iVBOR"
                    // becomes "data:image/png;base64,iVBOR…". Values already starting with "data:"
                    // are passed through unchanged.
                    if (!img.startsWith("data:")) {
                        String mime = "image/jpeg";
                        if (img.startsWith("/9j/")) mime = "image/jpeg";
                        else if (img.startsWith("iVBOR")) mime = "image/png";
                        else if (img.startsWith("R0lGOD")) mime = "image/gif";
                        else if (img.startsWith("UklGR")) mime = "image/webp";
                        img = "data:" + mime + ";base64," + img;
                    }
                    jsCallback(cbId, "{ok:true,uuid:'" + escapeJs(uuid) + "',captchaEnabled:true,img:'" + escapeJs(img) + "'}");
                } catch (Exception e) {
                    jsCallback(cbId, "{ok:false,msg:'" + escapeJs("获取验证码失败：" + e.getMessage()) + "'}");
                }
            }}).start();
        }

        // 智慧灌区登录（/login POST JSON），成功后保存 token 供后续 bridge 调用
        @JavascriptInterface
        public void flrdLogin(final String cbId, final String username, final String password,
                              final String captchaCode, final String uuid) {
            // Sends the credentials, captcha code and captcha uuid as JSON; on code 200 the
            // returned token is stored in flrdToken, which is shared with every later attribute
            // call until a 401 clears it.
            new Thread(new Runnable() { @Override public void run() {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("username", username);
                    payload.put("password", password);
                    payload.put("code", captchaCode);
                    payload.put("uuid", uuid);

                    HttpURLConnection c = open(FLRD_BASE + "/login", "POST");
                    c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    writeBody(c, payload.toString());
                    String raw = readAll(c);
                    JSONObject resp = new JSONObject(raw);
                    int code = resp.optInt("code", -1);
                    if (code == 200) {
                        // optString gives "" when the reply has no token; the attribute readers
                        // treat "" like null and ask for login again.
                        flrdToken = resp.optString("token");
                        jsCallback(cbId, "{ok:true}");
                    } else {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs(resp.optString("msg", "登录失败")) + "'}");
                    }
                } catch (Exception e) {
                    jsCallback(cbId, "{ok:false,msg:'" + escapeJs("登录异常：" + e.getMessage()) + "'}");
                }
            }}).start();
        }

        /**
         * Toast must be created on the UI thread, so it is posted even though the caller is
         * already off it.
         */
        @JavascriptInterface
        public void toast(final String msg) {
            mainHandler.post(new Runnable() { @Override public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }});
        }

        // 仅允许白名单域名的 GET 请求，由原生侧代发并返回原始响应
        @JavascriptInterface
        public String tyGet(String url) {
            // Runs synchronously and returns its result directly, so the calling script waits for
            // the request. Only URLs whose host is exactly one of the two listed names are
            // fetched; any other host, or a malformed URL, gives ok:false.
            try {
                URL u = new URL(url);
                String host = u.getHost();
                if (!"mp.wztf121.com".equals(host) && !"typhoon.slt.zj.gov.cn".equals(host)) {
                    return "{\"ok\":false,\"msg\":\"域名不被允许\"}";
                }
                HttpURLConnection c = open(url, "GET");
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                String body = readAll(c);
                // The body goes back untouched under raw, inside a properly quoted JSON string
                // that the page must parse itself.
                return new JSONObject().put("ok", true).put("raw", body).toString();
            } catch (Exception e) {
                return "{\"ok\":false,\"msg\":\"" + escapeJs(e.getMessage()) + "\"}";
            }
        }

        /**
         * Reads the four gate opening attributes ZJCK_GATE_VLUA1 to 4 from the same endpoint as
         * getWaterLevel, with the same login and 401 handling.
         */
        @JavascriptInterface
        public void getGateOpenings(final String cbId) {
            new Thread(new Runnable() { @Override public void run() {
                try {
                    if (flrdToken == null || flrdToken.isEmpty()) {
                        jsCallback(cbId, "{ok:false,needLogin:true,msg:'请先登录智慧灌区云平台'}");
                        return;
                    }
                    HttpURLConnection c = open(FLRD_BASE + "/tool/mqtt/attributes?deviceId=" + FLRD_DEVICE_ID, "GET");
                    c.setRequestProperty("Authorization", "Bearer " + flrdToken);
                    String raw = readAll(c);
                    JSONObject resp = new JSONObject(raw);
                    int code = resp.optInt("code", -1);
                    if (code == 401) {
                        flrdToken = null;
                        jsCallback(cbId, "{ok:false,needLogin:true,msg:'登录已过期，请重新登录'}");
                        return;
                    }
                    if (code != 200) {
                        jsCallback(cbId, "{ok:false,msg:'平台属性查询失败: " + escapeJs(resp.optString("msg")) + "'}");
                        return;
                    }
                    JSONObject data = resp.optJSONObject("data");
                    JSONObject attrs = data != null ? data.optJSONObject("attributes") : null;
                    // Fails only when none of the four keys is present; if at least one exists the
                    // rest become null.
                    boolean hasAny = attrs != null && (attrs.has("ZJCK_GATE_VLUA1") || attrs.has("ZJCK_GATE_VLUA2")
                            || attrs.has("ZJCK_GATE_VLUA3") || attrs.has("ZJCK_GATE_VLUA4"));
                    if (!hasAny) {
                        jsCallback(cbId, "{ok:false,msg:'平台暂未推送闸门开度字段（ZJCK_GATE_VLUA1~4 缺失）'}");
                        return;
                    }
                    StringBuilder vals = new StringBuilder("{ok:true,values:[");
                    // Always yields exactly four slots in key order. Example: VLUA1 = 0.5, VLUA3 =
                    // 1.2, the others absent gives values:[0.5,null,1.2,null]; a present but
                    // non-numeric value reads as NaN and also becomes null.
                    for (int i = 1; i <= 4; i++) {
                        String key = "ZJCK_GATE_VLUA" + i;
                        if (attrs.has(key)) {
                            double v = attrs.optDouble(key);
                            vals.append(Double.isNaN(v) ? "null" : String.valueOf(v));
                        } else {
                            vals.append("null");
                        }
                        if (i < 4) vals.append(",");
                    }
                    vals.append("]}");
                    jsCallback(cbId, vals.toString());
                } catch (Exception e) {
                    jsCallback(cbId, "{ok:false,msg:'" + escapeJs("读取闸门开度失败：" + e.getMessage()) + "'}");
                }
            }}).start();
        }

        /**
         * Fetches current conditions and a two-day daily forecast for fixed coordinates in the
         * Asia/Shanghai time zone from the public Open-Meteo forecast API.
         */
        @JavascriptInterface
        public void getWeather(final String cbId) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        String url = "https://api.open-meteo.com/v1/forecast?latitude=21.2698&longitude=110.3649"
                                + "&current=temperature_2m,relative_humidity_2m,apparent_temperature,precipitation,weather_code,wind_speed_10m,wind_direction_10m"
                                + "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max,precipitation_sum"
                                + "&timezone=Asia%2FShanghai&forecast_days=2";
                        HttpURLConnection c = open(url, "GET");
                        c.setConnectTimeout(15000);
                        c.setReadTimeout(20000);
                        String raw = readAll(c);
                        // The raw JSON is escaped and sent as a double-quoted string under data,
                        // so the page has to parse it a second time.
                        jsCallback(cbId, "{ok:true,data:\"" + escapeJs(raw) + "\"}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("天气获取失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Overwrites planned_sec of one flood event; rows is 0 when no event has that id.
         */
        @JavascriptInterface
        public void dbUpdateFloodPlan(final String cbId, final String eventId, final long plannedSec) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        SQLiteDatabase db = getDb();
                        ContentValues cv = new ContentValues();
                        cv.put("planned_sec", plannedSec);
                        int updated = db.update("flood_events", cv, "id=?", new String[]{String.valueOf(eventId)});
                        jsCallback(cbId, "{ok:true,rows:" + updated + "}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("更新时长失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Inserts one reading; ts defaults to now, event to "reading", gate to 0 and note to "".
         * Each numeric column goes through putDouble, so a missing key, a JSON null or a number
         * sent as a string all store NULL.
         */
        @JavascriptInterface
        public void dbAddRecord(final String cbId, final String jsonRecord) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        JSONObject r = new JSONObject(jsonRecord);
                        SQLiteDatabase db = getDb();
                        ContentValues cv = new ContentValues();
                        cv.put("ts", r.optLong("ts", System.currentTimeMillis()));
                        cv.put("event", r.optString("event", "reading"));
                        cv.put("gate", r.optInt("gate", 0));
                        putDouble(cv, "e1", r, "e1");
                        putDouble(cv, "e2", r, "e2");
                        putDouble(cv, "e3", r, "e3");
                        putDouble(cv, "e4", r, "e4");
                        putDouble(cv, "water_level", r, "water_level");
                        putDouble(cv, "flow_inst", r, "flow_inst");
                        putDouble(cv, "flow_acc", r, "flow_acc");
                        putDouble(cv, "calc_q", r, "calc_q");
                        putDouble(cv, "calc_v", r, "calc_v");
                        cv.put("note", r.optString("note", ""));
                        // insert returns the new row id, or -1 on a constraint failure, which
                        // still reaches the page as ok:true with id:-1.
                        long id = db.insert("gate_records", null, cv);
                        jsCallback(cbId, "{ok:true,id:" + id + "}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("记录失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Returns the newest readings first; a limit of 0 or below means at most 1000 rows.
         */
        @JavascriptInterface
        public void dbGetRecords(final String cbId, final int limit) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        SQLiteDatabase db = getDb();
                        Cursor cur = db.query("gate_records", null, null, null, null, null,
                                "ts DESC", String.valueOf(limit > 0 ? limit : 1000));
                        JSONArray arr = new JSONArray();
                        // Each row becomes an object with the table's column names; NULL numeric
                        // columns become JSON null through putJsonDouble rather than 0.
                        while (cur.moveToNext()) {
                            JSONObject o = new JSONObject();
                            o.put("id", cur.getLong(cur.getColumnIndexOrThrow("id")));
                            o.put("ts", cur.getLong(cur.getColumnIndexOrThrow("ts")));
                            o.put("event", cur.getString(cur.getColumnIndexOrThrow("event")));
                            o.put("gate", cur.getInt(cur.getColumnIndexOrThrow("gate")));
                            putJsonDouble(o, "e1", cur, cur.getColumnIndexOrThrow("e1"));
                            putJsonDouble(o, "e2", cur, cur.getColumnIndexOrThrow("e2"));
                            putJsonDouble(o, "e3", cur, cur.getColumnIndexOrThrow("e3"));
                            putJsonDouble(o, "e4", cur, cur.getColumnIndexOrThrow("e4"));
                            putJsonDouble(o, "water_level", cur, cur.getColumnIndexOrThrow("water_level"));
                            putJsonDouble(o, "flow_inst", cur, cur.getColumnIndexOrThrow("flow_inst"));
                            putJsonDouble(o, "flow_acc", cur, cur.getColumnIndexOrThrow("flow_acc"));
                            putJsonDouble(o, "calc_q", cur, cur.getColumnIndexOrThrow("calc_q"));
                            putJsonDouble(o, "calc_v", cur, cur.getColumnIndexOrThrow("calc_v"));
                            o.put("note", cur.getString(cur.getColumnIndexOrThrow("note")));
                            arr.put(o);
                        }
                        cur.close();
                        jsCallback(cbId, "{ok:true,records:" + arr.toString() + "}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("查询失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Builds a WHERE clause only from the filters that are set, using bound arguments, and
         * returns matches oldest first. Example: {"startTs":100,"gate":2} gives "ts>=? AND gate=?"
         * with ["100","2"]; {} gives no WHERE clause and up to 1000 rows.
         */
        @JavascriptInterface
        public void dbQueryRecords(final String cbId, final String filterJson) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        JSONObject f = new JSONObject(filterJson);
                        StringBuilder where = new StringBuilder();
                        ArrayList<String> args = new ArrayList<String>();
                        long startTs = f.optLong("startTs", 0L);
                        long endTs = f.optLong("endTs", 0L);
                        // Zero or a negative time means "no bound", so each end of the range is
                        // optional.
                        if (startTs > 0) { where.append("ts>=?"); args.add(String.valueOf(startTs)); }
                        if (endTs > 0) { if (where.length()>0) where.append(" AND "); where.append("ts<=?"); args.add(String.valueOf(endTs)); }
                        String ev = f.optString("event", "");
                        if (!ev.isEmpty()) { if (where.length()>0) where.append(" AND "); where.append("event=?"); args.add(ev); }
                        int g = f.optInt("gate", 0);
                        // Gate 0 or below means any gate, matching the default 0 that dbAddRecord
                        // stores.
                        if (g > 0) { if (where.length()>0) where.append(" AND "); where.append("gate=?"); args.add(String.valueOf(g)); }
                        int lim = f.optInt("limit", 1000);
                        SQLiteDatabase db = getDb();
                        Cursor cur = db.query("gate_records", null, where.length()>0?where.toString():null,
                                args.isEmpty()?null:args.toArray(new String[0]), null, null, "ts ASC", String.valueOf(lim));
                        JSONArray arr = new JSONArray();
                        while (cur.moveToNext()) {
                            JSONObject o = new JSONObject();
                            o.put("id", cur.getLong(cur.getColumnIndexOrThrow("id")));
                            o.put("ts", cur.getLong(cur.getColumnIndexOrThrow("ts")));
                            o.put("event", cur.getString(cur.getColumnIndexOrThrow("event")));
                            o.put("gate", cur.getInt(cur.getColumnIndexOrThrow("gate")));
                            putJsonDouble(o, "e1", cur, cur.getColumnIndexOrThrow("e1"));
                            putJsonDouble(o, "e2", cur, cur.getColumnIndexOrThrow("e2"));
                            putJsonDouble(o, "e3", cur, cur.getColumnIndexOrThrow("e3"));
                            putJsonDouble(o, "e4", cur, cur.getColumnIndexOrThrow("e4"));
                            putJsonDouble(o, "water_level", cur, cur.getColumnIndexOrThrow("water_level"));
                            putJsonDouble(o, "flow_inst", cur, cur.getColumnIndexOrThrow("flow_inst"));
                            putJsonDouble(o, "flow_acc", cur, cur.getColumnIndexOrThrow("flow_acc"));
                            putJsonDouble(o, "calc_q", cur, cur.getColumnIndexOrThrow("calc_q"));
                            putJsonDouble(o, "calc_v", cur, cur.getColumnIndexOrThrow("calc_v"));
                            o.put("note", cur.getString(cur.getColumnIndexOrThrow("note")));
                            arr.put(o);
                        }
                        cur.close();
                        jsCallback(cbId, "{ok:true,records:" + arr.toString() + "}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("查询失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Empties gate_records only; flood events and samples stay. deleted is the number of rows
         * removed.
         */
        @JavascriptInterface
        public void dbDeleteAll(final String cbId) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        SQLiteDatabase db = getDb();
                        int del = db.delete("gate_records", null, null);
                        jsCallback(cbId, "{ok:true,deleted:" + del + "}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("清空失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Sets flow_inst and flow_acc to NULL on every reading while keeping all other columns.
         */
        @JavascriptInterface
        public void dbClearFlowValues(final String cbId) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        SQLiteDatabase db = getDb();
                        db.execSQL("UPDATE gate_records SET flow_inst=NULL, flow_acc=NULL");
                        jsCallback(cbId, "{ok:true}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("迁移失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Decodes base64 content and writes it as a new entry under Download/赤坎水库闸门/ through
         * MediaStore; needs Android 10 (API 29) or later because RELATIVE_PATH and the Downloads
         * collection start there.
         */
        @JavascriptInterface
        public void saveFile(final String cbId, final String base64, final String fileName, final String mimeType) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        byte[] data = Base64.decode(base64, Base64.DEFAULT);
                        // Fewer than 10 decoded bytes is treated as empty input.
                        if (data == null || data.length < 10) { throw new Exception("文件数据为空"); }
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { throw new Exception("需要 Android 10 及以上系统"); }
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                        cv.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/赤坎水库闸门/");
                        Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                        // insert returns null when the provider refuses the entry, reported as a
                        // storage permission problem.
                        if (uri == null) { throw new Exception("无法创建文件（存储权限不足）"); }
                        try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                            os.write(data);
                            os.flush();
                        } catch (Exception e) { getContentResolver().delete(uri, null, null); throw e; }
                        jsCallback(cbId, "{ok:true,file:'Download/赤坎水库闸门/" + escapeJs(fileName) + "'}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("保存失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Lists entries in the exact relative path that saveFile writes, trailing slash included,
         * newest first.
         */
        @JavascriptInterface
        public void listExportedFiles(final String cbId) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { throw new Exception("需要 Android 10 及以上系统"); }
                        String relPath = Environment.DIRECTORY_DOWNLOADS + "/赤坎水库闸门/";
                        Cursor cur = getContentResolver().query(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                                        MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_MODIFIED},
                                "relative_path=?", new String[]{relPath},
                                MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
                        JSONArray arr = new JSONArray();
                        if (cur != null) {
                            while (cur.moveToNext()) {
                                JSONObject f = new JSONObject();
                                // Columns are read by position, matching the order of the
                                // projection array above.
                                f.put("id", cur.getLong(0));
                                f.put("name", cur.getString(1));
                                f.put("size", cur.getLong(2));
                                f.put("mime", cur.getString(3));
                                // DATE_MODIFIED is in seconds; multiplying by 1000 gives the
                                // milliseconds the page uses elsewhere, e.g. 1700000000 becomes
                                // 1700000000000.
                                f.put("date", cur.getLong(4) * 1000L);
                                arr.put(f);
                            }
                            cur.close();
                        }
                        jsCallback(cbId, "{ok:true,files:" + arr.toString() + "}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("读取文件列表失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Opens an exported entry by its MediaStore id in whatever app handles its type.
         */
        @JavascriptInterface
        public void openExportedFile(final String cbId, final long id) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        final Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                        String storedMime = null, storedName = null;
                        // Lookup failures are ignored; mime then falls back to guessMime on a null
                        // name, i.e. "application/octet-stream".
                        try {
                            Cursor c = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
                            if (c != null) { if (c.moveToFirst()) { storedMime = c.getString(0); storedName = c.getString(1); } c.close(); }
                        } catch (Exception ignored) {}
                        // A stored type that is missing, empty or the generic octet-stream is
                        // replaced by a guess from the file extension, e.g. "report.xlsx" gives
                        // the spreadsheet type.
                        final String mime = (storedMime == null || storedMime.isEmpty() || "application/octet-stream".equals(storedMime))
                                ? guessMime(storedName) : storedMime;
                        mainHandler.post(new Runnable() { @Override public void run() {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setDataAndType(uri, mime);
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(i);
                            } catch (Exception e) {
                                Toast.makeText(MainActivity.this, "没有应用能打开该文件（" + mime + "）", Toast.LENGTH_SHORT).show();
                            }
                        }});
                        // Sent as soon as the launch is queued; if no app can open the file the
                        // user sees only a toast, and the page still got ok:true.
                        jsCallback(cbId, "{ok:true}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("打开失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Opens a flood event, or returns the already open one with already:true, so at most one
         * event has end_ts NULL when only this method inserts. plannedSec defaults to 0; startWl
         * and startAcc are stored as NULL when missing or non-numeric.
         */
        @JavascriptInterface
        public void dbStartFlood(final String cbId, final String jsonStr) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        JSONObject j = jsonStr == null ? new JSONObject() : new JSONObject(jsonStr);
                        int plannedSec = j.optInt("plannedSec", 0);
                        double startWl = j.optDouble("startWl", Double.NaN);
                        double startAcc = j.optDouble("startAcc", Double.NaN);
                        SQLiteDatabase db = getDb();
                        // An open event is one with no end_ts; the newest by id is taken if
                        // several exist.
                        Cursor cur = db.query("flood_events", new String[]{"id"}, "end_ts IS NULL", null, null, null, "id DESC", "1");
                        if (cur.moveToFirst()) {
                            int existing = cur.getInt(0);
                            cur.close();
                            jsCallback(cbId, "{ok:true,eventId:" + existing + ",already:true}");
                            return;
                        }
                        cur.close();
                        ContentValues cv = new ContentValues();
                        cv.put("start_ts", System.currentTimeMillis());
                        cv.put("planned_sec", plannedSec);
                        if (!Double.isNaN(startWl)) cv.put("start_wl", startWl); else cv.putNull("start_wl");
                        if (!Double.isNaN(startAcc)) cv.put("start_acc", startAcc); else cv.putNull("start_acc");
                        long id = db.insert("flood_events", null, cv);
                        jsCallback(cbId, "{ok:true,eventId:" + id + "}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("开闸失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Closes an event by id: sets end_ts to now, copies the closing figures through putDouble
         * (missing means NULL) and stores actualSec, defaulting to 0. An eventId of 0 or below is
         * rejected before the database is touched.
         */
        @JavascriptInterface
        public void dbStopFlood(final String cbId, final String jsonStr) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        JSONObject j = new JSONObject(jsonStr);
                        long eventId = j.optLong("eventId", 0L);
                        if (eventId <= 0) { jsCallback(cbId, "{ok:false,msg:'缺少 eventId'}"); return; }
                        ContentValues cv = new ContentValues();
                        cv.put("end_ts", System.currentTimeMillis());
                        putDouble(cv, "end_wl", j, "endWl");
                        putDouble(cv, "end_acc", j, "endAcc");
                        putDouble(cv, "total_volume", j, "totalVolume");
                        putDouble(cv, "avg_flow", j, "avgFlow");
                        putDouble(cv, "peak_flow", j, "peakFlow");
                        putDouble(cv, "water_drop", j, "waterDrop");
                        cv.put("actual_sec", j.optInt("actualSec", 0));
                        SQLiteDatabase db = getDb();
                        // updated is 0 when no event has that id; the call does not check whether
                        // the event was already closed.
                        int updated = db.update("flood_events", cv, "id=?", new String[]{String.valueOf(eventId)});
                        jsCallback(cbId, "{ok:true,updated:" + updated + "}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("关闸失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Adds one sample to an event with ts set to now; wl, flowInst and flowAcc map to the
         * columns wl, flow_inst and flow_acc, and elapsed defaults to 0.
         */
        @JavascriptInterface
        public void dbAddFloodSample(final String cbId, final String jsonStr) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        JSONObject j = new JSONObject(jsonStr);
                        long eventId = j.optLong("eventId", 0L);
                        if (eventId <= 0) { jsCallback(cbId, "{ok:false,msg:'缺少 eventId'}"); return; }
                        ContentValues cv = new ContentValues();
                        cv.put("event_id", eventId);
                        cv.put("ts", System.currentTimeMillis());
                        putDouble(cv, "wl", j, "wl");
                        putDouble(cv, "flow_inst", j, "flowInst");
                        putDouble(cv, "flow_acc", j, "flowAcc");
                        cv.put("elapsed", j.optInt("elapsed", 0));
                        SQLiteDatabase db = getDb();
                        long id = db.insert("flood_samples", null, cv);
                        jsCallback(cbId, "{ok:true,id:" + id + "}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("采样失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Reports the newest open event in full, or active:false when every event has an end_ts.
         */
        @JavascriptInterface
        public void dbGetActiveFlood(final String cbId) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        SQLiteDatabase db = getDb();
                        Cursor cur = db.query("flood_events", null, "end_ts IS NULL", null, null, null, "id DESC", "1");
                        if (cur.moveToFirst()) {
                            JSONObject o = floodEventToJson(cur);
                            cur.close();
                            jsCallback(cbId, "{ok:true,active:true,event:" + o.toString() + "}");
                        } else { cur.close(); jsCallback(cbId, "{ok:true,active:false}"); }
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("查询进行中泄洪失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Lists events newest first by start_ts; a limit of 0 or below means at most 50.
         */
        @JavascriptInterface
        public void dbGetFloodEvents(final String cbId, final int limit) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        SQLiteDatabase db = getDb();
                        Cursor cur = db.query("flood_events", null, null, null, null, null,
                                "start_ts DESC", String.valueOf(limit > 0 ? limit : 50));
                        JSONArray arr = new JSONArray();
                        while (cur.moveToNext()) arr.put(floodEventToJson(cur));
                        cur.close();
                        jsCallback(cbId, "{ok:true,events:" + arr.toString() + "}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("查询历史泄洪失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Returns every sample of one event in time order; this query is served by the (event_id,
         * ts) index built in onUpgrade.
         */
        @JavascriptInterface
        public void dbGetFloodSamples(final String cbId, final long eventId) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        SQLiteDatabase db = getDb();
                        Cursor cur = db.query("flood_samples", null, "event_id=?",
                                new String[]{String.valueOf(eventId)}, null, null, "ts ASC");
                        JSONArray arr = new JSONArray();
                        while (cur.moveToNext()) {
                            JSONObject o = new JSONObject();
                            o.put("id", cur.getLong(cur.getColumnIndexOrThrow("id")));
                            o.put("ts", cur.getLong(cur.getColumnIndexOrThrow("ts")));
                            o.put("elapsed", cur.getInt(cur.getColumnIndexOrThrow("elapsed")));
                            putJsonDouble(o, "wl", cur, cur.getColumnIndexOrThrow("wl"));
                            putJsonDouble(o, "flow_inst", cur, cur.getColumnIndexOrThrow("flow_inst"));
                            putJsonDouble(o, "flow_acc", cur, cur.getColumnIndexOrThrow("flow_acc"));
                            arr.put(o);
                        }
                        cur.close();
                        jsCallback(cbId, "{ok:true,samples:" + arr.toString() + "}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("查询采样失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Deletes the samples first, then the event row itself, and reports both counts; an
         * unknown id gives 0 and 0.
         */
        @JavascriptInterface
        public void dbDeleteFlood(final String cbId, final long eventId) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        SQLiteDatabase db = getDb();
                        int samplesDeleted = db.delete("flood_samples", "event_id=?", new String[]{String.valueOf(eventId)});
                        int eventsDeleted = db.delete("flood_events", "id=?", new String[]{String.valueOf(eventId)});
                        jsCallback(cbId, "{ok:true,deleted:" + eventsDeleted + ",samplesDeleted:" + samplesDeleted + "}");
                    } catch (Exception e) {
                        jsCallback(cbId, "{ok:false,msg:'" + escapeJs("删除泄洪记录失败：" + e.getMessage()) + "'}");
                    }
                }
            }).start();
        }

        /**
         * Converts the current row of a flood_events cursor into JSON, mapping NULL columns to
         * JSON null; end_ts and actual_sec stay null while an event is open. The cursor must
         * already be positioned on a row.
         */
        private JSONObject floodEventToJson(Cursor cur) throws Exception {
            JSONObject o = new JSONObject();
            o.put("id", cur.getLong(cur.getColumnIndexOrThrow("id")));
            o.put("start_ts", cur.getLong(cur.getColumnIndexOrThrow("start_ts")));
            if (cur.isNull(cur.getColumnIndexOrThrow("end_ts"))) o.put("end_ts", JSONObject.NULL);
            else o.put("end_ts", cur.getLong(cur.getColumnIndexOrThrow("end_ts")));
            o.put("planned_sec", cur.getInt(cur.getColumnIndexOrThrow("planned_sec")));
            if (cur.isNull(cur.getColumnIndexOrThrow("actual_sec"))) o.put("actual_sec", JSONObject.NULL);
            else o.put("actual_sec", cur.getInt(cur.getColumnIndexOrThrow("actual_sec")));
            putJsonDouble(o, "start_wl", cur, cur.getColumnIndexOrThrow("start_wl"));
            putJsonDouble(o, "end_wl", cur, cur.getColumnIndexOrThrow("end_wl"));
            putJsonDouble(o, "water_drop", cur, cur.getColumnIndexOrThrow("water_drop"));
            putJsonDouble(o, "start_acc", cur, cur.getColumnIndexOrThrow("start_acc"));
            putJsonDouble(o, "end_acc", cur, cur.getColumnIndexOrThrow("end_acc"));
            putJsonDouble(o, "total_volume", cur, cur.getColumnIndexOrThrow("total_volume"));
            putJsonDouble(o, "avg_flow", cur, cur.getColumnIndexOrThrow("avg_flow"));
            putJsonDouble(o, "peak_flow", cur, cur.getColumnIndexOrThrow("peak_flow"));
            o.put("note", cur.getString(cur.getColumnIndexOrThrow("note")));
            return o;
        }

        /**
         * Tries each update source in updateBases order and answers with the first one whose page
         * yields a version code above 0. The page's version code is compared with this app's
         * installed versionCode; if every source fails, the last error seen is reported.
         */
        @JavascriptInterface
        public void checkUpdate(final String cbId) {
            new Thread(new Runnable() { @Override public void run() {
                String lastErr = "无可用更新源";
                for (String base : updateBases()) {
                    HttpURLConnection c = null;
                    BufferedReader r = null;
                    try {
                        // The timestamp query parameter makes each request URL unique, so a cached
                        // copy of the page is not served.
                        String urlStr = base + "?t=" + System.currentTimeMillis();
                        c = open(urlStr, "GET");
                        int code = c.getResponseCode();
                        if (code < 200 || code >= 300) {
                            lastErr = "HTTP " + code;
                            c.disconnect();
                            continue;
                        }
                        String contentType = c.getContentType();
                        // A text/plain answer is treated as a wrong page and the next source is
                        // tried.
                        if (contentType != null && contentType.toLowerCase().contains("text/plain")) {
                            lastErr = "响应类型异常";
                            c.disconnect();
                            continue;
                        }
                        r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                        String line; int remoteVer = -1; String versionName = "", notes = "";
                        boolean hasCode = false, hasName = false, hasNotes = false, blocked = false;
                        while ((line = r.readLine()) != null) {
                            // 遇到备案拦截页特征行，放弃该更新源
                            if (isWebBlockLine(line)) { blocked = true; break; }
                            // Each of the three values is taken only from its first matching line.
                            // Example: "var APP_VERSION_CODE = 413;" leaves "413;", cut at the
                            // semicolon to "413"; a number that will not parse leaves hasCode
                            // false, so later lines are still searched.
                            if (!hasCode) {
                                String marker = "var APP_VERSION_CODE = ";
                                int i = line.indexOf(marker);
                                if (i >= 0) {
                                    String rest = line.substring(i + marker.length()).trim();
                                    int semi = rest.indexOf(';');
                                    String num = semi >= 0 ? rest.substring(0, semi).trim() : rest.trim();
                                    try { remoteVer = Integer.parseInt(num); hasCode = true; } catch (Exception ignored) {}
                                }
                            }
                            if (!hasName) {
                                String marker = "var APP_VERSION_NAME = ";
                                int i = line.indexOf(marker);
                                if (i >= 0) {
                                    String rest = line.substring(i + marker.length()).trim();
                                    // Takes the text between the first and last double quote after
                                    // the marker, e.g. "var APP_VERSION_NAME = \"4.13\";" gives
                                    // 4.13; with no quoted text the value stays "" but the marker
                                    // still counts as found.
                                    int q1 = rest.indexOf('"'), q2 = rest.lastIndexOf('"');
                                    if (q1 >= 0 && q2 > q1) versionName = rest.substring(q1+1, q2);
                                    hasName = true;
                                }
                            }
                            if (!hasNotes) {
                                String marker = "var UPDATE_NOTES = ";
                                int i = line.indexOf(marker);
                                if (i >= 0) {
                                    String rest = line.substring(i + marker.length()).trim();
                                    int q1 = rest.indexOf('"'), q2 = rest.lastIndexOf('"');
                                    if (q1 >= 0 && q2 > q1) notes = rest.substring(q1+1, q2);
                                    hasNotes = true;
                                }
                            }
                            // Reading stops once all three values are found, so the rest of the
                            // page is not downloaded.
                            if (hasCode && hasName && hasNotes) break;
                        }
                        // Success needs a positive version code and no blocking line; only then is
                        // this base remembered as lastOkBase. Example: remote 413 against
                        // installed 412 gives update:true, and 412 against 412 gives false.
                        if (!blocked && remoteVer > 0) {
                            lastOkBase = base;
                            int localVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                            boolean hasUpdate = remoteVer > localVer;
                            jsCallback(cbId, "{ok:true,update:" + hasUpdate + ",version:'" + escapeJs(versionName) + "',notes:'" + escapeJs(notes) + "'}");
                            return;
                        }
                        lastErr = "页面缺少版本信息（疑似备案拦截页）";
                    } catch (Exception e) {
                        lastErr = String.valueOf(e.getMessage());
                    } finally {
                        try { if (r != null) r.close(); } catch (Exception ignored) {}
                        try { if (c != null) c.disconnect(); } catch (Exception ignored) {}
                    }
                }
                jsCallback(cbId, "{ok:false,msg:'" + escapeJs("检查更新失败：" + lastErr) + "'}");
            }}).start();
        }

        /**
         * Downloads the package from the first source that returns a real archive, then hands it
         * to the system installer on Android 10 and later, or opens the source page in a browser
         * on older versions.
         */
        @JavascriptInterface
        public void downloadUpdate(final String cbId) {
            new Thread(new Runnable() { @Override public void run() {
                try {
                    // Sent before any network work, so the page gets two callbacks under the same
                    // cbId: this progress one, then the final result.
                    jsCallback(cbId, "{ok:true,downloading:true,msg:'正在下载新版本…'}");
                    byte[] data = null;
                    String lastErr = "下载的安装包数据不完整";
                    for (String base : updateBases()) {
                        HttpURLConnection c = null;
                        try {
                            String apkUrl = base.replaceAll("/+$", "") + "/" + APK_FILE;
                            c = open(apkUrl + "?t=" + System.currentTimeMillis(), "GET");
                            int code = c.getResponseCode();
                            String ct = c.getContentType();
                            // A non-2xx status or an HTML answer means a page came back instead of
                            // a package; continue still passes through finally, so the connection
                            // is closed.
                            if (code < 200 || code >= 300 || (ct != null && ct.toLowerCase().contains("text/html"))) {
                                lastErr = "HTTP " + code + " / " + ct;
                                continue;
                            }
                            byte[] tmp = readAllBytes(c);
                            // Bodies under 10,000 bytes are treated as incomplete.
                            if (tmp == null || tmp.length < 10000) { lastErr = "下载的安装包数据不完整"; continue; }
                            // A package is a ZIP archive, so its first two bytes must be 'P' and
                            // 'K'; anything else is rejected even if large enough.
                            if (!(tmp.length >= 2 && tmp[0]=='P' && tmp[1]=='K')) {
                                lastErr = "下载内容不是 APK（疑似 webblock 页面）";
                                continue;
                            }
                            data = tmp;
                            lastOkBase = base;
                            break;
                        } catch (Exception e) { lastErr = String.valueOf(e.getMessage()); }
                        finally { try { if (c != null) c.disconnect(); } catch (Exception ignored) {} }
                    }
                    if (data == null) throw new Exception(lastErr);
                    // On Android 10 and later the bytes are stored in Downloads through
                    // MediaStore, with a timestamped file name so repeated downloads do not share
                    // a name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "pelrolio_update_" + System.currentTimeMillis() + ".apk");
                        cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive");
                        Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                        if (uri == null) throw new Exception("无法创建下载文件");
                        try (OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(data); os.flush(); }
                        catch (Exception e) { getContentResolver().delete(uri, null, null); throw e; }
                        // Passes the content URI with a read grant so the installer can read a
                        // file the app owns.
                        mainHandler.post(new Runnable() { @Override public void run() {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setDataAndType(uri, "application/vnd.android.package-archive");
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(i);
                            } catch (Exception ignored) {}
                        }});
                        jsCallback(cbId, "{ok:true,msg:'下载完成，请在弹出的界面完成安装'}");
                    } else {
                        // Below Android 10 nothing is saved; the last working source is opened in
                        // a browser for the user to download by hand.
                        final String openBase = lastOkBase != null ? lastOkBase : UPDATE_URL;
                        mainHandler.post(new Runnable() { @Override public void run() {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(openBase));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            } catch (Exception ignored) {}
                        }});
                        jsCallback(cbId, "{ok:true,msg:'已打开下载页，请在浏览器中点击下载安装'}");
                    }
                } catch (Exception e) {
                    jsCallback(cbId, "{ok:false,msg:'" + escapeJs("下载失败：" + e.getMessage()) + "'}");
                }
            }}).start();
        }
    }

    /**
     * Common connection setup: a JSON Content-Type and a languageType header on every request, GET
     * included, with 20 s connect and read timeouts; callers replace the content type or timeouts
     * where they need others. Output is enabled only for POST, which writeBody needs before
     * getOutputStream.
     */
    private HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("languageType", "0");
        c.setConnectTimeout(20000);
        c.setReadTimeout(20000);
        c.setDoOutput("POST".equals(method));
        return c;
    }

    /**
     * Sends the body as UTF-8 and closes the stream, which completes the request body before the
     * response is read.
     */
    private void writeBody(HttpURLConnection c, String body) throws Exception {
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the whole response as UTF-8 text, using the error stream for non-2xx codes so error
     * bodies from the services can still be parsed as JSON. Every line gets a trailing '\n', so
     * "\r\n" endings come back as "\n".
     */
    private String readAll(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        InputStream is = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line; while ((line = br.readLine()) != null) sb.append(line).append('\n');
        br.close();
        return sb.toString();
    }

    /**
     * Byte-exact counterpart of readAll for binary downloads, copying in 8 KB chunks until read
     * reports end of stream; like readAll it reads the error stream for non-2xx codes.
     */
    private byte[] readAllBytes(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        InputStream is = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
        is.close();
        return baos.toByteArray();
    }

    /**
     * Returns the value of one query parameter from a URL string, or null if there is no '?' or no
     * such key. Example: for "/cb?a=1&token=ab%3D" and key "token" it returns "ab=". Only values
     * containing '%' are decoded, and a failed decode keeps the raw text.
     */
    private static String extractQueryValue(String location, String key) {
        int q = location.indexOf('?');
        if (q < 0) return null;
        for (String p : location.substring(q+1).split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0 && key.equals(p.substring(0, eq))) {
                String v = p.substring(eq+1);
                if (v.contains("%")) {
                    try { v = urlDecode(v); } catch (Exception ignored) {}
                }
                return v;
            }
        }
        return null;
    }

    /**
     * Android 13 (TIRAMISU) and later use the Charset overload of decode; earlier versions use the
     * charset-name overload, which declares a checked exception.
     */
    private static String urlDecode(String s) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
        return URLDecoder.decode(s, "UTF-8");
    }

    /**
     * Copies a JSON number into a REAL column; a missing key, JSON null or any non-number value,
     * including a numeric string such as "3.2", stores NULL instead of 0.
     */
    private static void putDouble(ContentValues cv, String col, JSONObject j, String key) {
        if (!j.has(key)) { cv.putNull(col); return; }
        Object v = j.opt(key);
        if (v instanceof Number) cv.put(col, ((Number) v).doubleValue());
        else cv.putNull(col);
    }

    /**
     * Reads a REAL column back into JSON, writing JSON null for SQL NULL so missing values stay
     * distinct from 0.0.
     */
    private static void putJsonDouble(JSONObject o, String key, Cursor cur, int idx) throws Exception {
        if (cur.isNull(idx)) { o.put(key, JSONObject.NULL); return; }
        o.put(key, cur.getDouble(idx));
    }

    /**
     * Returns the text between "var <name> = " and the next semicolon, trimmed, e.g. "var X =
     * \"a\";" gives "\"a\""; it throws when the marker or the semicolon is missing.
     */
    private static String extractJsVar(String html, String name) throws Exception {
        String needle = "var " + name + " = ";
        int i = html.indexOf(needle);
        if (i < 0) throw new Exception("页面缺少 " + name);
        int semi = html.indexOf(';', i + needle.length());
        if (semi < 0) throw new Exception("解析 " + name + " 失败");
        return html.substring(i + needle.length(), semi).trim();
    }

    /**
     * Removes one pair of surrounding double quotes when both are present; anything else,
     * including a lone quote, is returned as it is.
     */
    private static String unquote(String v) {
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) return v.substring(1, v.length()-1);
        return v;
    }

    /**
     * Logs in to the account service with the configured username, the MD5 hex of the password and
     * the platform id; status 0 in the reply means success and data.token is returned, otherwise
     * the reply's info text is thrown.
     */
    private String loginByPassword() throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", USR_USERNAME);
        body.put("password", md5(USR_PASSWORD));
        body.put("platformId", USR_PLATFORM_ID);
        HttpURLConnection c = open(USR_ACCOUNT_API + "/Login/loginByPassword", "POST");
        c.setRequestProperty("AppId", USR_APPID);
        c.setRequestProperty("u-source", "in-account");
        writeBody(c, body.toString());
        String raw = readAll(c);
        JSONObject r = new JSONObject(raw);
        if (r.optInt("status") != 0) throw new Exception("登录失败：" + r.optString("info", "未知错误"));
        return r.getJSONObject("data").getString("token");
    }

    /**
     * Trades the account token for a second token in two steps: the POST returns a jump URL, and
     * that URL is requested with redirects off so the 301 or 302 Location header can be read. The
     * token query parameter of that Location is returned only if it starts with "eyJ"; any other
     * outcome throws.
     */
    private String exchangeJwt(String accessToken) throws Exception {
        JSONObject body = new JSONObject();
        body.put("platformId", USR_PLATFORM_ID);
        body.put("languageType", 0);
        body.put("token", accessToken);
        HttpURLConnection c = open(USR_ACCOUNT_API + "/Token/jump", "POST");
        c.setRequestProperty("AppId", USR_APPID);
        c.setRequestProperty("u-source", "in-account");
        writeBody(c, body.toString());
        String raw = readAll(c);
        JSONObject r = new JSONObject(raw);
        if (r.optInt("status") != 0) throw new Exception("换取访问凭证失败：" + r.optString("info", "未知错误"));
        String jumpUrl = r.getJSONObject("data").getString("url");
        HttpURLConnection c2 = open(jumpUrl, "GET");
        c2.setRequestProperty("AppId", USR_APPID);
        c2.setInstanceFollowRedirects(false);
        int code = c2.getResponseCode();
        if (code != 301 && code != 302) throw new Exception("跳转异常（HTTP " + code + "）");
        String location = c2.getHeaderField("Location");
        if (location == null) throw new Exception("跳转响应缺少地址");
        String token = extractQueryValue(location, "token");
        if (token == null || !token.startsWith("eyJ")) throw new Exception("未获取到有效凭证");
        return token;
    }

    /**
     * Synchronized, so concurrent callers share one login instead of each starting their own. The
     * cache time is taken before the login starts, so a token counts as 110 minutes old from the
     * request rather than from its arrival.
     */
    private synchronized String obtainJwt(boolean forceRefresh) throws Exception {
        long now = System.currentTimeMillis();
        if (!forceRefresh && cachedJwt != null && (now - cachedJwtAt) < JWT_VALID_MS) return cachedJwt;
        String access = loginByPassword();
        String jwt = exchangeJwt(access);
        cachedJwt = jwt; cachedJwtAt = now;
        return jwt;
    }

    /**
     * Asks for the latest value of one device data point and returns data.list[0].value, or "" if
     * that entry has no value. Every failure, non-zero status, missing data or empty list returns
     * null instead of throwing.
     */
    private String queryLastDataPoint(String jwt) {
        try {
            JSONObject dp = new JSONObject();
            dp.put("cusdeviceNo", DEVICE_NO);
            dp.put("dataPointId", DATAPOINT_ID);
            JSONArray arr = new JSONArray();
            arr.put(dp);
            JSONObject body = new JSONObject();
            body.put("dataPoints", arr);

            HttpURLConnection c = open(USR_HISTORY_API + "/cusdevice/lastDataPoint", "POST");
            c.setRequestProperty("token", jwt);
            c.setRequestProperty("u-source", "in-pc");
            writeBody(c, body.toString());
            String raw = readAll(c);
            JSONObject r = new JSONObject(raw);
            if (r.optInt("status", -1) != 0) return null;
            JSONObject data = r.optJSONObject("data");
            if (data == null) return null;
            JSONArray list = data.optJSONArray("list");
            if (list == null || list.length() == 0) return null;
            return list.getJSONObject(0).optString("value", "");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes; each byte is padded to two digits, e.g. 0x0A gives
     * "0a" instead of "a", so the result is always 32 characters.
     */
    private static String md5(String s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            String h = Integer.toHexString(b & 0xFF);
            if (h.length() == 1) sb.append('0');
            sb.append(h);
        }
        return sb.toString();
    }

    /**
     * Escapes text for use inside a quoted JavaScript string. Backslashes are doubled first, so
     * the backslashes added for quotes and newlines are not doubled again; e.g. it's becomes
     * it\'s, and null becomes "". Carriage returns and other control characters are left as they
     * are.
     */
    private String escapeJs(String s) {
        if (s == null) return "";
        return s.replace("\\","\\\\").replace("'","\\'").replace("\"","\\\"").replace("\n","\\n");
    }

    /**
     * Two decimals in the default locale, used only for the readable msg text of getWaterLevel.
     */
    private String fmt(double v) { return String.format("%.2f", v); }

    /**
     * Owns the schema of gate_records.db; version 2 adds the flood tables.
     */
    private static class GateDbHelper extends SQLiteOpenHelper {
        private static final String NAME = "gate_records.db";
        private static final int    VER  = 2;
        GateDbHelper(Context ctx) { super(ctx, NAME, null, VER); }

        /**
         * A new database gets gate_records here and then runs the upgrade steps from version 0, so
         * fresh installs and upgrades from version 1 build the flood tables through the same code.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS gate_records ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "ts INTEGER NOT NULL,"
                    + "event TEXT NOT NULL,"
                    + "gate INTEGER NOT NULL DEFAULT 0,"
                    + "e1 REAL, e2 REAL, e3 REAL, e4 REAL,"
                    + "water_level REAL, flow_inst REAL, flow_acc REAL,"
                    + "calc_q REAL, calc_v REAL, "
                    + "note TEXT)");
            onUpgrade(db, 0, VER);
        }

        /**
         * Steps are keyed on the old version; every statement uses IF NOT EXISTS, so running the
         * version-2 step again on a database that already has the tables changes nothing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            if (oldVer < 2) {
                db.execSQL("CREATE TABLE IF NOT EXISTS flood_events ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "start_ts INTEGER NOT NULL,"
                        + "end_ts INTEGER,"
                        + "planned_sec INTEGER NOT NULL,"
                        + "actual_sec INTEGER,"
                        + "start_wl REAL, end_wl REAL, water_drop REAL,"
                        + "start_acc REAL, end_acc REAL, total_volume REAL,"
                        + "avg_flow REAL, peak_flow REAL,"
                        + "note TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS flood_samples ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "event_id INTEGER NOT NULL,"
                        + "ts INTEGER NOT NULL,"
                        + "wl REAL, flow_inst REAL, flow_acc REAL,"
                        + "elapsed INTEGER)");
                // Covers the by-event, by-time reads of dbGetFloodSamples and the by-event delete
                // in dbDeleteFlood.
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_flood_samples_event ON flood_samples(event_id, ts)");
            }
        }
    }

    /**
     * Picks a type from the lower-cased file extension and falls back to octet-stream for null or
     * unknown names; ".xlsx" is tested before ".xls", though the two endings never match the same
     * name.
     */
    private static String guessMime(String p) {
        String s = p == null ? "" : p.toLowerCase();
        if (s.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (s.endsWith(".xls")) return "application/vnd.ms-excel";
        if (s.endsWith(".pdf")) return "application/pdf";
        if (s.endsWith(".csv")) return "text/csv";
        if (s.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }
}

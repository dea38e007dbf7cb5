"""Stand-in for the camera platform open.ys7.com: POST /api/lapp/token/get with appKey and appSecret
gives a new access token for a pair held in apps.json (appKey: appSecret)."""
import secrets
import time
from urllib.parse import parse_qs


def serve(h, path, query, body):
    if path != "/api/lapp/token/get":
        return h.reply(404, {"code": "404", "msg": "接口不存在"})
    form = {k: v[-1] for k, v in parse_qs(body.decode()).items()}
    key, secret = form.get("appKey"), form.get("appSecret")
    apps = h.data("apps.json")
    if not key or not secret:
        return h.reply(200, {"code": "10001", "msg": "参数错误"})
    if key not in apps:
        return h.reply(200, {"code": "10017", "msg": "appKey不存在"})
    if apps[key] != secret:
        return h.reply(200, {"code": "10030", "msg": "appKey和appSecret不匹配"})
    expire = int(time.time() * 1000) + 7 * 24 * 3600 * 1000
    h.reply(200, {"code": "200", "msg": "操作成功!",
                  "data": {"accessToken": "at." + secrets.token_hex(24), "expireTime": expire}})

"""Stand-in for the irrigation platform's API under /prod-api: a captcha image, login with captcha
and account, and the MQTT attributes of a device for a logged-in token. platform.json holds the
accounts, the captcha switch and how long a token lasts; devices/<deviceId>.json one device's online
flag and attributes. Captchas and tokens are kept in this process's memory; the code of the newest
captcha is also written to last-captcha.txt, for runs that have no screen to show the image."""
import base64
import json
import secrets
import struct
import time
import uuid
import zlib

CAPTCHAS = {}
TOKENS = {}
# seven segments of a digit, as rectangles (x, y, width, height) in a 24 x 40 cell
SEGMENTS = [(4, 0, 16, 4), (20, 4, 4, 14), (20, 22, 4, 14), (4, 36, 16, 4), (0, 22, 4, 14),
            (0, 4, 4, 14), (4, 18, 16, 4)]
DIGITS = ["abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"]


def serve(h, path, query, body):
    platform = h.data("platform.json")
    if path == "/prod-api/captchaImage":
        if not platform.get("captchaEnabled", True):
            return h.reply(200, {"code": 200, "msg": "操作成功", "captchaEnabled": False})
        key, code = uuid.uuid4().hex, "".join(secrets.choice("0123456789") for _ in range(4))
        CAPTCHAS[key] = code
        (h.folder / "last-captcha.txt").write_text(code + "\n")
        return h.reply(200, {"code": 200, "msg": "操作成功", "captchaEnabled": True, "uuid": key,
                             "img": base64.b64encode(png(code)).decode()})
    if path == "/prod-api/login" and h.command == "POST":
        req = json.loads(body or b"{}")
        if platform.get("captchaEnabled", True):
            code = CAPTCHAS.pop(req.get("uuid") or "", None)
            if code is None:
                return h.reply(200, {"code": 500, "msg": "验证码已失效"})
            if code != req.get("code"):
                return h.reply(200, {"code": 500, "msg": "验证码错误"})
        if platform.get("accounts", {}).get(req.get("username")) != req.get("password"):
            return h.reply(200, {"code": 500, "msg": "用户不存在/密码错误"})
        token = secrets.token_urlsafe(32)
        TOKENS[token] = time.time() + 60 * platform.get("tokenMinutes", 30)
        return h.reply(200, {"code": 200, "msg": "操作成功", "token": token})
    if path == "/prod-api/tool/mqtt/attributes":
        token = h.headers.get("Authorization", "").removeprefix("Bearer ")
        if TOKENS.get(token, 0) <= time.time():
            return h.reply(200, {"code": 401, "msg": "认证失败，无法访问系统资源"})
        device = "devices/" + query.get("deviceId", "") + ".json"
        if not (h.folder / device).is_file():
            return h.reply(200, {"code": 500, "msg": "设备不存在"})
        return h.reply(200, {"code": 200, "msg": "操作成功", "data": h.data(device)})
    h.reply(404, {"code": 404, "msg": "请求地址不存在"})


def png(code):
    """A PNG that shows the code as dark seven-segment digits on a light ground."""
    width, height = 8 + 32 * len(code), 56
    pixels = [bytearray(b"\xee" * width) for _ in range(height)]
    for i, digit in enumerate(code):
        for s in DIGITS[int(digit)]:
            x, y, w, hh = SEGMENTS["abcdefg".index(s)]
            for row in pixels[8 + y:8 + y + hh]:
                row[8 + 32 * i + x:8 + 32 * i + x + w] = b"\x20" * w

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    raw = b"".join(b"\0" + bytes(row) for row in pixels)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))

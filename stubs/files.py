"""Stand-in for the sites that only serve files: the typhoon data hosts (mp.wztf121.com,
typhoon.slt.zj.gov.cn) and the app's release sites (gate.example and its fallback address
203.0.113.10:18702). Each answers the file at the request's path in its own data folder, index.html
for /, and 404 where there is none."""

TYPES = {".html": "text/html", ".apk": "application/vnd.android.package-archive"}


def serve(h, path, query, body):
    f = h.folder / (path.strip("/") or "index.html")
    if not f.is_file():
        return h.reply(404, {"error": "not found: " + path})
    h.reply(200, f.read_bytes(), TYPES.get(f.suffix, "application/json"))

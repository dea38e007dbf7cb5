#!/usr/bin/env python3
"""Stand-in for the outside network: an HTTP proxy on 127.0.0.1 that the app's JVM reaches through its
proxy settings. CONNECT is answered 200 and TLS is ended with the self-signed certificate that stubs/run
makes; each request inside it, or a plain-HTTP request with an absolute URL, goes to the stand-in of its
host, which reads its files in DATA_DIR/<host> on each request.
Usage: proxy.py PORT DATA_DIR CERT KEY"""
import json
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

import files
import flrd
import ntfy
import openmeteo
import ys7

HOSTS = {"ntfy.sh": ntfy.serve, "flrd.example": flrd.serve, "open.ys7.com": ys7.serve,
         "api.open-meteo.com": openmeteo.serve, "mp.wztf121.com": files.serve,
         "typhoon.slt.zj.gov.cn": files.serve, "gate.example": files.serve,
         "203.0.113.10:18702": files.serve}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_CONNECT(self):
        self.send_response(200, "Connection established")
        self.end_headers()
        self.connection = TLS.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb", buffering=0)
        self.close_connection = False

    def dispatch(self):
        url = urlsplit(self.path)
        self.host = url.netloc or self.headers.get("Host", "")
        self.host = self.host.removesuffix(":443")
        self.folder = DATA / self.host.replace(":", "_")
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        serve = HOSTS.get(self.host)
        if serve is None:
            return self.reply(502, {"error": "no stand-in for " + self.host})
        serve(self, url.path, {k: v[-1] for k, v in parse_qs(url.query).items()}, body)

    do_GET = do_POST = dispatch

    def reply(self, code, body, ctype="application/json"):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype + ("; charset=utf-8" if ctype.startswith(("text", "application/j")) else ""))
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass

    def data(self, name):
        return json.loads((self.folder / name).read_text(encoding="utf-8"))


if __name__ == "__main__":
    port, DATA = int(sys.argv[1]), Path(sys.argv[2])
    TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    TLS.load_cert_chain(sys.argv[3], sys.argv[4])
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

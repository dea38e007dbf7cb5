"""Stand-in for the ntfy.sh topic service: POST /<topic> publishes a message, GET /<topic>/json?since=X
reads the messages after X as JSON lines: polled with poll=1, else as a stream that stays open and
writes new messages as they come. Messages are kept in this process's memory."""
import json
import re
import secrets
import threading
import time

MESSAGES = []
NEW = threading.Condition()
UNITS = {"s": 1, "m": 60, "h": 3600, "d": 86400}


def serve(h, path, query, body):
    parts = path.strip("/").split("/")
    topic = parts[0]
    if h.command == "POST" and len(parts) == 1 and topic:
        m = {"id": secrets.token_hex(6), "time": int(time.time()), "event": "message",
             "topic": topic, "message": body.decode("utf-8")}
        with NEW:
            MESSAGES.append(m)
            NEW.notify_all()
        return h.reply(200, m)
    if h.command != "GET" or parts[1:] != ["json"]:
        return h.reply(404, {"code": 40401, "http": 404, "error": "page not found"})
    with NEW:
        first = start(query.get("since", "all"))
        if first is None:
            return h.reply(400, {"code": 40008, "http": 400, "error": "invalid since parameter"})
        found = [m for m in MESSAGES[first:] if m["topic"] == topic]
        seen = len(MESSAGES)
    if query.get("poll") == "1":
        return h.reply(200, "".join(json.dumps(m, ensure_ascii=False, separators=(",", ":")) + "\n" for m in found), "application/x-ndjson")
    h.send_response(200)
    h.send_header("Content-Type", "application/x-ndjson; charset=utf-8")
    h.send_header("Connection", "close")
    h.end_headers()
    h.close_connection = True
    found.insert(0, {"id": secrets.token_hex(6), "time": int(time.time()), "event": "open", "topic": topic})
    try:
        while True:
            for m in found:
                h.wfile.write((json.dumps(m, ensure_ascii=False, separators=(",", ":")) + "\n").encode())
            with NEW:
                NEW.wait(30)
                found = [m for m in MESSAGES[seen:] if m["topic"] == topic]
                seen = len(MESSAGES)
            if not found:
                found = [{"id": secrets.token_hex(6), "time": int(time.time()), "event": "keepalive",
                          "topic": topic}]
    except OSError:
        pass


def start(since):
    """Index of the first stored message after since, or None when since means nothing."""
    if since == "all":
        return 0
    if since == "now":
        return len(MESSAGES)
    unit = re.fullmatch(r"(\d+)([smhd])", since)
    if unit or since.isdigit():
        after = time.time() - int(unit[1]) * UNITS[unit[2]] if unit else int(since)
        return next((i for i, m in enumerate(MESSAGES) if m["time"] >= after), len(MESSAGES))
    return next((i + 1 for i, m in enumerate(MESSAGES) if m["id"] == since), None)

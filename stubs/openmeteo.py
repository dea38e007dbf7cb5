"""Stand-in for the forecast API api.open-meteo.com: GET /v1/forecast answers the variables named in
current= and daily= from weather.json, for forecast_days days from today in the given timezone."""
import datetime
from zoneinfo import ZoneInfo


def serve(h, path, query, body):
    if path != "/v1/forecast":
        return h.reply(404, {"error": True, "reason": "Not Found"})
    weather = h.data("weather.json")
    try:
        tz = ZoneInfo(query.get("timezone", "GMT"))
        days = int(query.get("forecast_days", 7))
        out = {"latitude": float(query["latitude"]), "longitude": float(query["longitude"]),
               "timezone": tz.key}
    except (KeyError, ValueError) as e:
        return h.reply(400, {"error": True, "reason": "Invalid parameter: " + str(e)})
    now = datetime.datetime.now(tz)
    for part in ("current", "daily"):
        names = [n for n in query.get(part, "").split(",") if n]
        if not names:
            continue
        if part == "current":
            out[part] = {"time": now.strftime("%Y-%m-%dT%H:%M")}
        else:
            out[part] = {"time": [(now.date() + datetime.timedelta(d)).isoformat() for d in range(days)]}
        for n in names:
            if n not in weather[part]:
                return h.reply(400, {"error": True, "reason": "Cannot initialize variable from '" + n + "'"})
            out[part][n] = weather[part][n] if part == "current" else weather[part][n][:days]
    h.reply(200, out)

#!/usr/bin/env python3
"""Stand-in for the geo-location web service that util.IpLocate asks (cloud server DelayTask).

GET /ip?ip=A.B.C.D    the city an address lies in (first asked: picked from the address, then kept)
GET /gps?lon=X&lat=Y  the city nearest to that point
Answer: {"location":{"latitude":..,"longitude":..},
         "address":[{"country":..,"province":..,"city":..,"language":"en"|"zh-CN"}, ..]}
Listens on the host and port of geo.url in the cloud server's settings file (res/cloud.properties,
or the file given as the first argument); only 127.0.0.1.
"""
import json, math, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

# latitude, longitude, {language: (country, province, city)}
CITIES = [
    (31.2304, 121.4737, {"en": ("China", "Shanghai", "Shanghai"), "zh-CN": ("中国", "上海", "上海")}),
    (39.9042, 116.4074, {"en": ("China", "Beijing", "Beijing"), "zh-CN": ("中国", "北京", "北京")}),
    (52.5200, 13.4050, {"en": ("Germany", "Berlin", "Berlin"), "zh-CN": ("德国", "柏林", "柏林")}),
    (40.7128, -74.0060, {"en": ("USA", "New York", "New York"), "zh-CN": ("美国", "纽约州", "纽约")}),
]
ip_city = {}  # address -> index in CITIES, kept once given


def answer(i):
    lat, lon, names = CITIES[i]
    return {"location": {"latitude": lat, "longitude": lon},
            "address": [{"country": c, "province": p, "city": t, "language": lang}
                        for lang, (c, p, t) in names.items()]}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            if url.path.endswith("/ip"):
                i = ip_city.setdefault(q["ip"], sum(int(x) for x in q["ip"].split(".")) % len(CITIES))
            elif url.path.endswith("/gps"):
                lon, lat = float(q["lon"]), float(q["lat"])
                i = min(range(len(CITIES)), key=lambda n: math.hypot(CITIES[n][0] - lat, CITIES[n][1] - lon))
            else:
                return self.send_error(404)
        except (KeyError, ValueError):
            return self.send_error(400)
        body = json.dumps(answer(i), ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    prof = sys.argv[1] if len(sys.argv) > 1 else "res/cloud.properties"
    geo = next(l.split("=", 1)[1].strip() for l in open(prof, encoding="utf-8") if l.startswith("geo.url="))
    addr = urlparse(geo)
    if addr.hostname != "127.0.0.1":
        sys.exit("geo.url must point at 127.0.0.1")
    ThreadingHTTPServer((addr.hostname, addr.port), Handler).serve_forever()


if __name__ == "__main__":
    main()

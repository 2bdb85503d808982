#!/usr/bin/env python3
"""Stand-in for the ad server (not the real service): a plain local server that answers every path
the SDK calls, so the example app and manual tries run on this machine.

Each answer is built from the request: the ad text from the context's question/title/text (for a
static context, which has none, from the format and size asked for), a fresh query_external_id per
ad, the format from previewFormat or the first of supportedFormats, 422 slot_too_small under
240x72, 204 for an empty question, poll percentages from the votes counted here, expandable text
from the ad served under that id, and reports accepted for known reasons.

    python3 stubs/ad_server.py [port]      (default 8787, on 127.0.0.1)
"""
import json
import struct
import sys
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

REASONS = {"inappropriate", "misleading", "shown_alongside_sensitive", "repeated", "other"}
MIN_WIDTH, MIN_HEIGHT = 240, 72

ads = {}    # query_external_id -> the ad served under it
votes = {}  # query_external_id -> {option id: votes}


def solid_png(width, height, rgb):
    """A PNG of one colour: the ad image placeholder."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\x00" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


AD_IMAGE = solid_png(64, 32, (46, 125, 50))


def topic_of(context):
    """What the ad is about: the question, title or text of the request's context."""
    return (context.get("question") or context.get("title") or context.get("text") or "").strip()


def static_topic(body, fmt):
    """A static context carries no text: the ad is about the slot asked for, its size and format."""
    dims = body.get("dimensions") or {}
    slot = body.get("size") or "x".join(str(dims[k]) for k in ("maxWidth", "maxHeight") if k in dims) or "any"
    return f"Shopping for trail gear? ({slot} {fmt.replace('_', ' ')} ad)"


def make_ad(topic, fmt, base_url):
    query_id = str(uuid.uuid4())
    ad = {
        "ad_external_id": "ad-" + query_id[:8],
        "query_external_id": query_id,
        "ad_text": f"Questions like \"{topic}\"? Trailhead Pro compares the options for you.",
        "ad_link": "https://trailhead.example/compare",
        "ad_cta": "Compare now",
        "advertiser": {"name": "Trailhead", "root_domain": "trailhead.example"},
        "product": {"name": "Trailhead Pro"},
        "format": fmt,
    }
    if fmt == "card_image":
        url = base_url + "/static/ad.png"
        ad["ad_image"] = {"url": url, "width": 64, "height": 32, "content_type": "image/png",
                          "variants": [{"url": url, "width": 64, "height": 32}]}
    if fmt == "poll":
        ad["ad_text"] = topic
        ad["poll_options"] = [{"id": i + 1, "text": t, "position": i} for i, t in enumerate(["Yes", "No", "Not sure"])]
        votes[query_id] = {1: 0, 2: 0, 3: 0}
    ads[query_id] = ad
    return ad


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(code)
        if body is not None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        return code

    def do_GET(self):
        if self.path == "/static/ad.png":
            self.send_response(200)
            self.send_header("Content-Type", "image/png")
            self.send_header("Content-Length", str(len(AD_IMAGE)))
            self.end_headers()
            self.wfile.write(AD_IMAGE)
        else:
            self.answer(404, {"code": "not_found"})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            body = None
        code = self.answer(*self.route(body)) if isinstance(body, dict) else self.answer(400, {"code": "bad_json"})
        print(f"{self.command} {self.path} -> {code} {raw.decode(errors='replace')[:160]}", flush=True)

    def route(self, body):
        base_url = f"http://{self.headers.get('Host')}"
        path = self.path
        if path in ("/k/init", "/client/info", "/client/attributes", "/k/impression", "/k/event"):
            return 200, {"ok": True}
        if path == "/ad_requests":
            dims = body.get("dimensions") or {}
            if dims.get("maxWidth", MIN_WIDTH) < MIN_WIDTH or dims.get("maxHeight", MIN_HEIGHT) < MIN_HEIGHT:
                return 422, {"code": "slot_too_small"}
            context = body.get("context") or {}
            fmt = body.get("previewFormat") or (body.get("supportedFormats") or ["card_text"])[0]
            topic = static_topic(body, fmt) if context.get("type") == "static" else topic_of(context)
            if not topic:
                return 204, None
            return 200, make_ad(topic, fmt, base_url)
        if path == "/query":
            topic = (body.get("query") or "").strip()
            if not topic:
                return 200, {"ad_external_id": None}
            return 200, make_ad(topic, ((body.get("options") or {}).get("supportedFormats") or ["card_text"])[0], base_url)
        if path == "/admob/ad_requests":
            topic = topic_of(body.get("context") or {})
            return (200, make_ad(topic, "card_text", base_url)) if topic else (204, None)
        if path == "/k/poll":
            counts = votes.get(body.get("queryExternalId"))
            option = body.get("pollOptionId")
            if counts is None or option not in counts:
                return 404, {"code": "unknown_poll_option"}
            counts[option] += 1
            total = sum(counts.values())
            return 200, {"percentages": {str(k): round(100 * v / total) for k, v in counts.items()}}
        if path == "/k/expandable/generate":
            ad = ads.get(body.get("queryExternalId"))
            if ad is None:
                return 404, {"code": "unknown_query"}
            return 200, {"expanded_content": f"{ad['ad_text']} {ad['advertiser']['name']} lines up prices, "
                                             f"reviews and fit side by side, so you can decide in minutes."}
        if path == "/k/report":
            if body.get("queryExternalId") in ads and body.get("reason") in REASONS:
                return 200, {"ok": True}
            return 422, {"code": "invalid_report"}
        return 404, {"code": "not_found"}

    def log_message(self, *args):
        pass  # one line per request is printed by do_POST


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print(f"stand-in ad server on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

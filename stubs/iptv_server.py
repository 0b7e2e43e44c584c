#!/usr/bin/env python3
"""Stand-in for the IPTV server that ApiClient talks to.

Answers the app's POSTs (a JSON object with a "mode") from the catalog file, read again on every
request, plus the reviews and on-demand requests it receives. It also serves the stream and image
addresses it names: a stream is a finite byte stream, an image a small placeholder PNG.
The "active" mode is the subscription check and always refuses.
GET /requests lists every request body received, for checks.
Run: python3 stubs/iptv_server.py [--port 8765] [--catalog stubs/catalog.json]
"""
import argparse
import json
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote_plus

HERE = os.path.dirname(os.path.abspath(__file__))
QUALITIES = ["480p", "720p", "1080p", "4k"]
STREAM_BYTES = 256 * 1024


class State:
    def __init__(self, catalog_path):
        self.catalog_path = catalog_path
        self.lock = threading.Lock()
        self.requests = []
        self.reviews = []
        self.demands = []

    def catalog(self):
        with open(self.catalog_path, encoding="utf-8") as f:
            return json.load(f)


def newest_first(items):
    return sorted(items, key=lambda item: item["added"], reverse=True)


def poster(base, kind, item_id):
    return "%s/img/%s/%s.png" % (base, kind, item_id)


def streams(base, kind, item_id, qualities):
    return {q: ("%s/stream/%s/%s/%s" % (base, kind, item_id, q) if q in qualities else "") for q in QUALITIES}


def reviews_of(state, catalog, kind, item_id):
    stored = [c for c in catalog["comments"] if c["for"] == kind and c["id"] == item_id]
    with state.lock:
        stored += [r for r in state.reviews if r["for"] == kind and r["id"] == item_id]
    return stored


def user_rating(reviews):
    if not reviews:
        return ""
    return "%.1f" % (sum(float(r["rating"]) for r in reviews) / len(reviews))


def answer(state, base, req):
    catalog = state.catalog()
    mode = req.get("mode")
    movies, series = catalog["movies"], catalog["series"]
    if mode == "active":
        return {"status": 102, "message": "Subscription check refused: code %s is not active" % req.get("code", "")}
    if mode == "movies_latest":
        return [{"id": m["id"], "title": m["title"], "icon": poster(base, "movie", m["id"]), "catid": m["catid"]}
                for m in newest_first(movies)]
    if mode == "series_latest":
        return [{"id": s["id"], "title": s["title"], "icon": poster(base, "series", s["id"])} for s in newest_first(series)]
    if mode == "movies_list":
        return [{"id": m["id"], "title": m["title"], "icon": poster(base, "movie", m["id"]), "catid": m["catid"],
                 "year": m["year"], "genre": m["genre"]}
                for m in movies if req.get("catid", "all") in ("all", m["catid"])]
    if mode == "movies_cat":
        return [{"cat_id": c["cat_id"], "cat_name": c["cat_name"], "cat_icon": poster(base, "cat", c["cat_id"])}
                for c in catalog["movie_categories"] if c["parent"] == str(req.get("parent"))]
    if mode == "series":
        return [{"cat_id": c["cat_id"], "cat_name": c["cat_name"], "cat_icon": poster(base, "cat", c["cat_id"])}
                for c in catalog["series_categories"]]
    if mode == "series_list":
        return [{"id": s["id"], "title": s["title"], "icon": poster(base, "series", s["id"]), "catid": s["catid"]}
                for s in series if req.get("catid", "all") in ("all", s["catid"])]
    if mode == "movies_filters":
        return {"years": sorted({m["year"] for m in movies}, reverse=True), "genres": sorted({m["genre"] for m in movies})}
    if mode == "movies_info":
        return [{"title": m["title"], "trailer": m["trailer"], "icon": poster(base, "movie", m["id"]), "genre": m["genre"],
                 "release_date": m["release_date"], "plot": m["plot"], "cast": m["cast"], "duration": m["duration"],
                 "rating": m["rating"], "user_rating": user_rating(reviews_of(state, catalog, "movie", m["id"])),
                 "year": m["year"], "MPAA": m["MPAA"], "stream_url": streams(base, "movie", m["id"], m["qualities"])}
                for m in movies if m["id"] == str(req.get("movie_id"))]
    if mode == "series_details":
        for s in series:
            if s["id"] == str(req.get("series_id")):
                return {"title": s["title"], "icon": poster(base, "series", s["id"]), "plot": s["plot"], "cast": s["cast"],
                        "rate": s["rate"], "user_rating": user_rating(reviews_of(state, catalog, "series", s["id"])),
                        "date": s["date"], "trailer": s["trailer"],
                        "seasons": [{"id": season["id"], "title": season["title"],
                                     "episodes": [{"id": e["id"], "title": e["title"],
                                                   "streams": streams(base, "episode", e["id"], e["qualities"])}
                                                  for e in season["episodes"]]} for season in s["seasons"]]}
        return {"status": 104, "message": "No such series"}
    if mode in ("comment_get", "review_add"):
        kind = req.get("for")
        item_id = str(req.get("movie_id") if kind == "movie" else req.get("series_id"))
        if mode == "comment_get":
            found = sorted(reviews_of(state, catalog, kind, item_id), key=lambda r: r["dtime"], reverse=True)
            return {"status": 100, "comments": [{k: r[k] for k in ("name", "dtime", "comment", "rating")} for r in found]}
        review = {"for": kind, "id": item_id, "name": unquote_plus(req.get("name", "")),
                  "comment": unquote_plus(req.get("comment", "")), "rating": req.get("ratingPoints", "0"),
                  "dtime": time.strftime("%Y-%m-%d %H:%M:%S")}
        if not review["name"] or not review["comment"]:
            return {"status": 103, "message": "A review needs a name and a comment"}
        with state.lock:
            state.reviews.append(review)
        return {"status": 100, "message": "Thank you, %s, your review was added" % review["name"]}
    if mode == "demand":
        title = unquote_plus(req.get("title", ""))
        if not title:
            return {"status": 103, "message": "Please give a title"}
        with state.lock:
            state.demands.append(title)
        return {"status": 100, "message": "Your request for %s was recorded" % title}
    if mode == "channels":
        return [{"id": c["id"], "name": c["name"], "url": "%s/stream/live/%s/ts" % (base, c["id"]),
                 "logo": poster(base, "channel", c["id"]), "cat_id": c["cat_id"], "cat_name": c["cat_name"]}
                for c in catalog["channels"]]
    return {"status": 0, "message": "Unknown mode %s" % mode}


class Handler(BaseHTTPRequestHandler):
    state = None

    def base(self):
        return "http://%s" % self.headers.get("Host", "127.0.0.1")

    def send(self, code, body, content_type, extra=None):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for key, value in (extra or {}).items():
            self.send_header(key, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        try:
            req = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            self.send(400, b'{"status": 0, "message": "Bad JSON"}', "application/json")
            return
        with self.state.lock:
            self.state.requests.append(req)
        body = json.dumps(answer(self.state, self.base(), req)).encode("utf-8")
        self.send(200, body, "application/json; charset=utf-8")

    def do_GET(self):
        parts = self.path.strip("/").split("/")
        if parts == ["requests"]:
            with self.state.lock:
                body = json.dumps(self.state.requests).encode("utf-8")
            self.send(200, body, "application/json")
        elif parts[0] == "img":
            with open(os.path.join(HERE, "poster.png"), "rb") as f:
                self.send(200, f.read(), "image/png")
        elif parts[0] == "stream" and len(parts) == 4:
            kind, item_id = parts[1], parts[2]
            extra = {}
            if kind == "movie":
                for m in self.state.catalog()["movies"]:
                    if m["id"] == item_id:
                        extra["X-Content-Duration"] = str(m["duration_s"])
            body = bytes((i * 31 + len(item_id)) % 256 for i in range(STREAM_BYTES))
            self.send(200, body, "video/mp2t", extra)
        else:
            self.send(404, b"not found", "text/plain")

    do_HEAD = do_GET

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--catalog", default=os.path.join(HERE, "catalog.json"))
    args = parser.parse_args()
    Handler.state = State(args.catalog)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("IPTV server stand-in on http://127.0.0.1:%d/api" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

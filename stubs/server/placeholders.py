# Stand-in for the shop's file hosts (images.example CDN, static.example): serves the files the
# API answers name, as plain placeholders made by code -- solid-colour PNGs (zlib/struct), template
# frames (one colour with a window of another, e.g. transparent where the photo shows), a one-colour GIF, material/package zips (zipfile) holding the config.json and pictures the program
# unpacks, a copy of a system font, a placeholder APK -- and the files stored through the upload
# stand-in. Supports the CDN query suffixes the program appends: ?imageInfo, ?imageView2/...,
# ?hash/md5.
import hashlib
import io
import json
import mimetypes
import os
import re
import struct
import zipfile
import zlib
from functools import lru_cache

from common import Response, json_response, not_found

FILES_HOST = "http://images.example"
FONT_DIRS = ["/usr/share/fonts/truetype/dejavu", "/usr/share/fonts/dejavu", "/usr/share/fonts/TTF"]
ZIP_TIME = (2020, 1, 1, 0, 0, 0)  # fixed, so a zip and its MD5 are the same on every run


def img_url(name, w, h, color, window=None):
    """URL of a generated picture: http://images.example/img/<name>_<w>x<h>_<RRGGBB[AA]>.png; with
    window (x, y, w, h, colour) a frame: ..._<colour>_win<x>-<y>-<w>-<h>_<window colour>.png"""
    win = "_win%d-%d-%d-%d_%s" % window if window else ""
    return "%s/img/%s_%dx%d_%s%s.png" % (FILES_HOST, name, w, h, color, win)


def frame_window(mask_cord, mask_show_pix):
    """A template frame's size and window from its mask_cord/mask_show_pix (pixels of the frame; the
    window sits in the middle): ((w, h), (x, y, ww, wh))."""
    x, y = [int(v) for v in mask_cord.split(",")]
    ww, wh = [int(v) for v in mask_show_pix.split(",")]
    return (2 * x + ww, 2 * y + wh), (x, y, ww, wh)


@lru_cache(maxsize=64)
def png(w, h, color, window=None):
    """A w x h PNG of one colour ("RRGGBB" or "RRGGBBAA"); window (x, y, w, h, colour) is a rectangle
    of another colour."""
    if window:
        color, inner = [c if len(c) == 8 else c + "FF" for c in (color, window[4])]
    rgba = bytes.fromhex(color)
    row = b"\x00" + rgba * w
    rows = [row] * h
    if window:
        x, y, ww, wh = window[:4]
        win_row = b"\x00" + rgba * x + bytes.fromhex(inner) * ww + rgba * (w - x - ww)
        rows[y:y + wh] = [win_row] * wh
    raw = zlib.compress(b"".join(rows), 9)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    colour_type = 6 if len(rgba) == 4 else 2
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, colour_type, 0, 0, 0))
            + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


def gif(color="FF8A65"):
    """A 1x1 GIF of one colour."""
    return (b"GIF89a\x01\x00\x01\x00\x80\x00\x00" + bytes.fromhex(color) + b"\x00\x00\x00"
            + b",\x00\x00\x00\x00\x01\x00\x01\x00\x00\x02\x02D\x01\x00;")


def make_zip(entries):
    """entries: list of (name, bytes). Deterministic bytes."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for name, data in entries:
            z.writestr(zipfile.ZipInfo(name, ZIP_TIME), data)
    return buf.getvalue()


def font_path(name):
    for d in FONT_DIRS:
        p = os.path.join(d, name)
        if os.path.isfile(p):
            return p
    return None


def fit(w, h, mw, mh):
    """imageView2 mode 2: scale down to fit within mw x mh (0 = no limit), keeping the ratio."""
    scale = 1.0
    if mw and w > mw:
        scale = min(scale, mw / w)
    if mh and h > mh:
        scale = min(scale, mh / h)
    return max(1, int(w * scale)), max(1, int(h * scale))


# ---- packages named by the data set (material zips, editor packages) ----

class Packages:
    """Builds the zips the shop data names, from the data set (see shop_api for the shapes)."""

    def __init__(self, data):
        self.data = data
        self.cache = {}

    def get(self, path):
        if path not in self.cache:
            self.cache[path] = self._build(path)
        return self.cache[path]

    def md5(self, url):
        body = self.get(url[len(FILES_HOST):]) if url.startswith(FILES_HOST) else None
        return hashlib.md5(body).hexdigest() if body else ""

    def _pics(self, names, w, h, color):
        return [(n, png(w, h, color)) for n in names if n]

    def _build(self, path):
        m = re.match(r"^/material/(template|sticker|combination)/(\d+)\.zip$", path)
        if m:
            mat = next((x for x in self.data["materials"] if x["material_id"] == int(m.group(2))), None)
            return self._material_zip(mat) if mat else None
        m = re.match(r"^/pkg/combination/(\d+)\.zip$", path)
        if m:
            combo = next((c for c in self.data["editor_combinations"] if c["id"] == int(m.group(1))), None)
            return self._material_zip({"type": 3, "title": combo["name"], "color": combo["color"],
                                       "ratio_list": combo["ratio_list"]}) if combo else None
        m = re.match(r"^/pkg/(art|sketch|pattern)/(\w+)\.zip$", path)
        if m:
            cfg = {"type": m.group(1), "id": m.group(2), "files": ["effect.png"]}
            return make_zip([("config.json", json.dumps(cfg).encode()), ("effect.png", png(64, 64, "9575CD"))])
        m = re.match(r"^/ad/(\w+)-([\d.]+)\.zip$", path)
        if m:
            page = "<!doctype html><title>%s</title><p>Stand-in ad package %s version %s (%%s).</p>"
            return make_zip([(n, (page % (m.group(1), m.group(1), m.group(2)) % n).encode())
                             for n in ("index.html", "goods.html")])
        m = re.match(r"^/apk/([\w.-]+)\.apk$", path)
        if m:
            return make_zip([("README.txt", ("Placeholder APK %s served by the update stand-in.\n"
                                             % m.group(1)).encode())])
        return None

    def _material_zip(self, mat):
        """config.json in the form EffectRepository/StickerOrTemplateBean/CombinationBean read it,
        plus every picture it names."""
        color = mat.get("color", "4FC3F7")
        files = []
        if mat["type"] == 1:        # template: child_list of ratio variants
            cfg = {"name": mat["title"], "thumbnail": "thumb.png", "child_list": []}
            for i, c in enumerate(mat["children"]):
                (w, h), win = frame_window(c["mask_cord"], c["mask_show_pix"])
                child = {"ratio": c["ratio"], "preview": "preview_%d.png" % i, "mask": "mask_%d.png" % i,
                         "mask_cord": c["mask_cord"], "mask_show_pix": c["mask_show_pix"]}
                cfg["child_list"].append(child)
                files += [(child["preview"], png(w, h, color, win + ("00000000",))),
                          (child["mask"], png(w, h, "00000000", win + ("000000FF",)))]
            files.append(("thumb.png", png(120, 120, color)))
        elif mat["type"] == 2:      # sticker pack: child_list of stickers
            cfg = {"name": mat["title"], "thumbnail": "thumb.png", "child_list": []}
            for c in mat["children"]:
                child = {"id": c["id"], "name": c["name"], "thumbnail": "s%d_thumb.png" % c["id"],
                         "preview": "s%d.png" % c["id"]}
                cfg["child_list"].append(child)
                files += [(child["thumbnail"], png(96, 96, c["color"])), (child["preview"], png(240, 240, c["color"]))]
            files.append(("thumb.png", png(120, 120, color)))
        else:                       # combination: ratio_list of template + stickers
            cfg = {"name": mat["title"], "thumbnail": "thumb.png", "ratio_list": mat["ratio_list"]}
            for r in mat["ratio_list"]:
                t = r.get("template") or {}
                if t:
                    (w, h), win = frame_window(t["mask_cord"], t["mask_show_pix"])
                    files += [(t["preview"], png(w, h, color, win + ("00000000",))),
                              (t["mask"], png(w, h, "00000000", win + ("000000FF",)))]
                for s in r.get("sticker_list", []):
                    files.append((s["preview"], png(160, 160, "FFD54F")))
            files.append(("thumb.png", png(120, 120, color)))
        seen, entries = set(), [("config.json", json.dumps(cfg, ensure_ascii=False).encode())]
        for name, body in files:
            if name not in seen:
                seen.add(name)
                entries.append((name, body))
        return make_zip(entries)


def handle(req):
    state, packages = req.ctx.state, req.ctx.packages
    path, q = req.path, req.raw_query
    body, ctype = None, None
    m = re.match(r"^/img/([\w-]+?)_(\d+)x(\d+)_([0-9A-Fa-f]{6}(?:[0-9A-Fa-f]{2})?)"
                 r"(?:_win(\d+)-(\d+)-(\d+)-(\d+)_([0-9A-Fa-f]{6}(?:[0-9A-Fa-f]{2})?))?\.png$", path)
    if m:
        w, h, color = int(m.group(2)), int(m.group(3)), m.group(4).upper()
        win = tuple(int(v) for v in m.group(5, 6, 7, 8)) if m.group(5) else None
        if q.startswith("imageInfo"):
            return json_response({"format": "png", "width": w, "height": h, "colorModel": "rgb",
                                  "size": len(png(w, h, color))})
        mv = re.match(r"^imageView2/\d+(?:/w/(\d+))?(?:/h/(\d+))?", q)
        if mv:
            w0, (w, h) = w, fit(w, h, int(mv.group(1) or 0), int(mv.group(2) or 0))
            win = win and tuple(int(v * w / w0) for v in win)
        body, ctype = png(w, h, color, win and win + (m.group(9).upper(),)), "image/png"
    elif path.endswith(".gif"):
        body, ctype = gif(), "image/gif"
    elif path.startswith("/font/"):
        fp = font_path(os.path.basename(path))
        if fp:
            with open(fp, "rb") as f:
                body, ctype = f.read(), "font/ttf"
    elif path.startswith("/upload/"):
        key = path[len("/upload/"):]
        with state.lock:
            info = state.uploads.get(key)
        if info:
            if q.startswith("hash/md5"):
                return json_response({"md5": info["md5"]})
            if q.startswith("imageInfo"):
                return json_response({"format": info["mime"].split("/")[-1], "width": info.get("width", 0),
                                      "height": info.get("height", 0), "colorModel": "rgb", "size": info["size"]})
            with open(info["path"], "rb") as f:
                body, ctype = f.read(), info["mime"]
    else:
        body = packages.get(path)
        ctype = "application/vnd.android.package-archive" if path.endswith(".apk") else "application/zip"
    if body is None:
        return not_found(req)
    ctype = ctype or mimetypes.guess_type(path)[0] or "application/octet-stream"
    headers = {"ETag": '"%s"' % hashlib.md5(body).hexdigest(), "Accept-Ranges": "bytes"}
    # a download that resumes asks for the rest: "Range: bytes=<from>-[<to>]" gets 206 with that part
    m = re.match(r"^bytes=(\d+)-(\d*)$", req.header("Range").strip())
    if m:
        start, end = int(m.group(1)), min(int(m.group(2) or len(body) - 1), len(body) - 1)
        if start > end:
            headers["Content-Range"] = "bytes */%d" % len(body)
            return Response(416, b"", ctype, headers)
        headers["Content-Range"] = "bytes %d-%d/%d" % (start, end, len(body))
        return Response(206, body[start:end + 1], ctype, headers)
    return Response(200, body, ctype, headers)

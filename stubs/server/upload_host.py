# Stand-in for the upload host the Qiniu SDK (7.3.3) posts to, at the address the shop API's
# get_upload_token.json names (http://127.0.0.1:<port>): the form upload (multipart POST with
# token, key, file[, crc32]) and the resumable upload (mkblk / bput / mkfile with
# "Authorization: UpToken <token>"). It accepts only tokens the API issued, for the key they were
# issued for, stores the file under the state dir, and answers with the key and Qiniu-style hash
# the SDK expects plus the shop envelope {"code":0,"data":{"url"}} the program reads.
import base64
import hashlib
import os
import re
import time
import uuid
import zlib

from common import json_response
import placeholders

BLOCK = 4 * 1024 * 1024


def qetag(data):
    """Qiniu's file hash: 0x16+sha1 for one 4 MB block, else 0x96+sha1 of the block sha1s."""
    blocks = [data[i:i + BLOCK] for i in range(0, len(data), BLOCK)] or [b""]
    if len(blocks) == 1:
        digest = b"\x16" + hashlib.sha1(blocks[0]).digest()
    else:
        digest = b"\x96" + hashlib.sha1(b"".join(hashlib.sha1(b).digest() for b in blocks)).digest()
    return base64.urlsafe_b64encode(digest).decode()


def b64d(text):
    text = text.rstrip("=")
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4)).decode()


def reply(obj, status=200):
    return json_response(obj, status, {"X-Reqid": uuid.uuid4().hex[:16], "X-Log": "stand-in"})


def error(status, msg):
    return reply({"error": msg}, status)


def check_token(state, token, key):
    with state.lock:
        info = state.upload_tokens.get(token)
    if not info:
        return "token not issued by this shop API"
    if info["deadline"] < time.time():
        return "expired token"
    if key is not None and key != info["key"]:
        return "key does not match the token's scope"
    return None


def png_size(data):
    if data[:8] == b"\x89PNG\r\n\x1a\n":
        return int.from_bytes(data[16:20], "big"), int.from_bytes(data[20:24], "big")
    if data[:2] == b"\xff\xd8":                     # JPEG: find the SOF marker
        i = 2
        while i + 9 < len(data):
            marker, length = data[i + 1], int.from_bytes(data[i + 2:i + 4], "big")
            if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
                return int.from_bytes(data[i + 7:i + 9], "big"), int.from_bytes(data[i + 5:i + 7], "big")
            i += 2 + length
    return 0, 0


def store(req, key, data, mime):
    state = req.ctx.state
    name = hashlib.sha1(key.encode()).hexdigest()
    path = os.path.join(state.dir, "uploads", name)
    with open(path, "wb") as f:
        f.write(data)
    w, h = png_size(data)
    info = {"key": key, "path": path, "size": len(data), "md5": hashlib.md5(data).hexdigest(),
            "hash": qetag(data), "mime": mime or "application/octet-stream", "width": w, "height": h}
    with state.lock:
        state.uploads[key] = info
    url = "%s/upload/%s" % (placeholders.FILES_HOST, key)
    state.log("uploads", {"key": key, "size": len(data), "md5": info["md5"]})
    return reply({"key": key, "hash": info["hash"], "code": 0, "msg": "", "data": {"url": url, "key": key}})


def handle(req):
    state = req.ctx.state
    if req.method != "POST":
        return error(405, "only POST uploads")
    auth = req.header("Authorization")
    if req.path in ("", "/") and req.files.get("file"):
        token, key = req.p("token"), req.p("key") or None
        problem = check_token(state, token, key)
        if problem:
            return error(401, problem)
        filename, mime, data = req.files["file"]
        if req.p("crc32") and int(req.p("crc32")) != zlib.crc32(data) & 0xffffffff:
            return error(406, "crc32 mismatch")
        return store(req, key or state.upload_tokens[token]["key"], data, mime)
    token = auth[len("UpToken "):] if auth.startswith("UpToken ") else ""
    m = re.match(r"^/mkblk/(\d+)$", req.path)
    if m or req.path.startswith("/bput/"):
        problem = check_token(state, token, None)
        if problem:
            return error(401, problem)
        if m:
            ctx = uuid.uuid4().hex
            buf = bytearray(req.body)
        else:
            _, _, ctx, offset = req.path.split("/")
            with state.lock:
                buf = state.resume_blocks.pop(ctx, None)
            if buf is None or int(offset) != len(buf):
                return error(701, "unknown context or wrong offset")
            buf += req.body
            ctx = uuid.uuid4().hex
        with state.lock:
            state.resume_blocks[ctx] = buf
        return reply({"ctx": ctx, "checksum": hashlib.sha1(req.body).hexdigest(), "offset": len(buf),
                      "crc32": zlib.crc32(req.body) & 0xffffffff, "host": req.ctx.upload_base,
                      "expired_at": int(time.time()) + 86400})
    m = re.match(r"^/mkfile/(\d+)(/.*)?$", req.path)
    if m:
        parts = (m.group(2) or "").strip("/").split("/")
        opts = dict(zip(parts[::2], parts[1::2]))
        key = b64d(opts["key"]) if "key" in opts else None
        problem = check_token(state, token, key)
        if problem:
            return error(401, problem)
        with state.lock:
            blocks = [state.resume_blocks.pop(c, None) for c in req.body.decode().split(",") if c]
        if any(b is None for b in blocks):
            return error(701, "unknown block context")
        data = b"".join(bytes(b) for b in blocks)
        if len(data) != int(m.group(1)):
            return error(400, "size mismatch")
        mime = b64d(opts["mimeType"]) if "mimeType" in opts else None
        return store(req, key or state.upload_tokens[token]["key"], data, mime)
    return error(404, "no such upload endpoint")

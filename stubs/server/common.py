# Stand-in servers, shared part: the request object, answers (the shop's {"code","msg","data"}
# envelope, JSON, HTML), paging, and the in-memory state every stand-in shares (users and their
# tokens, follows, likes, coupon claims, subscriptions, trades, upload tokens and stored uploads,
# behaviour reports, push tokens, analytics events). Python 3 standard library only.
import json
import os
import re
import threading
import time
import urllib.parse
from email.parser import BytesParser
from email.policy import HTTP

DATA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


class Request:
    """One HTTP request: GET params come from the query string, POST params from the form body
    (both are merged into params, body values winning)."""

    def __init__(self, method, host, raw_path, headers, body, ctx):
        self.method = method
        self.host = host
        parsed = urllib.parse.urlsplit(raw_path)
        self.path = urllib.parse.unquote(parsed.path)
        self.raw_query = parsed.query
        self.query = {k: v[0] for k, v in urllib.parse.parse_qs(parsed.query, keep_blank_values=True).items()}
        self.headers = headers
        self.body = body
        self.ctx = ctx
        self.files = {}
        self.params = dict(self.query)
        ctype = headers.get("Content-Type", "")
        if body and ctype.startswith("application/x-www-form-urlencoded"):
            form = urllib.parse.parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True)
            self.params.update({k: v[0] for k, v in form.items()})
        elif body and ctype.startswith("multipart/form-data"):
            self._parse_multipart(ctype)

    def _parse_multipart(self, ctype):
        msg = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + self.body)
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            if name is None:
                continue
            data = part.get_payload(decode=True) or b""
            filename = part.get_filename()
            if filename is not None:
                self.files[name] = (filename, part.get_content_type(), data)
            else:
                self.params[name] = data.decode("utf-8", "replace")

    def p(self, name, default=""):
        return self.params.get(name, default)

    def header(self, name, default=""):
        return self.headers.get(name, default)


class Response:
    def __init__(self, status=200, body=b"", ctype="application/json; charset=utf-8", headers=None):
        self.status = status
        self.body = body if isinstance(body, bytes) else body.encode("utf-8")
        self.headers = {"Content-Type": ctype}
        if headers:
            self.headers.update(headers)


def json_response(obj, status=200, headers=None):
    return Response(status, json.dumps(obj, ensure_ascii=False, separators=(",", ":")), headers=headers)


def ok(data=None, msg=""):
    """The shop's envelope for success."""
    return json_response({"code": 0, "msg": msg, "data": data if data is not None else {}})


def fail(code, msg, data=None):
    return json_response({"code": code, "msg": msg, "data": data if data is not None else {}})


def html_response(text, status=200):
    return Response(status, text, "text/html; charset=utf-8")


def not_found(req):
    return json_response({"code": 404, "msg": "no such endpoint on this stand-in: %s %s%s"
                          % (req.method, req.host, req.path), "data": {}}, 404)


def to_int(value, default=0):
    try:
        return int(str(value).strip())
    except (TypeError, ValueError):
        return default


def page_of(items, req, default_size=10):
    """Paged list: request `page` (first page 1) and optional `page_size`/`count`;
    answer {total_count, page_count, list}."""
    size = max(1, to_int(req.p("page_size") or req.p("count"), default_size))
    page = max(1, to_int(req.p("page"), 1))
    total = len(items)
    return {"total_count": total, "page_count": (total + size - 1) // size,
            "list": items[(page - 1) * size: page * size]}


def web_host_for(api_host):
    """The web host that goes with an API host: <prefix>api.shop.example -> <prefix>s.shop.example."""
    m = re.match(r"^(.*)api\.(shop|printshop)\.example(:\d+)?$", api_host or "")
    if not m:
        return "http://s.shop.example"
    return "http://%ss.%s.example%s" % (m.group(1), m.group(2), m.group(3) or "")


def load_json(name, files_host="http://images.example"):
    """A data file; its file URLs are pointed at files_host (which carries the port if not 80)."""
    with open(os.path.join(DATA_DIR, name), encoding="utf-8") as f:
        return json.loads(f.read().replace("http://images.example/", files_host + "/"))


class State:
    """Everything the stand-ins remember while running. Uploaded files and the report logs
    (*.jsonl) are written under state_dir."""

    def __init__(self, state_dir):
        self.lock = threading.RLock()
        self.dir = state_dir
        os.makedirs(os.path.join(state_dir, "uploads"), exist_ok=True)
        self.tokens = {}            # access token -> uid (issued by the account stand-in)
        self.refresh_tokens = {}    # refresh token -> uid
        self.sms_codes = {}         # phone -> verify code sent
        self.follows = {}           # uid -> set of designer uids
        self.comment_likes = {}     # evaluation_id -> set of uids
        self.coupon_claims = {}     # (uid, coupon_id) -> count
        self.coupon_taken = {}      # coupon_id -> total claimed
        self.subscriptions = {}     # goods_id -> set of uids
        self.survey_votes = {}      # investigate_id -> {uid: {pic_id: sel}}
        self.survey_coupons = set()  # (uid, investigate_id)
        self.trades = {}            # trade_id -> trade dict
        self.next_trade = 880001
        self.shares = {}            # share id -> share content
        self.upload_tokens = {}     # token -> {key, deadline, type, ext}
        self.uploads = {}           # key -> {path, size, md5, hash, mime}
        self.resume_blocks = {}     # ctx -> bytearray (Qiniu resumable upload)
        self.push_devices = {}      # device_token -> {channel, aliases, ...}
        self.push_clients = {}      # X-Client-Id -> token (push-server registration)
        self.gids = {}              # android_id/imei -> gid
        self.counters = {}

    def next_id(self, name, start=1):
        with self.lock:
            self.counters[name] = self.counters.get(name, start - 1) + 1
            return self.counters[name]

    def log(self, name, record):
        """Keeps a report: one JSON line per record in <state_dir>/<name>.jsonl."""
        record = dict(record, received_at=int(time.time()))
        with self.lock, open(os.path.join(self.dir, name + ".jsonl"), "a", encoding="utf-8") as f:
            f.write(json.dumps(record, ensure_ascii=False) + "\n")

    def read_log(self, name):
        path = os.path.join(self.dir, name + ".jsonl")
        if not os.path.exists(path):
            return []
        with open(path, encoding="utf-8") as f:
            return [json.loads(line) for line in f if line.strip()]

    def uid_for(self, req):
        """Meiyin-Access-Token names the user: the uid the account stand-in issued it for, or the
        token itself when another issuer made it. No token: not logged in (None)."""
        token = req.header("Meiyin-Access-Token").strip() or req.p("access_token").strip()
        if not token:
            return None
        with self.lock:
            return self.tokens.get(token, token)

    def snapshot(self):
        with self.lock:
            return {
                "tokens": self.tokens, "follows": {k: sorted(v) for k, v in self.follows.items()},
                "comment_likes": {k: sorted(v) for k, v in self.comment_likes.items()},
                "coupon_claims": {"%s|%s" % k: v for k, v in self.coupon_claims.items()},
                "subscriptions": {k: sorted(v) for k, v in self.subscriptions.items()},
                "survey_votes": self.survey_votes, "trades": self.trades, "shares": self.shares,
                "uploads": self.uploads, "push_devices": self.push_devices,
                "push_clients": self.push_clients, "gids": self.gids,
            }

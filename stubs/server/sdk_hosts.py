# Stand-ins for the non-app hosts and the SDK hosts the code names:
# the account server (<env>api.account.example: SMS verify code, oauth access token), the push API
# (service.example / staging.service.example: token upload/combine, alias bind/unbind, stats, ack,
# clicked, channel strategy; plus /_stub/send to push a message through the MQTT stand-in), the
# MQTT bootstrap (push-server.example: broker list, token registration), the HTTPDNS servers
# (strategy.example /httpdns/strategy and /parselist, and the DnsPod-style /d lookup answered from
# the hosts file), the X5 web-core policy, the upload policy, the SDK ad package version and APM.
import base64
import json
import random
import time
import uuid

from common import fail, json_response, ok, Response
import placeholders


# ---------------------------------------------------------------- account server

def account_reply(code=0, msg="", response=None):
    return json_response({"meta": {"code": code, "msg": msg}, "response": response or {}})


def find_user(ctx, **match):
    for u in ctx.users:
        if all(u.get(k) == v for k, v in match.items()):
            return u
    return None


def login_response(ctx, user):
    state = ctx.state
    token, refresh = "at-" + uuid.uuid4().hex, "rt-" + uuid.uuid4().hex
    now = int(time.time())
    with state.lock:
        state.tokens[token] = user["uid"]
        state.refresh_tokens[refresh] = user["uid"]
    profile = {"id": int(user["uid"]), "screen_name": user["screen_name"],
               "avatar": "%s/img/avatar%s_160x160_%s.png" % (placeholders.FILES_HOST, user["uid"], user.get("color", "78909C")),
               "phone_cc": "86", "phone": user.get("phone", ""), "email": user.get("email", ""),
               "gender": "", "birthday": ""}
    return {"access_token": token, "expires_at": now + 30 * 86400, "refresh_token": refresh,
            "refresh_expires_at": now + 90 * 86400, "platform": "", "uid": user["uid"], "id_ex": user["uid"],
            "user": profile, "user_ex": json.dumps(profile, ensure_ascii=False), "suggested_info_ex": ""}


def send_code(req):
    """Sends (prints and keeps) a login verify code for req's phone; returns (code, msg)."""
    state, phone = req.ctx.state, req.p("phone")
    if not (phone.isdigit() and 6 <= len(phone) <= 15):
        return 40101, "Invalid phone number"
    code = "%06d" % random.randint(0, 999999)
    with state.lock:
        state.sms_codes[phone] = (code, time.time())
    state.log("sms", {"phone_cc": req.p("phone_cc"), "phone": phone, "code": code})
    print("[account stand-in] verify code for %s: %s" % (phone, code), flush=True)
    return 0, ""


def account_login(req):
    """Logs in by grant_type (phone verify code, email, refresh token, or a third-party
    platform + external_token from the login callback page); returns (code, msg, response, new)."""
    ctx, state, grant = req.ctx, req.ctx.state, req.p("grant_type")
    created = False
    if grant == "phone_login_by_login_verify_code":
        phone = req.p("phone")
        with state.lock:
            sent = state.sms_codes.get(phone)
        if not sent or sent[0] != req.p("verify_code") or time.time() - sent[1] > 600:
            return 20162, "Wrong or expired verify code", None, False
        with state.lock:
            del state.sms_codes[phone]
            user = find_user(ctx, phone=phone)
            if not user:
                user, created = {"uid": str(20001 + len(ctx.users)), "screen_name": "User %s" % phone[-4:],
                                 "phone": phone}, True
                ctx.users.append(user)
    elif grant == "email":
        user = find_user(ctx, email=req.p("email"))
        if not user or user.get("password") != req.p("password"):
            return 20003, "Wrong email or password", None, False
    elif grant == "refresh_token":
        with state.lock:
            uid = state.refresh_tokens.pop(req.p("refresh_token"), None)
        user = find_user(ctx, uid=uid) if uid else None
        if not user:
            return 10112, "Invalid refresh token", None, False
    elif grant == "external" and req.p("platform") and req.p("external_token"):
        external = "%s:%s" % (req.p("platform"), req.p("external_token"))
        with state.lock:
            user = find_user(ctx, external=external)
            if not user:
                user, created = {"uid": str(20001 + len(ctx.users)), "external": external,
                                 "screen_name": "%s user" % req.p("platform")}, True
                ctx.users.append(user)
    else:
        return 10004, "Unsupported grant_type %s" % grant, None, False
    response = login_response(ctx, user)
    response["platform"] = req.p("platform")
    return 0, "", response, created


def account_api(req):
    if req.path == "/common/login_verify_code.json":
        return account_reply(*send_code(req))
    if req.path == "/oauth/access_token.json":
        code, msg, response, _ = account_login(req)
        return account_reply(code, msg, response)
    if req.path == "/_stub/sms":
        with req.ctx.state.lock:
            sent = req.ctx.state.sms_codes.get(req.p("phone"))
        return json_response({"phone": req.p("phone"), "code": sent[0] if sent else None})
    return None


# ---------------------------------------------------------------- push API and MQTT bootstrap

def push_ok(**extra):
    return json_response(dict({"code": 1, "msg": "ok"}, **extra))


def parse_aliases(value):
    """The push kit sends aliases as a JSON object ({"uid":"10001"} -> {"uid:10001"}); else a comma list."""
    try:
        obj = json.loads(value)
    except ValueError:
        obj = None
    if isinstance(obj, dict):
        return {"%s:%s" % (k, v) for k, v in obj.items()}
    return {a for a in value.split(",") if a}


# The device reports what each vendor channel it offers needs (only for channels it lists in
# client_channels): Xiaomi the push service version, Meizu the Flyme build, Huawei the EMUI API level,
# OPPO / Vivo / FCM whether the system push is there.
VENDOR_SIGNALS = {2: "xmsf_version", 7: "flyme", 6: "emui_api_level", 8: "support_opush", 9: "support_vpush", 4: "has_gms"}


def choose_push_channel(req):
    """The first channel of the client's list whose vendor push the device has; combined with the own
    MQTT channel (5) when the client offers it. No vendor push: the own channel alone."""
    try:
        offered = [int(c) for c in json.loads(req.p("client_channels") or "[]")]
    except (ValueError, TypeError):
        offered = []
    for channel in offered:
        signal = req.p(VENDOR_SIGNALS.get(channel, ""))
        if signal and signal != "0":
            return channel, 5 in offered
    return 5, False


def push_api(req):
    state, path = req.ctx.state, req.path
    if path.endswith("/push/strategy/channel.json"):
        channel, combine = choose_push_channel(req)
        return push_ok(channels=[channel], combine=combine, host="", listWakes=[], t_then_wake=30000, map={})
    if path in ("/token/upload.json", "/token/combine.json"):
        token = req.p("device_token")
        if not token:
            return json_response({"code": 0, "msg": "device_token is required"})
        with state.lock:
            dev = state.push_devices.setdefault(token, {"aliases": []})
            dev.update(channel=req.p("channel"), manu_token=req.p("manu_token"), manu_channel=req.p("manu_channel"),
                       silent=req.p("silent"), updated=int(time.time()))
            if req.p("aliases"):
                dev["aliases"] = sorted(set(dev["aliases"]) | parse_aliases(req.p("aliases")))
        return push_ok()
    if path in ("/alias/bind.json", "/alias/unbind.json"):
        token = req.p("device_token")
        aliases = parse_aliases(req.p("aliases"))
        with state.lock:
            dev = state.push_devices.setdefault(token, {"aliases": []})
            now = set(dev["aliases"])
            dev["aliases"] = sorted(now | aliases if path == "/alias/bind.json" else now - aliases)
        return push_ok()
    if path.startswith("/stats/") or path.endswith("/push/message/ack.json") or path.endswith("/push/message/clicked.json"):
        state.log("push_stats", {"path": path, "params": req.params})
        return push_ok()
    if path == "/_stub/send":
        return send_push(req)
    return None


def send_push(req):
    """Pushes a message to the clients registered with the MQTT stand-in (the client_id given, even an empty
    one that names no client yet, or all when none is given)."""
    broker = req.ctx.broker
    if broker is None:
        return fail(1, "MQTT stand-in not running")
    mid = uuid.uuid4().hex[:12]
    payload = {"id": mid, "title": req.p("title", "Stand-in push"), "desc": req.p("desc", ""),
               "uri": req.p("uri", "meiyin://direct?page=home"), "url": req.p("url"), "sound": "",
               "attachment": "", "extra": "", "pkg": "", "scheme": "",
               # the push kit takes only messages whose sdk_uri is its own mtpushsdk:// link
               "sdk_uri": "mtpushsdk://push?task_type=%s" % req.p("task_type", "1")}
    if req.p("pop"):
        payload["pop"] = json.loads(req.p("pop"))   # {title, desc, buttons:[text, ...]}: the in-app dialog
    message = json.dumps({"mid": mid, "payload": base64.b64encode(json.dumps(payload).encode()).decode()}).encode()
    with req.ctx.state.lock:
        clients = [req.p("client_id")] if "client_id" in req.params else list(req.ctx.state.push_clients)
    sent = [c for c in clients if broker.publish("/push/" + c, message)]
    return ok({"mid": mid, "sent_to": sent})


def push_server(req):
    state = req.ctx.state
    if req.path == "/push":
        # host:port only: the client puts the protocol in front (tcp:// in debug, ssl:// in release)
        return json_response({"data": {"push": ["127.0.0.1:%d" % req.ctx.mqtt_port] if req.ctx.broker else []}})
    if req.path == "/push/1/registration/tokens":
        if not req.header("Authorization").startswith("appkey "):
            return json_response({"error": "Authorization: appkey <key> is required"}, 401)
        client_id, token = "c" + uuid.uuid4().hex[:15], "t" + uuid.uuid4().hex
        with state.lock:
            state.push_clients[client_id] = token
        return json_response({"token": token}, headers={"X-Client-Id": client_id})
    return None


# ---------------------------------------------------------------- HTTPDNS

def httpdns(req):
    ctx = req.ctx
    if req.path == "/httpdns/strategy":
        strategies = "localdns,dnspod," if ctx.dnspod else "localdns,"
        return json_response({"Code": 0, "Data": {"App": req.p("app"), "Ab": 1, "Strategies": strategies,
                                                  "web_switch": False, "Ttl": 60}})
    if req.path == "/httpdns/parselist":
        names = sorted(n for n in ctx.hosts if "shop.example" in n)
        return json_response({"Code": 0, "Data": {"Blacklist": [], "Whitelist": [], "Preloadlist": names}})
    if req.path == "/d":
        if req.p("id"):
            return Response(200, "", "text/plain")   # encrypted (DES) lookups are not served
        ip = ctx.hosts.get(req.p("dn").lower())
        return Response(200, "%s,60" % ip if ip else "", "text/plain")
    return None


def dns_answer(ctx, query):
    """UDP DNS (RFC 1035), the device's DNS server: A records of the hosts file names (TTL 60),
    NXDOMAIN for other names, FORMERR for what is not a one-question query."""
    if len(query) < 12:
        return None
    qid, qdcount = query[:2], int.from_bytes(query[4:6], "big")
    labels, pos = [], 12
    while qdcount == 1 and pos < len(query) and query[pos]:
        n = query[pos]
        labels.append(query[pos + 1:pos + 1 + n].decode("ascii", "replace"))
        pos += n + 1
    question = query[12:pos + 5]
    qtype = int.from_bytes(query[pos + 1:pos + 3], "big") if qdcount == 1 else 0
    if qdcount != 1 or len(question) != pos + 5 - 12:
        return qid + b"\x81\x01" + b"\x00" * 8
    ip = ctx.hosts.get(".".join(labels).lower())
    if ip is None:
        return qid + b"\x81\x83\x00\x01\x00\x00\x00\x00\x00\x00" + question
    answers = b""
    if qtype in (1, 255):
        answers = b"\xc0\x0c\x00\x01\x00\x01" + (60).to_bytes(4, "big") + b"\x00\x04" + bytes(
            int(x) for x in ip.split("."))
    count = b"\x00\x01" if answers else b"\x00\x00"
    return qid + b"\x81\x80\x00\x01" + count + b"\x00\x00\x00\x00" + question + answers


# ---------------------------------------------------------------- small SDK hosts

def x5_policy(req):
    if req.path != "/webview/strategy":
        return None
    return json_response({"Code": 0, "Data": {"App": req.p("app"), "Core": "SYSTEM", "TBSVersion": ""}})


def upload_policy(req):
    if req.path != "/upload/policy":
        return None
    # The upload SDK (MtTokenUtil) reads a list of token infos: types, and per type {url, key, token}.
    ext = (req.p("type") or "jpg").lower().lstrip(".")
    if not ext.isalnum():
        return json_response({"err_code": 40001, "err_msg": "type must be a file suffix"})
    key = "%s/%s/%s.%s" % (req.p("app") or "upload", time.strftime("%Y%m%d"), uuid.uuid4().hex, ext)
    policy = json.dumps({"scope": "shop:" + key, "deadline": int(time.time()) + 3600}).encode()
    token = "standin:%s:%s" % (uuid.uuid4().hex, base64.urlsafe_b64encode(policy).decode())
    with req.ctx.state.lock:
        req.ctx.state.upload_tokens[token] = {"key": key, "deadline": int(time.time()) + 3600, "uid": None}
    return json_response([{"types": ["qiniu"], "qiniu": {"url": req.ctx.upload_base, "key": key, "token": token}}])


def ad_host(req):
    if req.path != "/update/h5_zip/data":
        return None
    version = req.ctx.shop.d["ad"].get(req.p("key"))
    if not version:
        return fail(1, "No package named %s" % req.p("key"))
    return ok({"version": version, "url": "%s/ad/%s-%s.zip" % (placeholders.FILES_HOST, req.p("key"), version)})


def apm(req):
    if req.path != "/apm/upload" or req.method != "POST":
        return None
    report = req.p("report") or req.body.decode("utf-8", "replace")
    req.ctx.state.log("apm", {"report": report, "files": sorted(req.files)})
    return json_response({"code": 0, "msg": "ok"})

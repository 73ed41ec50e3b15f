# Stand-in for the analytics servers (stat.analytics.example /plain, /control, /urgent_control;
# gid.analytics.example /refresh_gid; ab.analytics.example /ab_allot), per analytics/PROTOCOL.md.
# /plain unpacks the event packet for real: checks lengths and the MD5 body sign, RSA-decrypts the
# AES key with the stand-in private key (analytics/stand_in_private_key.pem), AES/ECB-decrypts and
# gunzips the body, decodes the records and keeps them (analytics_events.jsonl). RSA and AES are
# written here in plain Python, as the standard library has neither.
import base64
import gzip
import hashlib
import json
import os
import struct
import uuid

from common import Response, json_response

HERE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "analytics")


def read(name):
    with open(os.path.join(HERE, name), encoding="ascii") as f:
        return f.read().strip()


# ---------------------------------------------------------------- RSA (PKCS#8 key, PKCS#1 v1.5)

def der(data, i):
    """One DER element at i: (tag, content start, content end)."""
    tag, n = data[i], data[i + 1]
    i += 2
    if n & 0x80:
        k = n & 0x7f
        n = int.from_bytes(data[i:i + k], "big")
        i += k
    return tag, i, i + n


def der_children(data, start, end):
    out = []
    while start < end:
        tag, s, e = der(data, start)
        out.append((tag, s, e))
        start = e
    return out


def load_private_key(pem):
    body = base64.b64decode("".join(l for l in pem.splitlines() if not l.startswith("-----")))
    _, s, e = der(body, 0)                                  # PrivateKeyInfo
    octet = der_children(body, s, e)[2]                     # version, algorithm, privateKey
    _, s, e = der(body, octet[1])                           # RSAPrivateKey in the OCTET STRING
    ints = [int.from_bytes(body[a:b], "big") for _, a, b in der_children(body, s, e)]
    return ints[1], ints[3]                                 # n, d


def rsa_decrypt(key, block):
    n, d = key
    k = (n.bit_length() + 7) // 8
    m = pow(int.from_bytes(block, "big"), d, n).to_bytes(k, "big")
    if m[:2] != b"\x00\x02":
        raise ValueError("bad PKCS#1 padding")
    return m[m.index(b"\x00", 2) + 1:]


# ---------------------------------------------------------------- AES (decryption, ECB)

def _tables():
    sbox, p, q = [0] * 256, 1, 1
    sbox[0] = 0x63
    while True:
        p = p ^ ((p << 1) & 0xff) ^ (0x1b if p & 0x80 else 0)
        q ^= q << 1
        q ^= q << 2
        q ^= q << 4
        q &= 0xff
        q ^= 0x09 if q & 0x80 else 0
        x = q ^ ((q << 1 | q >> 7) & 0xff) ^ ((q << 2 | q >> 6) & 0xff) ^ ((q << 3 | q >> 5) & 0xff) ^ ((q << 4 | q >> 4) & 0xff)
        sbox[p] = x ^ 0x63
        if p == 1:
            break
    inv = [0] * 256
    for i, v in enumerate(sbox):
        inv[v] = i
    return sbox, inv


SBOX, INV_SBOX = _tables()


def xt(a):
    return ((a << 1) ^ 0x1b) & 0xff if a & 0x80 else a << 1


def mul(a, b):
    r = 0
    while b:
        if b & 1:
            r ^= a
        a, b = xt(a), b >> 1
    return r


def expand_key(key):
    nk, rounds = len(key) // 4, len(key) // 4 + 6
    w = [list(key[4 * i:4 * i + 4]) for i in range(nk)]
    rcon = 1
    for i in range(nk, 4 * (rounds + 1)):
        t = list(w[i - 1])
        if i % nk == 0:
            t = [SBOX[b] for b in t[1:] + t[:1]]
            t[0] ^= rcon
            rcon = xt(rcon)
        elif nk > 6 and i % nk == 4:
            t = [SBOX[b] for b in t]
        w.append([a ^ b for a, b in zip(w[i - nk], t)])
    return [sum(w[4 * r:4 * r + 4], []) for r in range(rounds + 1)]


def aes_decrypt_block(round_keys, block):
    s = [a ^ b for a, b in zip(block, round_keys[-1])]
    for r in range(len(round_keys) - 2, -1, -1):
        s = [s[(c * 4 + row - 4 * row) % 16] for c in range(4) for row in range(4)]   # inverse shift rows
        s = [INV_SBOX[b] ^ k for b, k in zip(s, round_keys[r])]
        if r:
            out = []
            for c in range(4):
                a = s[4 * c:4 * c + 4]
                out += [mul(a[0], 14) ^ mul(a[1], 11) ^ mul(a[2], 13) ^ mul(a[3], 9),
                        mul(a[0], 9) ^ mul(a[1], 14) ^ mul(a[2], 11) ^ mul(a[3], 13),
                        mul(a[0], 13) ^ mul(a[1], 9) ^ mul(a[2], 14) ^ mul(a[3], 11),
                        mul(a[0], 11) ^ mul(a[1], 13) ^ mul(a[2], 9) ^ mul(a[3], 14)]
            s = out
    return bytes(s)


def aes_ecb_decrypt(key, data):
    rk = expand_key(key)
    out = b"".join(aes_decrypt_block(rk, data[i:i + 16]) for i in range(0, len(data), 16))
    return out[:-out[-1]]                                   # PKCS#5 padding


# ---------------------------------------------------------------- event packet

class Reader:
    def __init__(self, data):
        self.d, self.i = data, 0

    def take(self, fmt):
        v = struct.unpack_from(">" + fmt, self.d, self.i)
        self.i += struct.calcsize(">" + fmt)
        return v[0]

    def string(self):
        n = self.take("i")
        self.i += n
        return self.d[self.i - n:self.i].decode("utf-8", "replace")

    def present(self):
        return self.take("b") == 1


def decode_record(rec):
    r = Reader(rec)
    ev = {"event_id": r.string(), "event_type": r.take("i"), "event_source": r.take("i"), "time": r.take("q")}
    if ev["event_type"] > 0 and r.present():
        r.take("b")                                          # '{'
        params = {}
        for _ in range(r.take("i")):
            r.take("b")                                      # ','
            k = r.string()
            params[k] = r.string()
        r.take("b")                                          # '}'
        ev["params"] = params
    if r.present():
        ev["session"] = r.string()
    if r.present():
        ev["duration"] = r.take("q")
    for name in ("app_key", "app_version", "os", "sdk_version", "device_model", "resolution", "channel",
                 "carrier", "network", "os_type", "os_version", "language"):
        ev[name] = r.string()
    ev["is_root"] = r.take("i")
    return ev


def decode_packet(packet, private_key, sign_key):
    r = Reader(packet)
    r.take("b"), r.take("b")
    total, head_len = r.take("i"), r.take("h")
    if total != len(packet):
        raise ValueError("length header says %d, got %d" % (total, len(packet)))
    et_version, data_version, compress, _ = r.take("h"), r.take("b"), r.take("b"), r.take("i")
    app_key = packet[r.i:r.i + 8].hex()
    r.i += 8
    sign_time = r.take("q")
    sign = packet[r.i:r.i + 16]
    rsa_block = packet[r.i + 16:head_len]
    body = packet[head_len:]
    if hashlib.md5(struct.pack(">q", sign_time) + body + sign_key.encode()).digest() != sign:
        raise ValueError("body sign mismatch")
    plain = gzip.decompress(aes_ecb_decrypt(rsa_decrypt(private_key, rsa_block), body))
    p = Reader(plain)
    events = []
    for _ in range(p.take("b")):
        n = p.take("H")
        events.append(decode_record(plain[p.i:p.i + n]))
        p.i += n
    return {"app_key": app_key, "et_version": et_version, "data_version": data_version,
            "compress": compress, "events": events}


class Analytics:
    def __init__(self, state):
        self.state = state
        self.key = load_private_key(read("stand_in_private_key.pem"))
        self.app_key = read("app_key.txt")
        self.sign_key = read("sign_key.txt")

    def handle(self, req):
        path = req.path
        if path in ("/control", "/urgent_control"):
            if req.p("app_key") != self.app_key:
                return json_response({"error": "unknown app_key"}, 403)
            if path == "/urgent_control":
                return json_response({})
            return json_response({"NETWORK": True, "WIFI": True, "LOCATION": False, "APP_LIST": False,
                                  "upload_interval": 60000, "upload_count": 20, "disabled_modules": []})
        if path == "/refresh_gid" and req.method == "POST":
            try:
                info = json.loads(req.body.decode("utf-8"))
            except ValueError:
                return json_response({"error": "body must be JSON"}, 400)
            if info.get("app_key") != self.app_key:
                return json_response({"error": "unknown app_key"}, 403)
            device = info.get("android_id") or info.get("imei") or info.get("mac_addr") or ""
            with self.state.lock:
                gid = self.state.gids.get(device) or info.get("gid") or str(uuid.uuid4().int % 10 ** 12)
                self.state.gids[device] = gid
            return json_response({"gid": gid, "version": 1})
        if path == "/plain" and req.method == "POST":
            try:
                packet = decode_packet(req.body, self.key, self.sign_key)
            except Exception as e:                           # malformed packet: drop it
                self.state.log("analytics_rejected", {"error": str(e), "size": len(req.body)})
                return Response(200, "P", "text/plain")
            if packet["app_key"] != self.app_key:
                return Response(200, "P", "text/plain")
            for ev in packet["events"]:
                self.state.log("analytics_events", ev)
            return Response(200, "T", "text/plain")
        if path == "/ab_allot":
            return json_response({"code": 0, "data": {"ab_codes": []}})
        return None

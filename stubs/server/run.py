#!/usr/bin/env python3
# Starts the stand-in servers the program talks to, on this machine only: one HTTP server on
# 127.0.0.1 (port 80 by default) that dispatches on the Host header to the shop API, the pay API,
# the file hosts, the web pages, the upload host, the account/push/HTTPDNS/analytics/SDK hosts;
# plus the MQTT stand-in for push messages and a UDP DNS stand-in (the device's DNS server). The JVM reaches the names through the hosts file next
# to this script (-Djdk.net.hosts.file=stubs/server/hosts). See README.md.
#   python3 stubs/server/run.py [--port 80] [--also-port N] [--mqtt-port 1883] [--state-dir DIR] [--dnspod]
#                               [--tls-cert CERT --tls-key KEY [--https-port 443]] [--dns-port 53] [--idle-exit SECONDS]
import argparse
import ipaddress
import os
import re
import socket
import ssl
import sys
import tempfile
import threading
import time
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
sys.dont_write_bytecode = True

import analytics                                             # noqa: E402
import placeholders                                          # noqa: E402
import sdk_hosts                                             # noqa: E402
import upload_host                                           # noqa: E402
import web_pages                                             # noqa: E402
from common import Request, State, load_json, not_found      # noqa: E402
from mqtt_broker import Broker                               # noqa: E402
from shop_api import Shop                                    # noqa: E402

HOSTS_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "hosts")


def read_hosts():
    names = {}
    with open(HOSTS_FILE, encoding="ascii") as f:
        for line in f:
            parts = line.split("#", 1)[0].split()
            for name in parts[1:]:
                names[name.lower()] = parts[0]
    return names


class Context:
    """What every handler can reach through req.ctx."""

    def __init__(self, args):
        self.port = args.port
        self.mqtt_port = args.mqtt_port
        self.dnspod = args.dnspod
        self.state = State(args.state_dir)
        port = "" if args.port == 80 else ":%d" % args.port
        placeholders.FILES_HOST = "http://images.example" + port
        data = load_json("shop.json", placeholders.FILES_HOST)
        self.users = [dict(u) for u in data["users"]]
        self.packages = placeholders.Packages(data)
        self.shop = Shop(data, self.state, self.packages)
        self.routes = self.shop.routes()
        self.analytics = analytics.Analytics(self.state)
        self.hosts = read_hosts()
        # The upload host is given to the Qiniu SDK as an IP address, which it uses without a DNS
        # lookup of its own.
        self.upload_base = "http://127.0.0.1" + port
        self.broker = None


def shop_api(req):
    fn = req.ctx.routes.get(req.path)
    return fn(req, req.ctx.state.uid_for(req)) if fn else None


def by_ip(req):
    """Requests sent to an address rather than a name: the HTTPDNS lookups and strategy, the
    upload policy, else the Qiniu upload host."""
    if req.path == "/d" or req.path.startswith("/httpdns/"):
        return sdk_hosts.httpdns(req)
    if req.path == "/upload/policy":
        return sdk_hosts.upload_policy(req)
    return upload_host.handle(req)


DISPATCH = [
    (r"(.*)api\.(shop|printshop)\.example", shop_api),
    (r"(.*)s\.(shop|printshop)\.example", web_pages.handle),
    (r"images\.example|static\.example", placeholders.handle),
    (r"(pre|beta)?api\.account\.example", sdk_hosts.account_api),
    (r"(.*\.)?account\.example", web_pages.handle),
    (r"(staging\.)?service\.example", sdk_hosts.push_api),
    (r"(test\.)?push-server\.example", sdk_hosts.push_server),
    (r"strategy\.example", sdk_hosts.httpdns),
    (r"(stat|gid|ab)\.analytics\.example", lambda req: req.ctx.analytics.handle(req)),
    (r"webcore-policy\.example", sdk_hosts.x5_policy),
    (r"strategy\.upload\.example", sdk_hosts.upload_policy),
    (r"(pre)?api\.data\.adhost\.example", sdk_hosts.ad_host),
    (r"(test\.)?apm\.example", sdk_hosts.apm),
    (r"(.+\.)?(photo-app|video-app|app-data|app-cloud|camera-app)\.example", web_pages.handle),
]


def is_ip(host):
    try:
        ipaddress.ip_address(host)
        return True
    except ValueError:
        return False


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StandIn/1.0"

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return body
                body += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def serve(self):
        ctx = self.server.ctx
        ctx.last_request = time.time()
        body = self.read_body()
        host = (self.headers.get("Host") or "").lower()
        name = re.sub(r":\d+$", "", host).strip("[]")
        req = Request(self.command, host, self.path, self.headers, body, ctx)
        try:
            resp = None
            if is_ip(name):
                resp = by_ip(req)
            else:
                for pattern, handler in DISPATCH:
                    if re.fullmatch(pattern, name):
                        resp = handler(req)
                        break
            resp = resp or not_found(req)
        except Exception:
            traceback.print_exc()
            resp = not_found(req)
            resp.status, resp.body = 500, b'{"code":500,"msg":"stand-in error","data":{}}'
        self.send_response(resp.status)
        for k, v in resp.headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(resp.body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(resp.body)

    do_GET = do_POST = do_HEAD = do_PUT = serve

    def log_message(self, fmt, *args):
        if self.server.ctx.verbose:
            sys.stderr.write("%s %s\n" % (self.headers.get("Host", "-") if hasattr(self, "headers") else "-", fmt % args))


def main():
    ap = argparse.ArgumentParser(description="Stand-in servers for the program (127.0.0.1 only).")
    ap.add_argument("--port", type=int, default=80, help="HTTP port (default 80)")
    ap.add_argument("--also-port", type=int, action="append", default=[],
                    help="serve the same on this port too (repeatable; e.g. 8083 for the HTTPDNS test address)")
    ap.add_argument("--mqtt-port", type=int, default=1883, help="MQTT stand-in port, 0 = off (default 1883)")
    ap.add_argument("--state-dir", default=None, help="where uploads and report logs go (default: a new temp dir)")
    ap.add_argument("--dnspod", action="store_true", help="let the HTTPDNS strategy name the dnspod service too")
    ap.add_argument("--tls-cert", help="certificate (PEM) to also serve HTTPS, for the https:// release hosts")
    ap.add_argument("--tls-key", help="private key (PEM) of --tls-cert")
    ap.add_argument("--https-port", type=int, default=443)
    ap.add_argument("--dns-port", type=int, default=53, help="UDP DNS stand-in port, 0 = off (default 53)")
    ap.add_argument("--verbose", action="store_true", help="log every request")
    ap.add_argument("--idle-exit", type=int, default=0, help="exit after this many seconds without a request (0 = never)")
    args = ap.parse_args()
    args.state_dir = args.state_dir or tempfile.mkdtemp(prefix="standin-")

    ctx = Context(args)
    ctx.verbose = args.verbose
    if args.mqtt_port:
        ctx.broker = Broker(ctx.state, args.mqtt_port)
    servers = []
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    httpd.ctx = ctx
    servers.append(httpd)
    for extra in args.also_port:
        more = ThreadingHTTPServer(("127.0.0.1", extra), Handler)
        more.ctx = ctx
        servers.append(more)
        threading.Thread(target=more.serve_forever, daemon=True).start()
    if args.tls_cert and args.tls_key:
        httpsd = ThreadingHTTPServer(("127.0.0.1", args.https_port), Handler)
        tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        tls.load_cert_chain(args.tls_cert, args.tls_key)
        httpsd.socket = tls.wrap_socket(httpsd.socket, server_side=True)
        httpsd.ctx = ctx
        servers.append(httpsd)
        threading.Thread(target=httpsd.serve_forever, daemon=True).start()
    if args.dns_port:
        dns = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        try:
            dns.bind(("127.0.0.1", args.dns_port))
        except OSError as e:                                 # taken by a DNS server of the machine
            print("dns stand-in off: %s" % e, flush=True)
            args.dns_port = 0
    if args.dns_port:
        def serve_dns():
            while True:
                query, peer = dns.recvfrom(1500)
                answer = sdk_hosts.dns_answer(ctx, query)
                if answer:
                    dns.sendto(answer, peer)
        threading.Thread(target=serve_dns, daemon=True).start()
    print("stand-in servers ready: http://127.0.0.1:%s%s%s%s, state in %s" % (
        ",".join(str(p) for p in [args.port] + args.also_port),
        ", mqtt 127.0.0.1:%d" % args.mqtt_port if args.mqtt_port else "",
        ", dns udp 127.0.0.1:%d" % args.dns_port if args.dns_port else "",
        ", https 127.0.0.1:%d" % args.https_port if args.tls_cert and args.tls_key else "", args.state_dir), flush=True)
    # From here on the output (verify codes, errors, --verbose) goes to server.log in the state dir: a
    # server spawned by a build outlives it, and the build's output closes with it.
    log = os.open(os.path.join(args.state_dir, "server.log"), os.O_WRONLY | os.O_CREAT | os.O_APPEND, 0o644)
    os.dup2(log, 1)
    os.dup2(log, 2)
    if args.idle_exit:
        ctx.last_request = time.time()

        def exit_when_idle():
            while time.time() - ctx.last_request < args.idle_exit:
                time.sleep(5)
            os._exit(0)
        threading.Thread(target=exit_when_idle, daemon=True).start()
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

# Stand-in for the push MQTT broker the push SDK (Paho, MQTT 3.1.1) connects to at the address the
# push-server stand-in hands out (127.0.0.1:<mqtt port>; the client adds tcp://): CONNECT (password
# "appkey=...&token=..." must carry a token the push-server stand-in registered), SUBSCRIBE,
# PUBLISH from the server side (/_stub/send on the push API host), PUBACK, PINGREQ, DISCONNECT.
import socketserver
import struct
import threading
import urllib.parse


def encode_length(n):
    out = bytearray()
    while True:
        b, n = n % 128, n // 128
        out.append(b | (0x80 if n else 0))
        if not n:
            return bytes(out)


def utf8(data, i):
    n = struct.unpack_from(">H", data, i)[0]
    return data[i + 2:i + 2 + n].decode("utf-8", "replace"), i + 2 + n


class Session(socketserver.BaseRequestHandler):
    def read_packet(self):
        head = self.request.recv(1)
        if not head:
            return None, None
        mult, length = 1, 0
        while True:
            b = self.request.recv(1)[0]
            length += (b & 0x7f) * mult
            mult *= 128
            if not b & 0x80:
                break
        body = b""
        while len(body) < length:
            chunk = self.request.recv(length - len(body))
            if not chunk:
                return None, None
            body += chunk
        return head[0], body

    def send(self, kind, body=b""):
        with self.lock:
            self.request.sendall(bytes([kind]) + encode_length(len(body)) + body)

    def handle(self):
        broker = self.server.broker
        self.lock, self.topics, client_id = threading.Lock(), set(), None
        try:
            while True:
                kind, body = self.read_packet()
                if kind is None:
                    break
                t = kind >> 4
                if t == 1:                                   # CONNECT
                    _, i = utf8(body, 0)
                    flags = body[i + 1]
                    client_id, i = utf8(body, i + 4)
                    if flags & 0x04:
                        _, i = utf8(body, i)
                        _, i = utf8(body, i)
                    if flags & 0x80:
                        _, i = utf8(body, i)
                    password = utf8(body, i)[0] if flags & 0x40 else ""
                    token = urllib.parse.parse_qs(password).get("token", [""])[0]
                    with broker.state.lock:
                        known = broker.state.push_clients.get(client_id) == token
                    self.send(0x20, b"\x00" + (b"\x00" if known else b"\x05"))
                    if not known:
                        break
                    broker.attach(client_id, self)
                elif t == 8:                                 # SUBSCRIBE
                    pid, i, granted = body[:2], 2, b""
                    while i < len(body):
                        topic, i = utf8(body, i)
                        granted += bytes([min(body[i], 1)])
                        self.topics.add(topic)
                        i += 1
                    self.send(0x90, pid + granted)
                elif t == 12:                                # PINGREQ
                    self.send(0xD0)
                elif t == 14:                                # DISCONNECT
                    break
        except (OSError, IndexError, struct.error):
            pass
        finally:
            if client_id:
                broker.detach(client_id, self)


class Broker:
    def __init__(self, state, port):
        self.state, self.sessions, self.next_pid = state, {}, 1
        socketserver.ThreadingTCPServer.allow_reuse_address = True
        self.server = socketserver.ThreadingTCPServer(("127.0.0.1", port), Session)
        self.server.daemon_threads = True
        self.server.broker = self
        threading.Thread(target=self.server.serve_forever, daemon=True).start()

    def attach(self, client_id, session):
        with self.state.lock:
            self.sessions[client_id] = session

    def detach(self, client_id, session):
        with self.state.lock:
            if self.sessions.get(client_id) is session:
                del self.sessions[client_id]

    def publish(self, topic, payload):
        """QoS 1 PUBLISH to the session subscribed to topic; False when none is."""
        with self.state.lock:
            targets = [s for s in self.sessions.values() if topic in s.topics]
            self.next_pid = self.next_pid % 65535 + 1
            pid = self.next_pid
        for s in targets:
            try:
                t = topic.encode()
                s.send(0x32, struct.pack(">H", len(t)) + t + struct.pack(">H", pid) + payload)
            except OSError:
                return False
        return bool(targets)

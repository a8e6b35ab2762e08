#!/usr/bin/env python3
"""Stand-in for the monitoring controller (device) that the program manages over HTTP; not the real device.

Usage:
    python3 stubs/device/device.py --port PORT [--user guest] [--password guest]
        [--dir DIR] [--reboot-seconds 5] [--can-seconds 5]

Listens on 127.0.0.1:PORT, prints "listening on 127.0.0.1:PORT" once ready.
All answers are computed from the state folder DIR (default: ./state next to
this file), which is seeded from ./root when missing or empty.
Endpoints: POST /ajax, GET /settings?name=&h=, POST /upload?name=&h=.
"""
import argparse
import hashlib
import os
import secrets
import shutil
import signal
import subprocess
import sys
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PASS = "pass:12345678"
MARKER = b"exit $res"
OK = '<error type="no error"/>'


def one(q, name):
    """First value of a parsed query/form field, or ''."""
    return q.get(name, [""])[0]


class Device:
    def __init__(self, args):
        self.args = args
        self.dir = os.path.abspath(args.dir)
        self.hash = hashlib.sha512(args.password.encode()).hexdigest()
        self.sessions = set()
        self.can_until = {}  # interface -> monotonic time when config mode ends
        self.lock = threading.Lock()
        self.wake = threading.Event()  # set on reboot request or stop
        self.stop = threading.Event()

    def login_ok(self, q):
        return one(q, "name") == self.args.user and one(q, "h").lower() == self.hash

    def ajax(self, q):
        """Answers one /ajax request; returns (element, reboot_requested)."""
        qt = one(q, "querytype")
        if qt == "auth":
            if not self.login_ok(q):
                return '<error type="bad login"/>', False
            key = str(secrets.randbelow(10**9 - 10**8) + 10**8)
            with self.lock:
                self.sessions.add(key)
            return '<user k="%s"/>' % key, False
        with self.lock:
            known = one(q, "k") in self.sessions
        if not known:
            return '<error type="bad key"/>', False
        iface = one(q, "if")
        if qt == "getsystem":
            with open(os.path.join(self.dir, "jffs", "VERSION")) as f:
                return '<system version="%s"/>' % f.read().strip(), False
        if qt == "savetoflash":
            flash = os.path.join(self.dir, "flash")
            shutil.rmtree(flash, ignore_errors=True)
            shutil.copytree(os.path.join(self.dir, "etc"), flash)
            return OK, False
        if qt == "reboot":
            return OK, True
        if qt == "ctlcan" and one(q, "mode") == "config" and iface:
            with self.lock:
                self.can_until[iface] = time.monotonic() + self.args.can_seconds
            return OK, False
        if qt == "getcan" and iface:
            with self.lock:
                config = time.monotonic() < self.can_until.get(iface, 0)
            return '<can mode="%s"/>' % ("config" if config else "normal"), False
        return '<error type="unknown query"/>', False

    def build_settings(self):
        """tar.gz of etc + settingsset.sh, behind a sh header, encrypted."""
        with tempfile.TemporaryDirectory() as tmp:
            archive = os.path.join(tmp, "settings.tgz")
            subprocess.run(["tar", "-czf", archive, "-C", self.dir, "etc", "settingsset.sh"],
                           check=True)
            with open(archive, "rb") as f:
                tgz = f.read()
        lines = [
            "#!/bin/sh",
            "# Settings archive: the tar.gz data starts after the last line below.",
            "dir=$(mktemp -d) || exit 1",
            'tail -n +%d "$0" | tar -xzf - -C "$dir" && (cd "$dir" && sh ./settingsset.sh)',
            "res=$?",
            'rm -rf "$dir"',
            "exit $res",
        ]
        lines[3] = lines[3] % (len(lines) + 1)
        plain = ("\n".join(lines) + "\n").encode() + tgz
        return subprocess.run(["openssl", "enc", "-aes-256-cbc", "-md", "md5", "-salt", "-pass", PASS],
                              input=plain, capture_output=True, check=True).stdout

    def apply_upload(self, data):
        """Decrypts and extracts an uploaded file into DIR; False when it is not valid."""
        dec = subprocess.run(["openssl", "enc", "-d", "-aes-256-cbc", "-md", "md5", "-pass", PASS],
                             input=data, capture_output=True)
        pos = dec.stdout.find(MARKER)
        if dec.returncode != 0 or pos < 0:
            return False
        tgz = dec.stdout[pos + len(MARKER) + 1:]
        return subprocess.run(["tar", "-xzf", "-", "-C", self.dir], input=tgz,
                              capture_output=True).returncode == 0


class Handler(BaseHTTPRequestHandler):
    device = None  # set in main()

    def reply(self, code, body=b"", ctype="text/xml"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        self.wfile.flush()

    def xml(self, element, code=200):
        body = '<?xml version="1.0" encoding="UTF-8"?><response>%s</response>' % element
        self.reply(code, body.encode())

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/settings":
            return self.reply(404, b"not found", "text/plain")
        if not self.device.login_ok(parse_qs(url.query)):
            return self.reply(403, b"forbidden", "text/plain")
        self.reply(200, self.device.build_settings(), "application/octet-stream")

    def do_POST(self):
        url = urlsplit(self.path)
        if url.path == "/ajax":
            form = parse_qs(self.body().decode("utf-8", "replace"), keep_blank_values=True)
            element, reboot = self.device.ajax(form)
            self.xml(element)
            if reboot:  # reply is flushed; now take the device down
                self.device.wake.set()
        elif url.path == "/upload":
            data = self.body()
            if not self.device.login_ok(parse_qs(url.query)):
                return self.reply(403, b"forbidden", "text/plain")
            if not self.device.apply_upload(data):
                return self.reply(400, b"bad file", "text/plain")
            self.xml(OK)
        else:
            self.reply(404, b"not found", "text/plain")


def main():
    p = argparse.ArgumentParser(description="Stand-in monitoring controller (not the real device).")
    p.add_argument("--port", type=int, required=True)
    p.add_argument("--user", default="guest")
    p.add_argument("--password", default="guest")
    p.add_argument("--dir", default=os.path.join(HERE, "state"))
    p.add_argument("--reboot-seconds", type=float, default=5)
    p.add_argument("--can-seconds", type=float, default=5)
    args = p.parse_args()
    if not os.path.isdir(args.dir) or not os.listdir(args.dir):
        shutil.copytree(os.path.join(HERE, "root"), args.dir, dirs_exist_ok=True)
    dev = Device(args)
    Handler.device = dev

    def on_signal(signum, frame):
        dev.stop.set()
        dev.wake.set()
    signal.signal(signal.SIGTERM, on_signal)
    signal.signal(signal.SIGINT, on_signal)

    announced = False
    while not dev.stop.is_set():
        server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
        server.daemon_threads = True
        threading.Thread(target=server.serve_forever, daemon=True).start()
        if not announced:
            print("listening on 127.0.0.1:%d" % args.port, flush=True)
            announced = True
        while not dev.wake.wait(0.5):
            pass
        dev.wake.clear()
        server.shutdown()
        server.server_close()  # connections are refused from now on
        if dev.stop.is_set():
            break
        with dev.lock:  # reboot: sessions and CAN modes are forgotten
            dev.sessions.clear()
            dev.can_until.clear()
        dev.stop.wait(args.reboot_seconds)
    return 0


if __name__ == "__main__":
    sys.exit(main())

#!/usr/bin/env python3
"""Stand-in for the sign-in service (HOLLY_AUTH_BASE) that DesktopAccount talks to.

The device flow only: POST /api/cli/device hands out a device code, a user code and the
link to approve it; opening that link approves the code; POST /api/cli/token answers
authorization_pending until then, and an mm_ access token after. POST /api/pass always
refuses: no pass this build can verify can be made here, so the pass check holds.

Run: python3 stubs/signin/signin.py [PORT]   (default 8790), then start Holly with
HOLLY_AUTH_BASE=http://127.0.0.1:PORT
"""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8790
BASE = f"http://127.0.0.1:{PORT}"
codes = {}  # device code -> {"user": user code, "approved": bool}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, kind="application/json"):
        data = (json.dumps(body) if kind == "application/json" else body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        size = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(size) or b"{}")
        except ValueError:
            body = {}
        path = urlparse(self.path).path
        if path == "/api/cli/device":
            device, user = secrets.token_hex(16), secrets.token_hex(3).upper()
            codes[device] = {"user": user, "approved": False}
            self.answer(200, {
                "device_code": device,
                "user_code": user,
                "verification_uri": f"{BASE}/device",
                "verification_uri_complete": f"{BASE}/device?code={user}",
                "interval": 2,
                "expires_in": 600,
            })
        elif path == "/api/cli/token":
            entry = codes.get(body.get("device_code"))
            if entry is None:
                self.answer(400, {"error": "expired_token"})
            elif not entry["approved"]:
                self.answer(400, {"error": "authorization_pending"})
            else:
                del codes[body["device_code"]]
                self.answer(200, {"access_token": "mm_" + secrets.token_hex(16), "token_type": "bearer"})
        elif path == "/api/pass":
            self.answer(403, {
                "error": "forbidden",
                "error_description": "this stand-in issues no passes",
            })
        else:
            self.answer(404, {"error": "not_found"})

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/device":
            self.answer(404, "not found", "text/plain")
            return
        user = parse_qs(url.query).get("code", [""])[0].upper()
        hits = [e for e in codes.values() if e["user"] == user]
        for e in hits:
            e["approved"] = True
        said = f"Code {user} approved - back to Holly." if hits else "No such code waiting."
        self.answer(200 if hits else 404, f"<!doctype html><p>{said}</p>", "text/html; charset=utf-8")


if __name__ == "__main__":
    print(f"sign-in stand-in on {BASE}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()

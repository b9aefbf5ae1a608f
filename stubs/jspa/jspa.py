#!/usr/bin/env python3
"""Stand-in for JSPA, the audio program holly-engine links to (an outside host, not part of this
project). It makes and hears no audio: what it reports is its rig file (the channels and the
sample each plays, the parameters it exposes, the tempo) and what the user types or posts.

- Announces its room once a second as a UDP beacon to 127.0.0.1:9994, in the form
  net/RoomBeacon.kt reads: {"jspa":1,"id":...,"room":...,"engine":PORT,"page":PORT+1}.
- Answers on http://127.0.0.1:PORT: GET /state is its state as JSON (what the engine stand-in
  reads); POST /input takes command lines, as typed on standard input:
      set KEY VALUE      a parameter's value (a number; on/off for a switch)
      bpm N              the tempo
      play CHANNEL NAME  channel CHANNEL (from 1) plays the sample NAME (a rig sample's uid or
                         name, or a new sample whose words are those of NAME)
      onset              one onset heard

Run: python3 stubs/jspa/jspa.py [--port 9870] [--room NAME] [--rig stubs/jspa/rig.json]
"""
import argparse
import json
import os
import re
import socket
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

BEACON_PORT = 9994
ON = {"on": 1.0, "true": 1.0, "yes": 1.0, "off": 0.0, "false": 0.0, "no": 0.0}


def words_of(text):
    return [w for w in re.split(r"[^a-z0-9]+", text.lower()) if w]


class Jspa:
    """The rig, and what the user has set on it since."""

    def __init__(self, rig, room):
        self.lock = threading.Lock()
        self.engine = rig.get("engine", "JSPA")
        self.room = room or rig.get("room", "JSPA")
        self.bpm = float(rig["bpm"])
        self.onsets = 0
        self.samples = {s["uid"]: s for s in rig.get("samples", [])}
        self.channels = [{"sample": c.get("sample"), "fx": list(c.get("fx", []))} for c in rig["channels"]]
        self.params = [dict(p) for p in rig["params"]]
        self.by_key = {p["key"]: p for p in self.params}

    def value(self, p, text):
        if p.get("kind") == "bool":
            if text.lower() in ON:
                return ON[text.lower()]
            return 1.0 if float(text) >= 0.5 else 0.0
        v = float(text)
        return min(max(v, p.get("min", v)), p.get("max", v))

    def apply(self, line):
        """One command line; returns what was done, or raises ValueError saying what is wrong."""
        parts = line.split()
        if not parts or parts[0].startswith("#"):
            return ""
        cmd, args = parts[0].lower(), parts[1:]
        with self.lock:
            if cmd == "set" and len(args) == 2:
                p = self.by_key.get(args[0])
                if p is None:
                    raise ValueError(f"no parameter {args[0]} (there are {', '.join(self.by_key)})")
                p["value"] = self.value(p, args[1])
                return f"{p['key']} = {p['value']:g}"
            if cmd == "bpm" and len(args) == 1:
                bpm = float(args[0])
                if not 20 <= bpm <= 300:
                    raise ValueError("bpm runs from 20 to 300")
                self.bpm = bpm
                return f"bpm = {bpm:g}"
            if cmd == "play" and len(args) >= 2:
                ch = int(args[0]) - 1
                if not 0 <= ch < len(self.channels):
                    raise ValueError(f"channels run from 1 to {len(self.channels)}")
                name = " ".join(args[1:])
                found = [s for s in self.samples.values() if name.lower() in (s["uid"].lower(), s["name"].lower())]
                if found:
                    sample = found[0]
                else:
                    uid = "-".join(words_of(name)) or "untitled"
                    sample = {"uid": uid, "name": name, "sentence": "", "words": words_of(name)}
                    self.samples[uid] = sample
                self.channels[ch]["sample"] = sample["uid"]
                return f"channel {ch + 1} plays {sample['name']}"
            if cmd == "onset" and not args:
                self.onsets += 1
                return f"onset {self.onsets}"
        raise ValueError("commands: set KEY VALUE | bpm N | play CHANNEL SAMPLE | onset")

    def engaged(self, channel):
        """The modules of a channel's chain that are on: those whose MODULE.engaged is on, or
        that have no such switch."""
        out = []
        for m in channel["fx"]:
            switch = self.by_key.get(m + ".engaged")
            if switch is None or switch["value"] >= 0.5:
                out.append(m)
        return out

    def state(self):
        with self.lock:
            return {
                "engine": self.engine,
                "room": self.room,
                "bpm": self.bpm,
                "onsetCount": self.onsets,
                "channels": [{"sample": self.samples.get(c["sample"]), "engaged": self.engaged(c)} for c in self.channels],
                "params": [dict(p) for p in self.params],
            }


def serve(jspa, port):
    class Handler(BaseHTTPRequestHandler):
        def answer(self, status, body, kind="application/json"):
            data = (json.dumps(body) if kind == "application/json" else body).encode()
            self.send_response(status)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            if self.path == "/state":
                self.answer(200, jspa.state())
            else:
                self.answer(404, "not found\n", "text/plain")

        def do_POST(self):
            if self.path != "/input":
                self.answer(404, "not found\n", "text/plain")
                return
            size = int(self.headers.get("Content-Length") or 0)
            said, status = [], 200
            for line in self.rfile.read(size).decode("utf-8", "replace").splitlines():
                try:
                    said.append(jspa.apply(line))
                except ValueError as e:
                    said.append(f"{line.strip()}: {e}")
                    status = 400
            self.answer(status, "".join(s + "\n" for s in said if s), "text/plain; charset=utf-8")

        def log_message(self, *args):
            pass

    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return server


def beacon(jspa, port):
    """Says where the room is, once a second, to the listeners on this machine."""
    said = json.dumps({"jspa": 1, "id": f"jspa-stand-in-{port}", "room": jspa.room,
                       "engine": port, "page": port + 1}).encode()
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as out:
        while True:
            try:
                out.sendto(said, ("127.0.0.1", BEACON_PORT))
            except OSError:
                pass
            time.sleep(1)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="A plain stand-in for JSPA (not part of Holly).")
    ap.add_argument("--port", type=int, default=9870)
    ap.add_argument("--room", default=None)
    ap.add_argument("--rig", default=os.path.join(here, "rig.json"))
    opts = ap.parse_args()
    with open(opts.rig, encoding="utf-8") as f:
        jspa = Jspa(json.load(f), opts.room)
    serve(jspa, opts.port)
    threading.Thread(target=beacon, args=(jspa, opts.port), daemon=True).start()
    print(f"jspa stand-in: room {jspa.room!r} on http://127.0.0.1:{opts.port}/state; "
          "type set KEY VALUE | bpm N | play CHANNEL SAMPLE | onset", flush=True)
    try:
        for line in sys.stdin:
            try:
                said = jspa.apply(line)
            except ValueError as e:
                said = f"{line.strip()}: {e}"
            if said:
                print(said, flush=True)
        # Standard input closed (or never open, as in the background): serve on until stopped.
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()

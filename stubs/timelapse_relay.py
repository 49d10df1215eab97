#!/usr/bin/env python3
"""Stand-in for the timelapse relay reached by driver.websocket.service.TimelapseRelayClient.

The relay takes a device's camera stream while someone holds a lease on that device; the driver
(TimelapseService) keeps one lease per device, renews it, and releases it on stop, optionally
finalising a timelapse job. Leases live in memory and expire ttl seconds after their last
acquire/renew. Times are epoch milliseconds.

Usage:
  python3 stubs/timelapse_relay.py --port 8091 [--ttl 60]

Endpoints (the wire format TimelapseRelayClient speaks):
  POST   /leases                {"deviceId"} -> 201 {leaseId, deviceId, createdAt, expiresAt, ttlSec, viewerUrl}
  POST   /leases/<id>/renew     -> 200 the lease with a new expiresAt; 404 {"error":"LEASE_NOT_FOUND"}
  DELETE /leases/<id>[?jobId=J] -> 200 {leaseId, deviceId, released:true[, job:{jobId, deviceId, startedAt,
                                   endedAt, durationSec, frames, bytes}]}; 404 LEASE_NOT_FOUND
  GET    /devices/<id>          -> 200 {deviceId, active, leases, expiresAt, frames, bytes, lastFrameAt, viewerUrl}
Device side (not used by the driver):
  POST   /devices/<id>/frames   raw image bytes; accepted only while the device has a live lease
                                (409 NO_ACTIVE_LEASE otherwise); counted for the device and its leases
  GET    /devices/<id>/latest.jpg  the last frame received (the viewerUrl)

Errors are {"error":"UPPER_CASE_CODE"}. --port 0 picks a free port. The first stdout line is
"timelapse_relay listening on http://127.0.0.1:<port>"; then one line per request.
"""
import argparse
import json
import re
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

LOCK = threading.Lock()
ID_PATTERN = re.compile(r"^[A-Za-z0-9._:-]{1,128}$")


def now_ms():
    return int(time.time() * 1000)


class Relay:
    def __init__(self, ttl_sec, base_url):
        self.ttl_sec = ttl_sec
        self.base_url = base_url
        self.leases = {}   # leaseId -> lease dict
        self.devices = {}  # deviceId -> {frames, bytes, lastFrameAt, lastFrame}

    def prune(self):
        now = now_ms()
        for lease_id in [k for k, v in self.leases.items() if v["expiresAt"] <= now]:
            del self.leases[lease_id]

    def live_leases(self, device_id):
        return [v for v in self.leases.values() if v["deviceId"] == device_id]

    def viewer_url(self, device_id):
        return "%s/devices/%s/latest.jpg" % (self.base_url, device_id)

    def public(self, lease):
        keys = ("leaseId", "deviceId", "createdAt", "expiresAt", "ttlSec")
        out = {k: lease[k] for k in keys}
        out["viewerUrl"] = self.viewer_url(lease["deviceId"])
        return out

    def device(self, device_id):
        return self.devices.setdefault(device_id, {"frames": 0, "bytes": 0, "lastFrameAt": None, "lastFrame": None})


class Handler(BaseHTTPRequestHandler):
    server_version = "timelapse-relay-stub/1"

    def log_message(self, fmt, *args):
        pass  # one line per request is printed by reply()

    def reply(self, status, payload=None, raw=None, content_type="application/json", note=""):
        data = raw if raw is not None else json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print("%s %s %s -> %d %s" % (time.strftime("%H:%M:%S"), self.command, self.path, status, note), flush=True)

    def error(self, status, code):
        self.reply(status, {"error": code}, note=code)

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    def segments(self):
        parts = urlsplit(self.path)
        return [unquote(s) for s in parts.path.split("/") if s], parse_qs(parts.query)

    def do_POST(self):
        seg, _ = self.segments()
        body = self.read_body()
        relay = self.server.relay
        with LOCK:
            relay.prune()
            if seg == ["leases"]:
                try:
                    device_id = str(json.loads(body or b"{}").get("deviceId") or "").strip()
                except (ValueError, AttributeError):
                    return self.error(400, "BAD_JSON")
                if not ID_PATTERN.match(device_id):
                    return self.error(400, "DEVICE_ID_REQUIRED")
                now = now_ms()
                lease = {"leaseId": uuid.uuid4().hex, "deviceId": device_id, "createdAt": now,
                         "expiresAt": now + relay.ttl_sec * 1000, "ttlSec": relay.ttl_sec,
                         "frames": 0, "bytes": 0}
                relay.leases[lease["leaseId"]] = lease
                return self.reply(201, relay.public(lease), note="device=%s lease=%s" % (device_id, lease["leaseId"]))
            if len(seg) == 3 and seg[0] == "leases" and seg[2] == "renew":
                lease = relay.leases.get(seg[1])
                if lease is None:
                    return self.error(404, "LEASE_NOT_FOUND")
                lease["expiresAt"] = now_ms() + relay.ttl_sec * 1000
                return self.reply(200, relay.public(lease), note="device=%s expiresAt=%d" % (
                    lease["deviceId"], lease["expiresAt"]))
            if len(seg) == 3 and seg[0] == "devices" and seg[2] == "frames":
                live = relay.live_leases(seg[1])
                if not live:
                    return self.error(409, "NO_ACTIVE_LEASE")
                if not body:
                    return self.error(400, "EMPTY_FRAME")
                dev = relay.device(seg[1])
                dev["frames"] += 1
                dev["bytes"] += len(body)
                dev["lastFrameAt"] = now_ms()
                dev["lastFrame"] = body
                for lease in live:
                    lease["frames"] += 1
                    lease["bytes"] += len(body)
                return self.reply(200, {"deviceId": seg[1], "frames": dev["frames"]}, note="%d bytes" % len(body))
        self.error(404, "NOT_FOUND")

    def do_DELETE(self):
        seg, query = self.segments()
        relay = self.server.relay
        with LOCK:
            relay.prune()
            if len(seg) == 2 and seg[0] == "leases":
                lease = relay.leases.pop(seg[1], None)
                if lease is None:
                    return self.error(404, "LEASE_NOT_FOUND")
                out = {"leaseId": lease["leaseId"], "deviceId": lease["deviceId"], "released": True}
                job_id = (query.get("jobId") or [""])[0].strip()
                if job_id:
                    ended = now_ms()
                    out["job"] = {"jobId": job_id, "deviceId": lease["deviceId"], "startedAt": lease["createdAt"],
                                  "endedAt": ended, "durationSec": round((ended - lease["createdAt"]) / 1000.0, 3),
                                  "frames": lease["frames"], "bytes": lease["bytes"]}
                return self.reply(200, out, note="device=%s job=%s" % (lease["deviceId"], job_id or "-"))
        self.error(404, "NOT_FOUND")

    def do_GET(self):
        seg, _ = self.segments()
        relay = self.server.relay
        with LOCK:
            relay.prune()
            if len(seg) == 2 and seg[0] == "devices":
                live = relay.live_leases(seg[1])
                dev = relay.device(seg[1])
                out = {"deviceId": seg[1], "active": bool(live), "leases": len(live),
                       "expiresAt": max((v["expiresAt"] for v in live), default=None),
                       "frames": dev["frames"], "bytes": dev["bytes"], "lastFrameAt": dev["lastFrameAt"],
                       "viewerUrl": relay.viewer_url(seg[1])}
                return self.reply(200, out, note="active=%s" % out["active"])
            if len(seg) == 3 and seg[0] == "devices" and seg[2] == "latest.jpg":
                frame = relay.devices.get(seg[1], {}).get("lastFrame")
                if frame is None:
                    return self.error(404, "NO_FRAME")
                return self.reply(200, raw=frame, content_type="image/jpeg", note="%d bytes" % len(frame))
        self.error(404, "NOT_FOUND")


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the timelapse relay (device stream leases)")
    parser.add_argument("--port", type=int, default=8091)
    parser.add_argument("--ttl", type=int, default=60, help="lease lifetime in seconds after acquire/renew")
    args = parser.parse_args()
    if args.ttl < 1:
        parser.error("--ttl must be at least 1")
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    own_url = "http://127.0.0.1:%d" % server.server_address[1]
    server.relay = Relay(args.ttl, own_url)
    print("timelapse_relay listening on %s (lease ttl %ds)" % (own_url, args.ttl), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()

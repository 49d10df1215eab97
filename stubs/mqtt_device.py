#!/usr/bin/python3
"""Stand-in for the MQTT CNC device (the machine's screen board with its GRBL controller).

It is not real hardware: a plain simulator that speaks the device side of the topics the
driver's MQTT gateway uses, over a real MQTT broker (Debian's mosquitto), with Debian's
python3-paho-mqtt (so it runs under Debian's /usr/bin/python3).

    /usr/bin/python3 stubs/mqtt_device.py --id cnc-01 [--host 127.0.0.1 --port 1883]
        [--username U --password P] [--interval 1.0] [--cafile CERT.pem] [--relay-url URL]
        [--time-scale 1.0]

- Publishes a retained status on cnc/{id}/status every --interval seconds and after each change:
  state, grbl_online, pos, mpos, bootId (new per start), statusSeq, ts, and the job fields
  (jobId, jobState, progress, etaSec, download, awaitingConfirm, jobMessage, alarm_code, msg).
  Its MQTT will is a retained status with state "disconnected".
- Takes commands on cnc/{id}/cmd and answers each one that carries a reqId with
  {"type":"cmd_ack","reqId","ok","code","message","data"} on cnc/{id}/notify:
  connect, jog {axis,dist,feed}, home, reset (unlock), softReset, set_work_zero {axes},
  manual_gcode {line}, screen protocol commands ($LED_ON...), prepare_job (validates the manifest,
  downloads every https file, checks size and sha256; --cafile trusts a self-signed server),
  confirm {jobId} (runs the downloaded G-code: moves take distance/feed, divided by --time-scale),
  job {action: pause|resume|stop}.
- {"action":"stream_start"} (no reqId): while the relay at --relay-url holds a lease for this
  device, posts one frame a second to {relay}/devices/{id}/frames (a small PGM image of the table
  with the tool position), until the relay answers 409.
Every command and ack is logged on standard output.
"""
import argparse
import hashlib
import json
import math
import re
import signal
import ssl
import sys
import threading
import time
import urllib.error
import urllib.request
import uuid
from urllib.parse import urlsplit

import paho.mqtt.client as mqtt

WORD = re.compile(r"([A-Z])\s*([-+]?(?:\d+\.?\d*|\.\d+))")
RAPID_MM_MIN = 3000.0
AXES = ("x", "y", "z")
PROTOCOL_COMMANDS = re.compile(r"^\$(LED_ON|LED_OFF|KNIFE_[A-Z_]+(=.*)?|INSPECT_(START|SKIP)|SOUND_[A-Z]+(=.*)?|41=[01])$")


def log(text):
    print(time.strftime("%H:%M:%S") + " " + text, flush=True)


def now_ms():
    return int(time.time() * 1000)


class CommandError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


class Device:
    def __init__(self, args):
        self.args = args
        self.id = args.id
        self.boot_id = uuid.uuid4().hex[:12]
        self.seq = 0
        self.lock = threading.RLock()
        self.changed = threading.Condition(self.lock)
        self.state = "idle"
        self.grbl_online = True
        self.mpos = [0.0, 0.0, 0.0]
        self.wco = [0.0, 0.0, 0.0]
        self.alarm = 0
        self.msg = ""
        self.led = False
        self.job = None          # {jobId, lines, state, progress, download, awaitingConfirm, message}
        self.streaming = False
        self.client = self.make_client()

    # ---- MQTT ----------------------------------------------------------------------------------
    def topic(self, kind):
        return "cnc/%s/%s" % (self.id, kind)

    def make_client(self):
        client_id = "device-%s-%s" % (self.id, self.boot_id)
        if hasattr(mqtt, "CallbackAPIVersion"):  # paho 2.x
            client = mqtt.Client(mqtt.CallbackAPIVersion.VERSION1, client_id=client_id)
        else:
            client = mqtt.Client(client_id=client_id)
        if self.args.username:
            client.username_pw_set(self.args.username, self.args.password)
        will = {"state": "disconnected", "grbl_online": False, "bootId": self.boot_id}
        client.will_set(self.topic("status"), json.dumps(will), qos=1, retain=True)
        client.reconnect_delay_set(min_delay=1, max_delay=2)
        client.on_connect = self.on_connect
        client.on_message = self.on_message
        return client

    def on_connect(self, client, userdata, flags, rc):
        log("connected to broker rc=%s" % rc)
        client.subscribe(self.topic("cmd"), qos=1)
        self.publish_status()

    def on_message(self, client, userdata, message):
        try:
            command = json.loads(message.payload.decode("utf-8"))
        except (UnicodeDecodeError, ValueError):
            log("ignored non-JSON command: %r" % message.payload[:80])
            return
        if not isinstance(command, dict):
            return
        log("command %s" % json.dumps(command))
        if command.get("action") == "stream_start" and "cmd" not in command:
            self.stream_start()
            return
        # Slow commands run on their own thread so the MQTT loop keeps delivering.
        threading.Thread(target=self.run_command, args=(command,), daemon=True).start()

    def run_command(self, command):
        cmd = str(command.get("cmd") or "")
        try:
            data = self.execute(cmd, command) or {}
            ok, code, text = True, "OK", ""
        except CommandError as e:
            data, ok, code, text = {}, False, e.code, str(e)
        self.publish_status()
        req_id = command.get("reqId")
        if not req_id:
            return
        data["cmd"] = cmd
        ack = {"type": "cmd_ack", "reqId": req_id, "ok": ok, "code": code, "message": text,
               "data": data, "source": self.id, "ts": now_ms()}
        if command.get("jobId"):
            ack["jobId"] = command["jobId"]
        self.client.publish(self.topic("notify"), json.dumps(ack), qos=1)
        log("ack %s ok=%s code=%s %s" % (cmd, ok, code, text))

    def notify(self, kind, **fields):
        fields.update({"type": "notify", "notify": kind, "source": self.id, "ts": now_ms()})
        self.client.publish(self.topic("notify"), json.dumps(fields), qos=1)

    def status(self):
        with self.lock:
            self.seq += 1
            pos = [round(self.mpos[i] - self.wco[i], 3) for i in range(3)]
            out = {"state": self.state, "grbl_online": self.grbl_online,
                   "pos": dict(zip(AXES, pos)), "mpos": dict(zip(AXES, (round(v, 3) for v in self.mpos))),
                   "bootId": self.boot_id, "statusSeq": self.seq, "ts": now_ms(),
                   "alarm_code": self.alarm, "msg": self.msg, "led": self.led}
            job = self.job
            if job:
                out.update({"jobId": job["jobId"], "jobState": job["state"], "progress": job["progress"],
                            "etaSec": job["etaSec"], "download": job["download"],
                            "awaitingConfirm": job["state"] == "ready", "jobMessage": job["message"]})
            else:
                out.update({"jobState": "idle", "progress": 0, "download": 0, "awaitingConfirm": False})
            return out

    def publish_status(self):
        with self.lock:  # statuses leave in statusSeq order
            self.client.publish(self.topic("status"), json.dumps(self.status()), qos=1, retain=True)

    # ---- commands ------------------------------------------------------------------------------
    def execute(self, cmd, command):
        if cmd == "connect":
            with self.lock:
                self.grbl_online = True
                return {"grbl_online": True, "bootId": self.boot_id}
        if cmd == "jog":
            axis = str(command.get("axis") or "").lower()
            dist, feed = number(command.get("dist")), number(command.get("feed"))
            if axis not in AXES or dist is None or not feed or feed <= 0:
                raise CommandError("EINVAL", "jog needs axis x|y|z, dist and a positive feed")
            with self.lock:
                self.require_idle()
                self.mpos[AXES.index(axis)] += dist
                return {"mpos": dict(zip(AXES, self.mpos))}
        if cmd == "home":
            with self.lock:
                self.require_not_running()
                self.mpos = [0.0, 0.0, 0.0]
                self.state, self.alarm = "idle", 0
                return {"mpos": dict(zip(AXES, self.mpos))}
        if cmd == "reset":  # unlock ($X)
            with self.lock:
                self.require_not_running()
                unlocked = self.state == "alarm"
                self.state, self.alarm = "idle", 0
                return {"unlocked": unlocked}
        if cmd == "softReset":
            with self.lock:
                moving = self.job is not None and self.job["state"] in ("running", "paused")
                if moving:
                    self.end_job("aborted", "soft reset")
                self.state, self.alarm = ("alarm", 3) if moving else ("idle", 0)
                self.changed.notify_all()
                return {"state": self.state}
        if cmd == "set_work_zero":
            axes = [str(a).lower() for a in command.get("axes") or []]
            if not axes or any(a not in AXES for a in axes):
                raise CommandError("EINVAL", "set_work_zero needs axes from x, y, z")
            with self.lock:
                self.require_idle()
                for a in axes:
                    self.wco[AXES.index(a)] = self.mpos[AXES.index(a)]
                return {"axes": axes}
        if cmd == "manual_gcode":
            return self.manual(str(command.get("line") or "").strip())
        if cmd.startswith("$"):
            return self.protocol(cmd)
        if cmd == "prepare_job":
            return self.prepare_job(command)
        if cmd == "confirm":
            return self.confirm(str(command.get("jobId") or ""))
        if cmd == "job":
            return self.job_action(str(command.get("action") or ""))
        raise CommandError("EUNKNOWN", "unknown command: %s" % cmd)

    def require_idle(self):
        if self.state != "idle":
            raise CommandError("EBUSY", "machine is %s" % self.state)

    def require_not_running(self):
        if self.job is not None and self.job["state"] in ("running", "paused"):
            raise CommandError("EBUSY", "a job is running")

    def manual(self, line):
        if not line:
            raise CommandError("EINVAL", "empty line")
        upper = line.upper()
        with self.lock:
            if upper == "$X":
                return self.execute("reset", {})
            if upper == "$H":
                return self.execute("home", {})
            self.require_idle()
            words = dict(WORD.findall(upper.split(";")[0]))
            if words.get("G") in ("0", "00", "1", "01"):
                for i, axis in enumerate("XYZ"):
                    if axis in words:
                        self.mpos[i] = float(words[axis]) + self.wco[i]
            elif words.get("G") == "92":
                for i, axis in enumerate("XYZ"):
                    if axis in words:
                        self.wco[i] = self.mpos[i] - float(words[axis])
            return {"line": line, "pos": dict(zip(AXES, (self.mpos[i] - self.wco[i] for i in range(3))))}

    def protocol(self, cmd):
        if not PROTOCOL_COMMANDS.match(cmd):
            raise CommandError("EUNKNOWN", "not a screen protocol command: %s" % cmd)
        with self.lock:
            if cmd in ("$LED_ON", "$LED_OFF"):
                self.led = cmd == "$LED_ON"
            return {"led": self.led}

    # ---- jobs ----------------------------------------------------------------------------------
    def prepare_job(self, manifest):
        files = manifest.get("files")
        job_id = str(manifest.get("jobId") or "")
        if manifest.get("deviceId") != self.id:
            raise CommandError("EDEVICE", "manifest is for %s" % manifest.get("deviceId"))
        if manifest.get("type") != "gcode_ready" or manifest.get("protocolVersion") != 1 or not job_id:
            raise CommandError("EMANIFEST", "need type gcode_ready, protocolVersion 1 and a jobId")
        if not isinstance(files, list) or not files:
            raise CommandError("EMANIFEST", "manifest has no files")
        for item in files:
            if (urlsplit(str(item.get("url") or "")).scheme != "https" or not item.get("fileName")
                    or not isinstance(item.get("sizeBytes"), int) or item["sizeBytes"] <= 0
                    or not re.fullmatch(r"[0-9a-f]{64}", str(item.get("sha256") or ""))):
                raise CommandError("EMANIFEST", "bad file entry: %s" % json.dumps(item))
        with self.lock:
            self.require_idle()
            self.require_not_running()
            self.job = {"jobId": job_id, "lines": [], "state": "downloading", "progress": 0, "etaSec": 0,
                        "download": 0, "message": ""}
        self.publish_status()
        context = ssl.create_default_context(cafile=self.args.cafile)
        lines = []
        total = sum(item["sizeBytes"] for item in files)
        done = 0
        for item in sorted(files, key=lambda f: f.get("order", 0)):
            try:
                with urllib.request.urlopen(item["url"], context=context, timeout=30) as response:
                    body = response.read()
            except (urllib.error.URLError, OSError) as e:
                self.fail_download(job_id, "download of %s failed: %s" % (item["fileName"], e))
            if len(body) != item["sizeBytes"] or hashlib.sha256(body).hexdigest() != item["sha256"]:
                self.fail_download(job_id, "%s: size or sha256 does not match" % item["fileName"])
            lines += body.decode("utf-8", "replace").splitlines()
            done += len(body)
            with self.lock:
                self.job["download"] = int(100 * done / total)
            self.publish_status()
        with self.lock:
            self.job.update({"lines": lines, "state": "ready", "download": 100,
                             "etaSec": int(self.estimate(lines))})
        self.notify("job_ready", jobId=job_id, detail="%d lines" % len(lines))
        return {"jobId": job_id, "files": len(files), "bytes": done, "lines": len(lines)}

    def fail_download(self, job_id, message):
        with self.lock:
            self.end_job("failed", message)
        raise CommandError("EDOWNLOAD", message)

    def confirm(self, job_id):
        with self.lock:
            if self.job is None or self.job["jobId"] != job_id or self.job["state"] != "ready":
                raise CommandError("ENOJOB", "no prepared job %s" % job_id)
            self.job["state"] = "running"
            self.state = "run"
        threading.Thread(target=self.run_job, args=(self.job,), daemon=True).start()
        return {"jobId": job_id}

    def job_action(self, action):
        with self.lock:
            job = self.job
            if job is None or job["state"] not in ("running", "paused", "ready"):
                raise CommandError("ENOJOB", "no active job")
            if action == "pause" and job["state"] == "running":
                job["state"], self.state = "paused", "hold"
            elif action == "resume" and job["state"] == "paused":
                job["state"], self.state = "running", "run"
            elif action == "stop":
                self.end_job("cancelled", "stopped by driver")
            else:
                raise CommandError("ESTATE", "cannot %s a %s job" % (action, job["state"]))
            self.changed.notify_all()
            return {"jobId": job["jobId"], "jobState": job["state"]}

    def end_job(self, job_state, message):
        self.job["state"], self.job["message"] = job_state, message
        if self.state in ("run", "hold"):
            self.state = "idle"
        self.notify("job_" + job_state, jobId=self.job["jobId"], detail=message)

    def estimate(self, lines):
        return sum(seconds for _, seconds in self.moves(lines, list(self.mpos), list(self.wco)))

    def moves(self, lines, mpos, wco):
        """Yields (target machine position, seconds) for each line, in G90/G91 with G0/G1 modal."""
        absolute, motion, feed = True, "0", 600.0
        for line in lines:
            words = WORD.findall(re.sub(r"\(.*?\)|;.*", "", line.upper()))
            target = list(mpos)
            for letter, value in words:
                if letter == "G" and value in ("0", "00", "1", "01"):
                    motion = value.lstrip("0") or "0"
                elif letter == "G" and value in ("90", "91"):
                    absolute = value == "90"
                elif letter == "F":
                    feed = float(value)
                elif letter in "XYZ":
                    i = "XYZ".index(letter)
                    target[i] = (float(value) + wco[i]) if absolute else target[i] + float(value)
            dist = math.dist(target, mpos)
            rate = RAPID_MM_MIN if motion == "0" else max(feed, 1.0)
            mpos[:] = target
            yield target, dist / rate * 60.0 / self.args.time_scale

    def run_job(self, job):
        lines = job["lines"]
        with self.lock:
            planned = list(self.moves(lines, list(self.mpos), list(self.wco)))
        remaining = sum(seconds for _, seconds in planned)
        for index, (target, seconds) in enumerate(planned):
            start, spent = None, 0.0
            while True:  # the move, interpolated so statuses in between show the tool travelling
                with self.lock:
                    while job["state"] == "paused":
                        self.changed.wait()
                    if job["state"] != "running":
                        return
                    if start is None:
                        start = list(self.mpos)
                    fraction = 1.0 if seconds <= 0 else min(1.0, spent / seconds)
                    self.mpos = [s + (t - s) * fraction for s, t in zip(start, target)]
                    if fraction >= 1.0:
                        break
                    began = time.time()
                    self.changed.wait(min(0.05, seconds - spent))
                    spent += time.time() - began
            with self.lock:
                remaining -= seconds
                job["progress"] = int(100 * (index + 1) / len(planned))
                job["etaSec"] = int(remaining)
        with self.lock:
            if job["state"] == "running":
                job["progress"] = 100
                self.end_job("done", "%d lines" % len(lines))
        self.publish_status()

    # ---- timelapse stream ----------------------------------------------------------------------
    def stream_start(self):
        if not self.args.relay_url:
            log("stream_start ignored: no --relay-url")
            return
        with self.lock:
            if self.streaming:
                return
            self.streaming = True
        threading.Thread(target=self.stream, daemon=True).start()

    def frame(self):
        """A 64x64 PGM of the table with the tool as a dark square (1 pixel = 5 mm)."""
        size = 64
        with self.lock:
            tx, ty = int(self.mpos[0] / 5) % size, int(self.mpos[1] / 5) % size
        pixels = bytearray(b"\xe0" * size * size)
        for y in range(max(0, ty - 1), min(size, ty + 2)):
            for x in range(max(0, tx - 1), min(size, tx + 2)):
                pixels[(size - 1 - y) * size + x] = 0x20
        return b"P5 %d %d 255\n" % (size, size) + bytes(pixels)

    def stream(self):
        url = "%s/devices/%s/frames" % (self.args.relay_url.rstrip("/"), self.id)
        sent = 0
        try:
            while True:
                request = urllib.request.Request(url, data=self.frame(), method="POST",
                                                 headers={"Content-Type": "image/x-portable-graymap"})
                try:
                    urllib.request.urlopen(request, timeout=5).read()
                    sent += 1
                except urllib.error.HTTPError as e:
                    log("stream stopped after %d frames: relay answered %d" % (sent, e.code))
                    return
                except (urllib.error.URLError, OSError) as e:
                    log("stream stopped after %d frames: %s" % (sent, e))
                    return
                time.sleep(1.0)
        finally:
            with self.lock:
                self.streaming = False

    # ---- main loop -----------------------------------------------------------------------------
    def run(self):
        self.client.connect(self.args.host, self.args.port, keepalive=10)
        self.client.loop_start()
        log("device %s (boot %s) on %s:%d" % (self.id, self.boot_id, self.args.host, self.args.port))
        try:
            while True:
                time.sleep(self.args.interval)
                self.publish_status()
        except KeyboardInterrupt:
            pass
        finally:
            with self.lock:
                self.state = "disconnected"
            self.client.publish(self.topic("status"), json.dumps(self.status()), qos=1, retain=True).wait_for_publish()
            self.client.disconnect()
            self.client.loop_stop()


def number(value):
    return float(value) if isinstance(value, (int, float)) and not isinstance(value, bool) else None


def stop(*_):
    raise KeyboardInterrupt


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the MQTT CNC device")
    parser.add_argument("--id", required=True)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=1883)
    parser.add_argument("--username")
    parser.add_argument("--password")
    parser.add_argument("--interval", type=float, default=1.0, help="seconds between statuses")
    parser.add_argument("--cafile", help="PEM certificate(s) to trust for https downloads")
    parser.add_argument("--relay-url", help="timelapse relay base URL for stream_start")
    parser.add_argument("--time-scale", type=float, default=1.0, help="run jobs this many times faster")
    args = parser.parse_args()
    if not re.fullmatch(r"[A-Za-z0-9_-]+", args.id):
        parser.error("--id must match [A-Za-z0-9_-]+")
    signal.signal(signal.SIGTERM, stop)
    Device(args).run()
    return 0


if __name__ == "__main__":
    sys.exit(main())

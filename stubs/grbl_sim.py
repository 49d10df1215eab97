#!/usr/bin/env python3
"""Stand-in for the GRBL 1.1 CNC machine (the controller board and its motion).

This is not a real machine: it is a plain simulator that the driver can talk to the way it
talks to the carving machine, on a serial port (a pseudo-terminal behind a stable symlink) and
on a TCP port (the Wi-Fi link). It keeps a machine position that G0/G1/$J= moves change over
time, work offsets (G92, G10 L20, G54), a probe surface for G38.x, homing, feed hold, resume
and soft reset, and answers one `ok` or `error:N` per line and `<...>` status reports to `?`.

    python3 stubs/grbl_sim.py --pty /tmp/ttyGRBL --tcp-port 8080 [--probe-z -40] [--speed 20]

--probe-z is the machine Z where the probe touches: a number, or an expression in x and y
(for a tilted or curved stock surface, e.g. "-40 + 0.02*x - 0.01*y").
Every received line, move and probe is logged on standard output.
"""
import argparse
import math
import os
import queue
import re
import socket
import sys
import threading
import time
import tty

BANNER = "Grbl 1.1h ['$' for help]"
WORD = re.compile(r"([A-Z])\s*([-+]?(?:\d+\.?\d*|\.\d+))")
RAPID_MM_MIN = 3000.0
PLANNER_BLOCKS = 15
SETTINGS = {0: 10, 1: 25, 2: 0, 3: 0, 4: 0, 5: 0, 6: 0, 10: 1, 11: 0.010, 12: 0.002, 13: 0,
            20: 0, 21: 0, 22: 1, 23: 0, 24: 25.0, 25: 500.0, 26: 250, 27: 1.0, 30: 1000, 31: 0,
            32: 0, 100: 800.0, 101: 800.0, 102: 800.0, 110: 3000.0, 111: 3000.0, 112: 1000.0,
            120: 10.0, 121: 10.0, 122: 10.0, 130: 300.0, 131: 180.0, 132: 45.0}


def log(text):
    # One write per line, so lines from the link threads never run together.
    sys.stdout.write(time.strftime("%H:%M:%S") + " " + text + "\n")
    sys.stdout.flush()


class Machine:
    """Machine state shared by every link; motion runs on its own thread."""

    def __init__(self, probe_z, speed):
        self.lock = threading.RLock()
        self.idle_cond = threading.Condition(self.lock)
        self.probe_expr = probe_z
        self.speed = speed
        self.mpos = [0.0, 0.0, 0.0]
        self.g54 = [0.0, 0.0, 0.0]
        self.g92 = [0.0, 0.0, 0.0]
        self.absolute = True
        self.inches = False
        self.motion = "G0"
        self.feed = 0.0
        self.spindle = 0
        self.spindle_on = "M5"
        self.coolant = "M9"
        self.settings = dict(SETTINGS)
        self.prb = [0.0, 0.0, 0.0]
        self.prb_ok = 0
        self.moves = []          # planned moves: dicts with target, rate, kind
        self.state = "Idle"
        self.hold = False
        self.alarm = False
        self.resets = 0          # counts soft resets, so a line waiting for the planner is dropped

    # ------------------------------------------------------------------ geometry

    def wco(self):
        return [self.g54[i] + self.g92[i] for i in range(3)]

    def contact_z(self, x, y):
        return float(eval(self.probe_expr, {"__builtins__": {}, "math": math}, {"x": x, "y": y}))

    def status(self):
        with self.lock:
            if self.alarm:
                state = "Alarm"
            elif self.hold:
                state = "Hold:0" if not self.moves or self.moves[0].get("stopped") else "Hold:1"
            else:
                state = self.state
            wco = self.wco()
            if int(self.settings.get(10, 1)) & 1:
                pos = "MPos:%.3f,%.3f,%.3f" % tuple(self.mpos)
            else:
                pos = "WPos:%.3f,%.3f,%.3f" % tuple(self.mpos[i] - wco[i] for i in range(3))
            frame = "<%s|%s|FS:%d,%d|WCO:%.3f,%.3f,%.3f" % ((state, pos, self.feed, self.spindle) + tuple(wco))
            if self.mpos[2] <= self.contact_z(self.mpos[0], self.mpos[1]) + 1e-6:
                frame += "|Pn:P"
            return frame + ">"

    # ------------------------------------------------------------------ motion

    def plan(self, target, rate, kind, probe=None):
        with self.lock:
            resets = self.resets
            while len(self.moves) >= PLANNER_BLOCKS and not self.alarm:
                self.idle_cond.wait(0.05)
            if self.resets != resets:
                raise Discarded()
            self.moves.append({"target": target, "rate": rate, "kind": kind, "probe": probe})
            if self.state == "Idle":
                self.state = "Jog" if kind == "jog" else "Run"

    def wait_idle(self):
        with self.lock:
            while self.moves and not self.alarm:
                self.idle_cond.wait(0.05)

    def run(self):
        tick = 0.02
        while True:
            time.sleep(tick)
            with self.lock:
                if not self.moves or self.hold or self.alarm:
                    if not self.moves and not self.alarm and self.state in ("Run", "Jog"):
                        self.state = "Idle"
                        self.idle_cond.notify_all()
                    if self.hold and self.moves:
                        self.moves[0]["stopped"] = True
                    continue
                move = self.moves[0]
                self.state = "Jog" if move["kind"] == "jog" else "Run"
                step = move["rate"] / 60.0 * self.speed * tick
                delta = [move["target"][i] - self.mpos[i] for i in range(3)]
                dist = math.sqrt(sum(d * d for d in delta))
                done = dist <= step
                nxt = list(move["target"]) if done else [self.mpos[i] + delta[i] * step / dist for i in range(3)]
                if move["probe"] is not None:
                    contact = self.contact_z(nxt[0], nxt[1])
                    if nxt[2] <= contact:
                        nxt[2] = contact
                        self.mpos = nxt
                        self.prb, self.prb_ok = list(nxt), 1
                        move["probe"].put(True)
                        self.moves.pop(0)
                        log("PROBE contact at MPos %.3f,%.3f,%.3f" % tuple(nxt))
                        continue
                self.mpos = nxt
                if done:
                    self.moves.pop(0)
                    if move["probe"] is not None:
                        self.prb, self.prb_ok = list(nxt), 0
                        move["probe"].put(False)
                    if not self.moves:
                        self.state = "Idle"
                        self.idle_cond.notify_all()

    # ------------------------------------------------------------------ real-time

    def feed_hold(self):
        with self.lock:
            if self.moves and not self.alarm:
                self.hold = True

    def cycle_start(self):
        with self.lock:
            self.hold = False
            for move in self.moves:
                move.pop("stopped", None)

    def reset(self):
        """Soft reset: motion stops; resetting while moving loses position, so GRBL alarms."""
        with self.lock:
            moving = bool(self.moves) and not (self.hold and self.moves[0].get("stopped"))
            for move in self.moves:
                if move["probe"] is not None:
                    move["probe"].put(None)
            self.moves.clear()
            self.hold = False
            self.resets += 1
            self.state = "Idle"
            self.g92 = [0.0, 0.0, 0.0]
            self.absolute, self.inches, self.motion = True, False, "G0"
            self.spindle_on, self.coolant, self.spindle = "M5", "M9", 0
            if moving:
                self.alarm = True
            self.idle_cond.notify_all()
            return moving


class Discarded(Exception):
    """A line that a soft reset dropped while it waited for planner space; GRBL never answers it."""


class Link:
    """One connection (the pty or a TCP client): real-time bytes at once, lines in order."""

    def __init__(self, machine, write, name):
        self.m = machine
        self.raw_write = write
        self.name = name
        self.out_lock = threading.Lock()
        self.lines = queue.Queue()
        self.buffer = bytearray()
        self.generation = 0  # counts soft resets; a line cut short by one gets no reply
        threading.Thread(target=self.line_loop, daemon=True).start()

    def send(self, text):
        with self.out_lock:
            try:
                self.raw_write((text + "\r\n").encode())
            except OSError:
                pass

    def feed(self, data):
        for b in data:
            if b == ord("?"):
                self.send(self.m.status())
            elif b == ord("!"):
                log("%s << [feed hold]" % self.name)
                self.m.feed_hold()
            elif b == ord("~"):
                log("%s << [cycle start]" % self.name)
                self.m.cycle_start()
            elif b == 0x18:
                log("%s << [soft reset]" % self.name)
                self.generation += 1
                while not self.lines.empty():
                    self.lines.get_nowait()
                self.buffer.clear()
                if self.m.reset():
                    self.send("ALARM:3")
                self.send(BANNER)
                if self.m.alarm:
                    self.send("[MSG:'$H'|'$X' to unlock]")
            elif b in (10, 13):
                if self.buffer:
                    self.lines.put(self.buffer.decode(errors="replace"))
                    self.buffer = bytearray()
            elif b >= 0x80:
                continue
            else:
                self.buffer.append(b)

    def line_loop(self):
        while True:
            line = self.lines.get()
            generation = self.generation
            log("%s << %s" % (self.name, line))
            try:
                replies = execute(self.m, line.strip())
            except Discarded:
                log("%s dropped by the soft reset: %s" % (self.name, line))
                replies = []
            except Exception as error:  # a malformed line answers like GRBL, never kills the link
                log("error on %r: %s" % (line, error))
                replies = ["error:20"]
            if generation == self.generation:
                for reply in replies:
                    self.send(reply)


def execute(m, line):
    """Runs one line and returns the replies, ending with ok or error:N."""
    if not line:
        return ["ok"]
    upper = line.upper()
    if upper.startswith("$"):
        return dollar(m, upper)
    if m.alarm:
        return ["error:9"]
    text = re.sub(r"\(.*?\)|;.*$", "", upper).replace(" ", "")
    if not text:
        return ["ok"]
    if re.sub(r"[A-Z][-+]?(?:\d+\.?\d*|\.\d+)", "", text):
        return ["error:1" if not text[0].isalpha() else "error:2"]
    words = WORD.findall(text)
    return gcode(m, words)


def dollar(m, line):
    if line == "$$":
        return ["$%d=%s" % (k, fmt(v)) for k, v in sorted(m.settings.items())] + ["ok"]
    if line == "$#":
        wco = m.g54
        out = ["[G%d:%.3f,%.3f,%.3f]" % ((n,) + (tuple(wco) if n == 54 else (0.0, 0.0, 0.0))) for n in range(54, 60)]
        out += ["[G28:0.000,0.000,0.000]", "[G30:0.000,0.000,0.000]",
                "[G92:%.3f,%.3f,%.3f]" % tuple(m.g92), "[TLO:0.000]",
                "[PRB:%.3f,%.3f,%.3f:%d]" % (tuple(m.prb) + (m.prb_ok,)), "ok"]
        return out
    if line == "$G":
        return ["[GC:%s G54 G17 %s %s G94 %s %s T0 F%s S%d]" % (
            m.motion, "G20" if m.inches else "G21", "G90" if m.absolute else "G91",
            m.spindle_on, m.coolant, fmt(m.feed), m.spindle), "ok"]
    if line == "$I":
        return ["[VER:1.1h.20190825:]", "[OPT:V,15,128]", "ok"]
    if line == "$X":
        m.alarm = False
        return ["[MSG:Caution: Unlocked]", "ok"]
    if line == "$H":
        m.wait_idle()
        with m.lock:
            m.alarm = False
            m.state = "Home"
        log("HOME cycle")
        time.sleep(1.0 / max(1.0, m.speed / 10.0))
        with m.lock:
            m.mpos = [0.0, 0.0, 0.0]
            m.state = "Idle"
        return ["ok"]
    if line.startswith("$J="):
        if m.alarm:
            return ["error:9"]
        words = WORD.findall(line[3:].replace(" ", ""))
        if not any(w[0] == "F" for w in words):
            return ["error:22"]
        return gcode(m, words, jog=True)
    match = re.fullmatch(r"\$(\d+)=([-+]?[\d.]+)", line)
    if match:
        m.settings[int(match.group(1))] = float(match.group(2))
        return ["ok"]
    return ["error:3"]


def fmt(value):
    return ("%.3f" % value).rstrip("0").rstrip(".") if isinstance(value, float) else str(value)


def gcode(m, words, jog=False):
    scale = lambda v: v * 25.4 if m.inches else v
    axes = {}
    g_codes = []
    m_codes = []
    p_value = None
    l_value = None
    for letter, value in words:
        number = float(value)
        if letter == "G":
            g_codes.append(number)
        elif letter == "M":
            m_codes.append(number)
        elif letter in "XYZ":
            axes["XYZ".index(letter)] = number
        elif letter == "F":
            m.feed = number
        elif letter == "S":
            m.spindle = int(number)
        elif letter == "P":
            p_value = number
        elif letter == "L":
            l_value = number
        elif letter in "TN":
            pass
        elif letter in "IJKR":
            pass
        else:
            return ["error:20"]
    machine_coords = False
    distance = None
    motion = None
    probe = None
    for g in g_codes:
        if g in (0, 1, 2, 3):
            motion = "G%d" % g
        elif g in (38.2, 38.3, 38.4, 38.5):
            probe = g
        elif g == 90:
            distance = True
        elif g == 91:
            distance = False
        elif g == 20:
            m.inches = True
        elif g == 21:
            m.inches = False
        elif g == 53:
            machine_coords = True
        elif g == 4:
            m.wait_idle()
            time.sleep(min(5.0, (p_value or 0.0) / max(1.0, m.speed / 10.0)))
        elif g == 92:
            m.wait_idle()
            for i, v in axes.items():
                m.g92[i] = m.mpos[i] - m.g54[i] - scale(v)
            return ["ok"]
        elif g == 92.1:
            m.g92 = [0.0, 0.0, 0.0]
        elif g == 10 and l_value == 20:
            m.wait_idle()
            for i, v in axes.items():
                m.g54[i] = m.mpos[i] - m.g92[i] - scale(v)
            return ["ok"]
        elif g in (17, 40, 49, 54, 80, 93, 94, 43.1, 61):
            pass
        elif g in (28, 30):
            m.plan([0.0, 0.0, 0.0], RAPID_MM_MIN, "move")
            return ["ok"]
        else:
            return ["error:20"]
    absolute = m.absolute
    if distance is not None:
        absolute = distance
        if not jog:
            m.absolute = distance
    for code in m_codes:
        if code in (3, 4, 5, 7, 8, 9) and not int(m.settings.get(32, 0)):
            m.wait_idle()  # spindle and coolant changes wait for the planner, as in GRBL
        if code in (3, 4, 5):
            m.spindle_on = "M%d" % code
            if code == 5:
                m.spindle = 0
        elif code in (7, 8, 9):
            m.coolant = "M%d" % code
        elif code in (0, 1, 2, 30):
            m.wait_idle()
        else:
            return ["error:20"]
    if motion and not jog:
        m.motion = motion
    if not axes:
        return ["ok"]
    wco = m.wco()
    with m.lock:
        base = list(m.moves[-1]["target"]) if m.moves else list(m.mpos)
    target = list(base)
    for i, v in axes.items():
        if machine_coords:
            target[i] = scale(v)
        elif absolute:
            target[i] = scale(v) + wco[i]
        else:
            target[i] = base[i] + scale(v)
    if probe is not None:
        m.wait_idle()
        if m.mpos[2] <= m.contact_z(m.mpos[0], m.mpos[1]) + 1e-6:
            m.alarm = True
            return ["ALARM:4", "ok"]
        result = queue.Queue()
        m.plan(target, m.feed or 100.0, "probe", probe=result)
        touched = result.get()
        if touched is None:
            return []
        if touched:
            return ["[PRB:%.3f,%.3f,%.3f:1]" % tuple(m.prb), "ok"]
        if probe in (38.3, 38.5):
            return ["[PRB:%.3f,%.3f,%.3f:0]" % tuple(m.prb), "ok"]
        m.alarm = True
        return ["ALARM:5", "ok"]
    rate = RAPID_MM_MIN if (m.motion == "G0" and not jog) else (m.feed or 100.0)
    m.plan(target, rate, "jog" if jog else "move")
    log("MOVE to MPos %.3f,%.3f,%.3f (%s)" % (tuple(target) + ("jog" if jog else m.motion,)))
    return ["ok"]


def serve_pty(machine, path):
    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(path):
        os.remove(path)
    os.symlink(os.ttyname(slave), path)
    log("serial pseudo-terminal %s -> %s" % (path, os.ttyname(slave)))
    link = Link(machine, lambda data: os.write(master, data), "serial")
    link.send(BANNER)
    while True:
        try:
            data = os.read(master, 1024)
        except OSError:
            time.sleep(0.05)
            continue
        if data:
            link.feed(data)


def serve_tcp(machine, host, port):
    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind((host, port))
    server.listen(8)
    log("tcp %s:%d" % (host, port))
    while True:
        client, address = server.accept()
        threading.Thread(target=serve_client, args=(machine, client, address), daemon=True).start()


def serve_client(machine, client, address):
    name = "tcp %s:%d" % address
    log("%s connected" % name)
    link = Link(machine, client.sendall, name)
    link.send(BANNER)
    try:
        while True:
            data = client.recv(1024)
            if not data:
                break
            link.feed(data)
    except OSError:
        pass
    finally:
        client.close()
        log("%s closed" % name)


def main():
    parser = argparse.ArgumentParser(description="GRBL 1.1 machine stand-in")
    parser.add_argument("--pty", help="symlink path for the serial pseudo-terminal, e.g. /tmp/ttyGRBL")
    parser.add_argument("--tcp-host", default="127.0.0.1")
    parser.add_argument("--tcp-port", type=int, default=8080, help="0 disables the TCP link")
    parser.add_argument("--probe-z", default="-40", help="machine Z of the probe contact, may use x and y")
    parser.add_argument("--speed", type=float, default=20.0, help="motion runs this many times faster than real")
    args = parser.parse_args()
    machine = Machine(args.probe_z, args.speed)
    threading.Thread(target=machine.run, daemon=True).start()
    if args.tcp_port:
        threading.Thread(target=serve_tcp, args=(machine, args.tcp_host, args.tcp_port), daemon=True).start()
    if args.pty:
        threading.Thread(target=serve_pty, args=(machine, args.pty), daemon=True).start()
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()

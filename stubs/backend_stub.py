#!/usr/bin/env python3
"""Stand-in for the cloud backend reached by the cloud backend client (file uploads and job logs).

Usage:
  python3 stubs/backend_stub.py --port 8090 --dir /tmp/backend-store [--public-url https://127.0.0.1:8443]
                                [--tls-cert cert.pem --tls-key key.pem]

Endpoints (the wire format the cloud backend client speaks):
  POST /api/files/upload   multipart/form-data, parts "file" and "type", header "Authorization: <token>".
                           Stores the file as DIR/files/<id>/<name> and answers
                           {"code":200,"data":{"url":"<public-url>/files/<id>/<name>","id":..,"size":..,"type":..,"sha256":..}}.
  POST /api/job-log        JSON object (a JobModel). Appends it as one line to DIR/job-log.jsonl and answers
                           {"code":200,"data":{"id":<line number>}}.
  GET  /files/<id>/<name>  the stored bytes, so a device stand-in can download them.

--public-url only changes the URLs handed out (the MQTT path needs https). Without --tls-cert/--tls-key
this process itself speaks plain http on --port; put a TLS front (or pass the cert options) in front of
it if a downloader must fetch the https URL. --port 0 picks a free port. The first stdout line is
"backend_stub listening on <scheme>://127.0.0.1:<port>"; then one line per request.
"""
import argparse
import email.parser
import email.policy
import hashlib
import json
import os
import re
import ssl
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote, unquote, urlsplit

LOCK = threading.Lock()


def parse_multipart(content_type, body):
    """Returns {name: (filename or None, bytes)} for a multipart/form-data body."""
    message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + content_type.encode("latin-1") + b"\r\nMIME-Version: 1.0\r\n\r\n" + body)
    if not message.is_multipart():
        raise ValueError("body is not multipart")
    parts = {}
    for part in message.iter_parts():
        name = part.get_param("name", header="content-disposition")
        if name:
            parts[name] = (part.get_filename(), part.get_payload(decode=True) or b"")
    return parts


def safe_name(name):
    name = os.path.basename((name or "").replace("\\", "/"))
    name = re.sub(r"[^A-Za-z0-9._-]", "_", name).lstrip(".")
    return name or "upload.bin"


class Handler(BaseHTTPRequestHandler):
    server_version = "backend-stub/1"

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

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.read_body()
        if path == "/api/files/upload":
            self.upload(body)
        elif path == "/api/job-log":
            self.job_log(body)
        else:
            self.reply(404, {"code": 404, "msg": "no such endpoint"})

    def upload(self, body):
        token = (self.headers.get("Authorization") or "").strip()
        if not token:
            self.reply(401, {"code": 401, "msg": "missing Authorization header"}, note="no token")
            return
        try:
            parts = parse_multipart(self.headers.get("Content-Type", ""), body)
        except Exception as e:  # malformed upload
            self.reply(400, {"code": 400, "msg": "bad multipart body: %s" % e})
            return
        if "file" not in parts:
            self.reply(400, {"code": 400, "msg": "missing part 'file'"})
            return
        filename, content = parts["file"]
        try:
            file_type = int((parts.get("type") or (None, b"0"))[1].decode().strip() or "0")
        except ValueError:
            self.reply(400, {"code": 400, "msg": "part 'type' is not a number"})
            return
        file_id = uuid.uuid4().hex
        name = safe_name(filename)
        folder = os.path.join(self.server.store, "files", file_id)
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, name), "wb") as out:
            out.write(content)
        url = "%s/files/%s/%s" % (self.server.public_url, file_id, quote(name))
        self.reply(200, {"code": 200, "data": {
            "url": url, "id": file_id, "size": len(content), "type": file_type,
            "sha256": hashlib.sha256(content).hexdigest()}},
            note="stored %s (%d bytes, type %d) -> %s" % (name, len(content), file_type, url))

    def job_log(self, body):
        try:
            record = json.loads(body.decode("utf-8"))
        except (UnicodeDecodeError, json.JSONDecodeError) as e:
            self.reply(400, {"code": 400, "msg": "body is not JSON: %s" % e})
            return
        if not isinstance(record, dict):
            self.reply(400, {"code": 400, "msg": "body must be a JSON object"})
            return
        log_path = os.path.join(self.server.store, "job-log.jsonl")
        with LOCK:
            count = 0
            if os.path.exists(log_path):
                with open(log_path, "rb") as existing:
                    count = sum(1 for _ in existing)
            with open(log_path, "a", encoding="utf-8") as out:
                out.write(json.dumps(record, ensure_ascii=False) + "\n")
        self.reply(200, {"code": 200, "data": {"id": count + 1}},
                   note="job log #%d %s status=%s" % (count + 1, record.get("filename"), record.get("status")))

    def do_GET(self):
        path = unquote(urlsplit(self.path).path)
        match = re.fullmatch(r"/files/([0-9a-f]{32})/([^/]+)", path)
        target = match and os.path.join(self.server.store, "files", match.group(1), safe_name(match.group(2)))
        if not target or not os.path.isfile(target):
            self.reply(404, {"code": 404, "msg": "no such file"})
            return
        with open(target, "rb") as f:
            data = f.read()
        self.reply(200, raw=data, content_type="application/octet-stream", note="%d bytes" % len(data))


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the cloud backend (uploads, job logs)")
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--dir", required=True, help="folder for stored files and job-log.jsonl")
    parser.add_argument("--public-url", help="base of the download URLs handed out (default: this server)")
    parser.add_argument("--tls-cert")
    parser.add_argument("--tls-key")
    args = parser.parse_args()

    os.makedirs(args.dir, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    scheme = "http"
    if args.tls_cert:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(args.tls_cert, args.tls_key)
        server.socket = context.wrap_socket(server.socket, server_side=True)
        scheme = "https"
    own_url = "%s://127.0.0.1:%d" % (scheme, server.server_address[1])
    server.store = os.path.abspath(args.dir)
    server.public_url = (args.public_url or own_url).rstrip("/")
    print("backend_stub listening on %s (store %s, public URL %s)" % (own_url, server.store, server.public_url),
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main())

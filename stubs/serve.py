#!/usr/bin/env python3
"""Stand-in for the download server of the loader: Python's standard http.server serving a folder.

Over HTTP, or with --https over HTTPS with a self-signed certificate for localhost and 127.0.0.1
that is made at start with openssl. Prints "serving <url>" once it listens, then one line per
request, which names an Authorization header that the request brought.

    serve.py --dir DIR [--host 127.0.0.1] [--port 8765] [--https]
"""
import argparse
import functools
import http.server
import os
import ssl
import subprocess
import sys
import tempfile


class Handler(http.server.SimpleHTTPRequestHandler):
    def log_message(self, format, *args):
        headers = getattr(self, "headers", None)
        authorization = " (Authorization header)" if headers and "Authorization" in headers else ""
        print(format % args + authorization, flush=True)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--dir", required=True)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--https", action="store_true")
    args = parser.parse_args()

    server = http.server.ThreadingHTTPServer(
        (args.host, args.port), functools.partial(Handler, directory=args.dir))
    scheme = "http"
    if args.https:
        scheme = "https"
        keys = tempfile.mkdtemp()
        cert, key = os.path.join(keys, "cert.pem"), os.path.join(keys, "key.pem")
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
                        "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1",
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(cert, key)
        # the handshake runs in the request's thread, so a client that asks its user waits alone
        server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("serving %s://%s:%d/ from %s" % (scheme, args.host, server.server_port, args.dir), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())

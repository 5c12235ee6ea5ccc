#!/usr/bin/env python3
# Stand-in for the outside vulnerability sources the panel fetches (Debian Security Tracker JSON,
# CISA Known Exploited Vulnerabilities JSON, endoflife.date API). It serves the files under
# daten/ (or --dir) over plain HTTP on 127.0.0.1; the panel's source settings
# (schwachstellen.quelle.<name>) point at it, e.g. http://127.0.0.1:21590/debian.json.
# Standard library only: python3 stubs/feeds/feeds.py --port 21590
import argparse
import functools
import http.server
import os

p = argparse.ArgumentParser()
p.add_argument("--port", type=int, default=21590)
p.add_argument("--dir", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "daten"))
a = p.parse_args()
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=a.dir)
http.server.ThreadingHTTPServer(("127.0.0.1", a.port), handler).serve_forever()
